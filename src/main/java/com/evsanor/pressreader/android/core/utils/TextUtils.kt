/*
 * isNotNullOrBlank is false for null, empty or whitespace-only text, and emptyString can be
 * reached as String.emptyString.
 */
package com.evsanor.pressreader.android.core.utils

fun CharSequence?.isNotNullOrBlank() = !this.isNullOrBlank()

val String.Companion.emptyString: String
    get() = ""
