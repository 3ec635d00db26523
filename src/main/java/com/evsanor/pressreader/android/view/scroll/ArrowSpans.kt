/*
 * Turns a string containing an "[arrow]" marker into a SpannableString in which that marker is
 * drawn as a tinted arrow drawable aligned to the text baseline. Strings without the marker are
 * returned unchanged, and null becomes String.emptyString.
 */
package com.evsanor.pressreader.android.view.scroll

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.evsanor.pressreader.android.ColorIds
import com.evsanor.pressreader.android.DrawableIds
import com.evsanor.pressreader.android.core.utils.emptyString

fun withArrowIcon(
        context: Context,
        text: String?,
        @ColorRes color: Int = ColorIds.defaultArrowTint
): CharSequence {
    return text?.let {
        // Only the first marker is replaced; any later "[arrow]" occurrences remain as plain text.
        if (!text.contains("[arrow]")) return@let text

        val indexOfArrow = text.indexOf("[arrow]")
        val arrow = ContextCompat.getDrawable(context, DrawableIds.arrowIcon)?.apply {
            // ImageSpan draws the drawable within its bounds, so they are set to its intrinsic
            // size before the tint is resolved from the colour resource.
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            setTint(ContextCompat.getColor(context, color))
        }

        SpannableString(text).apply {
            // The span covers exactly the seven characters of the marker and is exclusive on both
            // ends, so text inserted at either edge is not covered by the image.
            setSpan(
                    ImageSpan(arrow!!, ImageSpan.ALIGN_BASELINE),
                    indexOfArrow,
                    indexOfArrow + "[arrow]".length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    } ?: String.emptyString
}
