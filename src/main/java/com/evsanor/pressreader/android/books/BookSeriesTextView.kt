/*
 * Styles a text view for a book's series link. It uses the same layout as the author view but with
 * series colours: the link text appearance, a series text colour, a tinted end indicator and
 * centred gravity.
 */
package com.evsanor.pressreader.android.books

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.evsanor.pressreader.android.resources.ColorRes
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.resources.DrawableIds
import com.evsanor.pressreader.android.resources.StyleRes

class BookSeriesTextView : AppCompatTextView {
    constructor(context: Context) : super(context) {
        applyStyle()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyStyle()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyStyle()
    }

    private fun applyStyle() {
        // Text colour is set after the text appearance so the appearance cannot override it.
        setTextAppearance(context, StyleRes.book_link_text_appearance)
        setTextColor(ContextCompat.getColor(context, ColorRes.book_series_text))

        // mutate() gives this view its own drawable state, so tinting the indicator here doesn't
        // recolour other views that loaded the same resource.
        val endDrawable: Drawable? = ContextCompat.getDrawable(context, DrawableIds.book_link_indicator)?.mutate()?.also {
            DrawableCompat.setTint(it, ContextCompat.getColor(context, ColorRes.book_series_icon))
        }

        setCompoundDrawablesWithIntrinsicBounds(null, null, endDrawable, null)
        compoundDrawablePadding = resources.getDimensionPixelOffset(DimenRes.book_series_drawable_padding)
        gravity = Gravity.CENTER
    }
}
