/*
 * Initializes Joda-Time for Android with the given context.
 */
package com.evsanor.pressreader.android.f2.d

import android.content.Context
import net.danlew.android.joda.JodaTimeAndroid

fun initJoda(context: Context) {
    JodaTimeAndroid.init(context)
}
