/*
 * Holds a ScreenNavigator that can be set later; reading value before it is set throws
 * NullPointerException.
 */
package com.evsanor.pressreader.android.di

import com.evsanor.pressreader.android.navigation.ScreenNavigator

class ValueHolder {
    var value: ScreenNavigator? = null
        get() = field!!
}
