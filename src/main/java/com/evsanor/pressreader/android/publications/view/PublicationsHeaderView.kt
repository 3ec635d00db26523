/*
 * Draws a section header row that inflates its own layout when built and is filled through bind.
 * bind sets the title, a highlighted or transparent background, and whether an add-all button and
 * a new-items label are shown. Taps on the add-all button go to HeaderListener.onAddAllClick when
 * a listener is set.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import com.evsanor.pressreader.android.R

class PublicationsHeaderView : LinearLayout {

    var listener: HeaderListener? = null

    /**
     * The getter reads the TextView, not the backing field, so a title set through bind is
     * returned as well.
     */
    var title: String? = null
        get() = findViewById<TextView>(R.id.header_title).text?.toString()
        set(title) {
            field = title
            findViewById<TextView>(R.id.header_title).text = title
        }

    val layoutId: Int
        @LayoutRes
        get() = R.layout.publications_header_view

    constructor (context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(layoutId, this)
    }

    interface HeaderListener {
        fun onAddAllClick()
    }

    fun bind(title: String, showAddAll: Boolean = false, showNewText: Boolean = false, standout: Boolean = false) {

        // Without standout, the background is set to fully transparent, so a reused header loses
        // any earlier highlight.
        @ColorInt val color = if (standout) ContextCompat.getColor(context, R.color.standout_background) else 0x00000000
        findViewById<View>(R.id.header_layout).setBackgroundColor(color)

        findViewById<TextView>(R.id.header_title).text = title
        findViewById<View>(R.id.add_all_button).apply {
            visibility = if (showAddAll) View.VISIBLE else View.GONE
            // The click handler is attached even while the button is hidden; rebinding replaces
            // it.
            setOnClickListener(this@PublicationsHeaderView::onAddAllButtonClick)
        }
        findViewById<View>(R.id.new_text_view).visibility = if (showNewText) View.VISIBLE else View.GONE
    }

    private fun onAddAllButtonClick(view: View) {
        listener?.onAddAllClick()
    }
}
