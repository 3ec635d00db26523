/*
 * Declares injection entry points for five screens. One implementation is kept in the companion's
 * component, which must be assigned before any read.
 */
package com.evsanor.pressreader.android.component

import com.evsanor.pressreader.android.subscription.view.BillingInfoFragment
import com.evsanor.pressreader.android.subscription.view.SubscriptionPlansFragment
import com.evsanor.pressreader.android.registration.controllers.RequestUserInfoController
import com.evsanor.pressreader.android.account.details.controller.AccountDetailsController
import com.evsanor.pressreader.android.account.details.controller.EditPersonalInfoController

interface ComponentInjector {

	fun injectRegistration(requestUserInfoController: RequestUserInfoController)

	fun injectCheckout(editPersonalInfoController: EditPersonalInfoController)

	fun injectSubscription(billingInfoFragment: BillingInfoFragment)

	fun injectPaywall(subscriptionPlansFragment: SubscriptionPlansFragment)

	fun injectTrial(accountDetailsController: AccountDetailsController)

	companion object {
		// Reading it before assignment throws UninitializedPropertyAccessException.
		lateinit var component: ComponentInjector
	}
}
