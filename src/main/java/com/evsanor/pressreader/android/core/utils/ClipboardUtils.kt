/*
 * Copies plain text to the system clipboard, with an optional short toast afterwards; a null
 * context makes both functions do nothing. The JvmName gives Java callers the ClipboardUtilsKt
 * class.
 */
@file:JvmName("ClipboardUtilsKt")

package com.evsanor.pressreader.android.core.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

fun copyToClipboard(context: Context?, label: String, text: String) {
    context ?: return
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText(label, text)
    clipboard.setPrimaryClip(clip)
}

fun copyToClipboardWithToast(
    context: Context?,
    label: String,
    text: String,
    toastMessage: String
) {
    // This check is needed here because the early return inside copyToClipboard would not stop the
    // toast below.
    context ?: return
    copyToClipboard(context, label, text)
    Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
}
