/*
 * Pairs a button label with an optional callback that runs when that button is chosen.
 */
package com.evsanor.pressreader.android.core

data class ErrorAction(val name: String, val callback: Runnable?)
