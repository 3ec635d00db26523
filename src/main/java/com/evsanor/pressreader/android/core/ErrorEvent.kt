/*
 * Holds the content of an error dialog: title, message and the two button actions.
 */
package com.evsanor.pressreader.android.core

data class ErrorEvent(
    val title: String,
    val message: String,
    val positiveAction: ErrorAction,
    val negativeAction: ErrorAction
)
