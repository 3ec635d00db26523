/*
 * Shows books from hub items in a horizontal row, with its dependencies injected in the
 * constructor. bindBooks installs a new BookItemsAdapter that shares the view's
 * CompositeDisposable, restores a saved scroll state and re-arms a one-shot trigger. The scroll
 * listener then calls onNearStart the first time fewer than five items remain. The owner saves
 * scroll state with getRecyclerState and calls clearDisposables to empty the shared container the
 * adapters were given.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Parcelable
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.di.PublicationsViewInjector
import com.evsanor.pressreader.android.extensions.remainingItemCount
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper
import com.evsanor.pressreader.android.publications.adapter.BookItemsAdapter
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.resources.ColorRes
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.view.decoration.LeftMarginDecoration
import javax.inject.Inject

class BooksRowView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    interface BooksRowListener {
        fun onNearStart()
    }

    /**
     * Opaque tag for the owner; nothing in this class reads it.
     */
    var idObject: Any? = null

    var booksRowListener: BooksRowListener? = null

    @Inject
    lateinit var openBookHelper: OpenBookHelper

    @Inject
    lateinit var booksRepository: BookService

    /**
     * Every adapter built by bindBooks gets this same container, so it outlives each adapter; this
     * class empties it only in clearDisposables.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    /**
     * One-shot flag: true means onNearStart has not fired since the last bind. checkNearStart
     * clears it before calling the listener, and bindBooks sets it back.
     */
    private var initialLoad = true

    init {
        // Must run before bindBooks, which reads the lateinit fields and would throw if injection
        // had not filled them.
        PublicationsViewInjector.component.injectBooksRow(this)

        layoutManager = LinearLayoutManager(context).apply { orientation = RecyclerView.HORIZONTAL }

        val sideMargin = resources.getDimensionPixelOffset(DimenRes.booksRowSidePadding)
        val space = resources.getDimensionPixelOffset(DimenRes.bookSpacing)

        setPadding(sideMargin, 0, sideMargin, 0)
        clipToPadding = false
        addItemDecoration(LeftMarginDecoration(space))

        addScrollListener()
    }

    fun bindBooks(
        thumbnailSize: Point,
        items: List<HubItem>,
        standout: Boolean,
        onBookClick: (Book) -> Unit,
        state: Parcelable?
    ) {

        val clickForwarder = BookClickForwarder(onBookClick)

        adapter = BookItemsAdapter(
            thumbnailSize,
            false,
            clickForwarder,
            disposables,
            openBookHelper,
            booksRepository
        )
            .apply {
                submitList(items)
            }

        // Runs after the adapter is set, so the saved position applies to the newly submitted
        // items; the state comes from getRecyclerState.
        layoutManager?.onRestoreInstanceState(state)
        // Re-arms the trigger, so each bind can fire onNearStart once more.
        initialLoad = true

        // Always set, so a reused row never keeps the previous color: standout true gives
        // standoutBackground, false gives transparent.
        setBackgroundColor(
            when {
                standout -> ContextCompat.getColor(context, ColorRes.standoutBackground)
                else -> Color.TRANSPARENT
            }
        )
    }

    /**
     * CompositeDisposable.clear cancels what it holds but leaves the container usable for later
     * binds, unlike dispose.
     */
    fun clearDisposables() {
        disposables.clear()
    }

    /**
     * Returns null when no layout manager is set; pass the result back as the state argument of
     * bindBooks.
     */
    fun getRecyclerState() = layoutManager?.onSaveInstanceState()

    /**
     * A negative count is ignored. Example: at 4 remaining on the first scroll after a bind, the
     * flag flips and onNearStart fires; at 3 later nothing fires until the next bind; at 5 nothing
     * fires.
     */
    private fun checkNearStart(recyclerView: RecyclerView) {
        val remaining = recyclerView.remainingItemCount
        if (remaining < 0) return
        if (remaining < 5 && initialLoad) {
            initialLoad = false
            booksRowListener?.onNearStart()
        }
    }

    private fun addScrollListener() {
        addOnScrollListener(object : OnScrollListener() {
            // Both callbacks call the check; the flag keeps these repeated checks from firing the
            // listener more than once per bind.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                checkNearStart(recyclerView)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                checkNearStart(recyclerView)
            }
        })
    }

    /**
     * Adapts a plain lambda to the adapter's listener interface; onItemBound notifications are
     * ignored.
     */
    private class BookClickForwarder(
        private val onBookClick: (Book) -> Unit
    ) : BookItemsAdapter.BookItemListener {
        override fun onBookClicked(book: Book) {
            onBookClick(book)
        }

        override fun onItemBound(position: Int, count: Int) = Unit
    }
}
