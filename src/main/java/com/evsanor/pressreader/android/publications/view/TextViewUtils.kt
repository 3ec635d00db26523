/*
 * TextView helpers that show either a leading image loaded by Glide or fitted text. When the image
 * loads, it replaces the text. When there is no URL, or the load fails or is cleared, the left
 * drawable is removed and the text goes through fitText.
 */
@file:JvmName("TextViewUtils")
package com.evsanor.pressreader.android.publications.view

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.resources.DimenRes

private fun fitText(target: TextView, fullText: String?) {
    val maxSize = target.resources.getDimension(DimenRes.fitted_text_size)
    // Measures on a copy, so changing the text size here leaves the target's own paint untouched.
    val textPaint = Paint(target.paint).apply { textSize = maxSize }
    val maxWidth = target.resources.getDimension(DimenRes.fitted_text_max_width)

    // Use this text size only when the text fits within the width at that size
    if (textPaint.measureText(fullText.orEmpty()) < maxWidth) {
        target.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSize)
    }
    target.text = fullText
}

/**
 * With a URL, a loaded image replaces the text; the text is set when the load fails or is cleared,
 * or right away when there is no URL.
 */
fun TextView.setLeadingImageOrText(imageUrl: String?, text: String?) {
    if (!imageUrl.isNullOrEmpty()) {
        Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // The bitmap goes in the left compound drawable slot with an 8 dp gap. The
                        // text is cleared, so only the image shows.
                        this@setLeadingImageOrText.setCompoundDrawablesWithIntrinsicBounds(
                            BitmapDrawable(this@setLeadingImageOrText.context.resources, resource), null, null, null
                        )
                        this@setLeadingImageOrText.compoundDrawablePadding = DisplayUtils.dpToPx(8)
                        this@setLeadingImageOrText.text = null
                    }

                    // A failed load is handled exactly like a cleared one, so the text is shown in
                    // its place.
                    override fun onLoadFailed(errorDrawable: Drawable?) = onLoadCleared(errorDrawable)

                    override fun onLoadCleared(placeholder: Drawable?) {
                        // Removes any image shown earlier before the text is restored.
                        this@setLeadingImageOrText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                        fitText(this@setLeadingImageOrText, text)
                    }
                })
    } else {
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        fitText(this, text)
    }
}
