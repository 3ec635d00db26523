/*
 * A FrameLayout that inflates the more_view layout into itself on construction, so that layout's
 * views become its children.
 */
package com.evsanor.pressreader.android.home.thumbnail.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.evsanor.pressreader.android.resources.LayoutRes

class MoreView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(LayoutRes.more_view, this)
    }
}
