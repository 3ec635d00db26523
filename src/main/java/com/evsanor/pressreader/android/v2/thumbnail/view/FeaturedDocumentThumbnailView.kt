/*
 * Inflates a thumbnail layout into this frame and records whether its thumbnail view was given a
 * fixed size. Subclasses can swap the layout through layoutId and the check through
 * checkExplicitSize.
 */
package com.evsanor.pressreader.android.v2.thumbnail.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds

open class FeaturedDocumentThumbnailView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    var thumbnailSizeExplicit = false

    init {
        LayoutInflater.from(context).inflate(layoutId, this)
        checkExplicitSize()
    }

    protected open fun checkExplicitSize() {
        val params = findViewById<View>(ViewIds.thumbnail).layoutParams
        // Both sides must be fixed, so a fixed width with a wrap_content height gives false.
        thumbnailSizeExplicit = params.width != LayoutParams.WRAP_CONTENT
                && params.height != LayoutParams.WRAP_CONTENT
    }

    protected open val layoutId get() = LayoutRes.featuredDocumentThumbnail
}
