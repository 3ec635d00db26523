/*
 * Styles a text view as a book category label: each constructor applies symmetric horizontal and
 * vertical padding, a background drawable and a category text appearance.
 */
package com.evsanor.pressreader.android.books

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.resources.DrawableIds
import com.evsanor.pressreader.android.resources.StyleRes

class BookCategoryTextView : AppCompatTextView {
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
     * Called from every constructor once the superclass has read XML attributes, so the padding,
     * background and text appearance set here take precedence over those attributes.
     */
    private fun applyStyle() {
        val horizontalInset = resources.getDimensionPixelOffset(DimenRes.book_category_padding_horizontal)
        val verticalInset = resources.getDimensionPixelOffset(DimenRes.book_category_padding_vertical)

        setPadding(horizontalInset, verticalInset, horizontalInset, verticalInset)
        background = ContextCompat.getDrawable(context, DrawableIds.book_category_background)
        setTextAppearance(context, StyleRes.book_category_text_appearance)
    }
}
