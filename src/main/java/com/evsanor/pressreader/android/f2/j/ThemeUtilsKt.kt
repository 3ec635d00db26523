package com.evsanor.pressreader.android.f2.j

import android.content.Context

/**
 * Resolves a theme color attribute, defaulting to 0, and recycles the typed array.
 */
fun Context.getThemeColor(attr: Int): Int {
    val typedArray = theme.obtainStyledAttributes(intArrayOf(attr))
    return try {
        typedArray.getColor(0, 0)
    } finally {
        typedArray.recycle()
    }
}
