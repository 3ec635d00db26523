package com.evsanor.pressreader.android.f2.j

import android.widget.TextView

/**
 * Counts lines by repeatedly fitting characters into the view width, capped at maxLines, and
 * returns 0 when maxLines is not positive. With 25 characters and 10 per line, it gives 3.
 */
fun TextView.countLines(text: CharSequence): Int {
    val p = this.paint
    var start = 0
    var line = 0
    if (maxLines > 0) {
        do {
            if (start >= text.length)
                break
            line++
            start += p.breakText(
                text.subSequence(start, text.length).toString(),
                true, width.toFloat(), null
            )
        } while (line < maxLines)
        return line
    }
    return line
}
