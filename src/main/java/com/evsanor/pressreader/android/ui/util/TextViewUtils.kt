package com.evsanor.pressreader.android.ui.util

import android.text.Layout
import android.text.StaticLayout
import android.widget.TextView

object TextViewUtils {

    /**
     * How many characters of text fit in the view's current width and its maxLines. Before the
     * view is laid out, or without a line limit, the whole text counts.
     */
    @JvmStatic
    fun visibleLength(view: TextView, text: String): Int {
        val width = view.width - view.totalPaddingLeft - view.totalPaddingRight
        val maxLines = view.maxLines
        if (width <= 0 || maxLines <= 0) {
            return text.length
        }
        @Suppress("DEPRECATION")
        val layout = StaticLayout(text, view.paint, width, Layout.Alignment.ALIGN_NORMAL,
                view.lineSpacingMultiplier, view.lineSpacingExtra, view.includeFontPadding)
        return if (layout.lineCount <= maxLines) text.length else layout.getLineEnd(maxLines - 1)
    }
}
