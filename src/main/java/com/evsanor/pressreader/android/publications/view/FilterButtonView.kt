/*
 * Builds a single filter button from XML. The attribute constructor reads an optional label and
 * icon from the FilterButtonView styleable, inflates the filterButton layout into the view and
 * applies them. The body's height is set from IssueListAdapter.getItemHeight so the button matches
 * those items. The three-argument constructor skips all of this and leaves the view empty.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evsanor.pressreader.android.localstore.IssueListAdapter
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.StyleableRes
import com.evsanor.pressreader.android.resources.ViewIds

class FilterButtonView : FrameLayout {

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle)

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : this(context, attrs, -1) {
        var label: String? = null
        var icon: Int? = null
        val ta = context.theme.obtainStyledAttributes(
            attrs, StyleableRes.FilterButtonView, 0, 0
        )
        // The finally block recycles the TypedArray even if a read throws; a missing attribute
        // leaves its label or icon null.
        try {
            if (ta.hasValue(StyleableRes.FilterButtonView_label)) {
                label = ta.getString(StyleableRes.FilterButtonView_label)
            }
            if (ta.hasValue(StyleableRes.FilterButtonView_icon)) {
                icon = ta.getResourceId(StyleableRes.FilterButtonView_icon, -1)
            }
        } finally {
            ta.recycle()
        }

        LayoutInflater.from(context)
            .inflate(LayoutRes.filterButton, this)
            .also { view ->
                view.findViewById<TextView>(ViewIds.filterLabel)
                    .text = label

                // The icon is applied only when the attribute was present and resolved to
                // something other than -1, the default passed to getResourceId.
                icon?.let {
                    if (it != -1) {
                        view.findViewById<ImageView>(ViewIds.filterIcon)
                            .setImageResource(it)
                    }
                }

                // Sets the body's height directly on its existing layout params, taken from the
                // inflated layout.
                view.findViewById<View>(ViewIds.filterButtonBody)
                    .layoutParams
                    .height = IssueListAdapter.getItemHeight()
            }
    }
}
