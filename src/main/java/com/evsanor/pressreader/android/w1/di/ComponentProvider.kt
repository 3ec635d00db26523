/*
 * Declares injection into the two payment controllers; the static component must be assigned
 * before any access, or lateinit throws.
 */
package com.evsanor.pressreader.android.w1.di

import com.evsanor.pressreader.android.payment2.PaymentController
import com.evsanor.pressreader.android.payment2.PaymentOptionsController

interface ComponentProvider {
  fun inject(controller: PaymentOptionsController)
  fun inject(controller: PaymentController)

  companion object {
    lateinit var component: ComponentProvider
  }
}
