/*
 * Header that inflates its layout into itself once. Each setTitles call fills two text labels and
 * shows or hides an add-all button, and button clicks go to the AddAllListener read at click time.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds

class FeaturedPublicationsHeaderView(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs) {

    interface AddAllListener {
        fun onAddAllClick()
    }

    var listener: AddAllListener? = null

    init {
        LayoutInflater.from(context)
            .inflate(LayoutRes.featuredPublicationsHeader, this)
    }

    fun setTitles(
        featuredTitle: String,
        title: String,
        showAddAll: Boolean
    ) {
        val primaryView = findViewById<TextView>(ViewIds.featuredLabel)
        val secondaryView = findViewById<TextView>(ViewIds.headerTitle)
        // Example: featuredTitle "Featured" with an empty title gives an empty primary label and
        // "Featured" in the secondary one; with title "News" the labels read "Featured" and
        // "News".
        when {
            title.isEmpty() -> {
                primaryView.text = ""
                secondaryView.text = featuredTitle
            }
            else -> {
                primaryView.text = featuredTitle
                secondaryView.text = title
            }
        }

        findViewById<View>(ViewIds.addAllButton).apply {
            visibility = when (showAddAll) {
                true -> View.VISIBLE
                else -> View.GONE
            }

            // Each call sets the handler again, replacing the previous one; it is set even while
            // the button is gone.
            setOnClickListener {
                this@FeaturedPublicationsHeaderView.listener?.onAddAllClick()
            }
        }
    }
}
