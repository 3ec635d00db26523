/*
 * Declares injection into NewspaperView. The lateinit component must be assigned before it is
 * first read.
 */
package com.evsanor.pressreader.android.di

import com.evsanor.pressreader.android.NewspaperView

interface NewspaperViewInjector {

    fun injectNewspaperView(newspaperView: NewspaperView)

    companion object {

        lateinit var component: NewspaperViewInjector
    }
}
