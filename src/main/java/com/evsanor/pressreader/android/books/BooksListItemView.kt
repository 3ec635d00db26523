/*
 * Builds a list row for a section of books from an inflated layout that holds a section title, a
 * see-all label and a row of books. Each constructor inflates the layout into this LinearLayout
 * and looks up the three child views. It also restyles the title and turns off nested scrolling on
 * the row. A host can read the row's saved state back through getRecyclerState.
 */
package com.evsanor.pressreader.android.books

import android.content.Context
import android.graphics.Point
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.evsanor.pressreader.android.publications.view.BooksRowView
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.StyleRes
import com.evsanor.pressreader.android.resources.ViewIds

class BooksListItemView : LinearLayout {

    interface Listener {
    }

    private val sectionNameView: TextView
    private val seeAllView: TextView
    private val booksRowView: BooksRowView
    var listener: Listener? = null

    constructor(context: Context) : super(context) {
        // Passing this as the root attaches the layout's views as children of this LinearLayout,
        // so the lookups below find them under it.
        val rootView = LayoutInflater.from(context).inflate(LayoutRes.books_list_item, this)

        sectionNameView = rootView.findViewById<TextView>(ViewIds.section_name).apply {
            // Resets any typeface set by the layout before the title text appearance is applied.
            typeface = null
            setTextAppearance(this.context, StyleRes.TextAppearance_AppCompat_Title)
        }
        seeAllView = rootView.findViewById(ViewIds.see_all)
        booksRowView = rootView.findViewById<BooksRowView>(ViewIds.books_row_view).apply {
            // Nested scrolling is off, so the books row does not join nested scrolls with an
            // enclosing scrolling parent.
            isNestedScrollingEnabled = false
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val rootView = LayoutInflater.from(context).inflate(LayoutRes.books_list_item, this)

        sectionNameView = rootView.findViewById<TextView>(ViewIds.section_name).apply {
            typeface = null
            setTextAppearance(this.context, StyleRes.TextAppearance_AppCompat_Title)
        }
        seeAllView = rootView.findViewById(ViewIds.see_all)
        booksRowView = rootView.findViewById<BooksRowView>(ViewIds.books_row_view).apply {
            isNestedScrollingEnabled = false
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val rootView = LayoutInflater.from(context).inflate(LayoutRes.books_list_item, this)

        sectionNameView = rootView.findViewById<TextView>(ViewIds.section_name).apply {
            typeface = null
            setTextAppearance(this.context, StyleRes.TextAppearance_AppCompat_Title)
        }
        seeAllView = rootView.findViewById(ViewIds.see_all)
        booksRowView = rootView.findViewById<BooksRowView>(ViewIds.books_row_view).apply {
            isNestedScrollingEnabled = false
        }
    }


    /**
     * Returns the thumbnail size in pixels, with x as the width and y as the height, even though
     * the height is read first. getDimensionPixelOffset truncates each dimension to an int.
     */
    private fun getThumbnailSizePoint(): Point {
        val thumbnailHeight = context.resources.getDimensionPixelOffset(DimenRes.book_thumbnail_height)
        val thumbnailWidth = context.resources.getDimensionPixelOffset(DimenRes.book_thumbnail_width)
        return Point(thumbnailWidth, thumbnailHeight)
    }

    /**
     * Passes on whatever state the books row reports, which may be null.
     */
    fun getRecyclerState() : Parcelable? {
        return booksRowView.getRecyclerState()
    }

}
