/*
 * Styles a text view for a book's author: on construction it applies the shared link text
 * appearance, an author text colour, a tinted end indicator icon with padding, and centred
 * gravity.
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

class BookAuthorTextView : AppCompatTextView {
    constructor(context: Context) : super(context) {
        applyStyle()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyStyle()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyStyle()
    }

    /**
     * Runs from every constructor after the superclass has read any XML attributes, so these
     * values replace them. The colour is set after the text appearance so that any colour inside
     * the appearance is overridden.
     */
    private fun applyStyle() {
        setTextAppearance(context, StyleRes.book_link_text_appearance)
        setTextColor(ContextCompat.getColor(context, ColorRes.book_author_text))

        val endDrawable: Drawable? = ContextCompat.getDrawable(context, DrawableIds.book_link_indicator)?.also {
            DrawableCompat.setTint(it, ContextCompat.getColor(context, ColorRes.book_author_icon))
        }

        // If the indicator drawable can't be loaded, passing null leaves the end slot empty.
        setCompoundDrawablesWithIntrinsicBounds(null, null, endDrawable, null)
        compoundDrawablePadding = resources.getDimensionPixelOffset(DimenRes.book_author_drawable_padding)
        gravity = Gravity.CENTER
    }
}
