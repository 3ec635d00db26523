/*
 * Returns the text of a TextInputLayout's EditText with leading and trailing characters that match
 * the predicate removed. By default that means spaces and control characters, and a null view or
 * missing text yields an empty string.
 */
package com.evsanor.pressreader.android.view.scroll

import com.google.android.material.textfield.TextInputLayout

fun trimText(
        view: TextInputLayout?,
        predicate: (Char) -> Boolean = { it <= ' ' }
): String {
    val text = view?.editText?.text?.toString() ?: ""
    var start = 0
    var end = text.length - 1
    var startCut = true

    // The loop first advances start past matching characters, then moves end back. For "  ab "
    // this gives start 2 and end 3, so the result is "ab". If every character matches, it ends
    // with start = end + 1 and returns an empty string.
    while (start <= end) {
        val char = if (startCut) text[start] else text[end]
        if (startCut) {
            if (predicate(char)) start++ else startCut = false
        } else {
            if (predicate(char)) end-- else break
        }
    }

    return text.subSequence(start, end + 1).toString()
}
