/*
 * Shows book search results as a grid in a RecyclerView, fed by the LiveData of a SearchViewModel.
 * bindViewModel waits for layout and then calls setupViewFromOwner. That method sizes the cells
 * from the measured width, builds a BookItemsAdapter, attaches a scroll listener and starts
 * observing the view model. Each result reaches onBooksResult through onChanged, and the status
 * stream drives loadingStatusView. onItemBound asks for the next page while hasMore stays true.
 * onDetachedFromWindow saves the scroll position into viewStates, clears disposables and runs
 * onClear to drop the observers. The view model, helper and service are all held through
 * WeakReference, so every use of them tolerates a collected reference.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.extensions.doOnLaidOut
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper
import com.evsanor.pressreader.android.publications.adapter.BookItemsAdapter
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.search.R
import com.evsanor.pressreader.android.search.viewmodel.SearchViewModel
import com.evsanor.pressreader.android.view.LoadingStatusView
import com.evsanor.pressreader.android.view.bindStatus
import com.evsanor.pressreader.android.view.decoration.ItemSpacingDecoration
import java.lang.ref.WeakReference

class SearchResultsBooksView(context: Context, attrs: AttributeSet?) :
        FrameLayout(context, attrs),
        Observer<Resource<List<Book>>>,
        BookItemsAdapter.BookItemListener {

    /**
     * Stores the helper and service weakly. setupViewFromOwner creates the adapter only if the
     * helper is still reachable at that point.
     */
    constructor(context: Context, openBookHelper: OpenBookHelper,
                booksRepository: BookService) : this(context, null) {
        this.openBookHelperRef = WeakReference(openBookHelper)
        this.booksRepositoryRef = WeakReference(booksRepository)
    }

    /**
     * Runs once at the end of setupViewFromOwner and is then set back to null.
     */
    private var pendingAction: (() -> Unit)? = null

    private var scrollListener: RecyclerView.OnScrollListener? = null

    private val disposables = io.reactivex.disposables.CompositeDisposable()

    /**
     * A value of -1 means unset: applyRecyclerPadding uses the edge padding dimension whenever
     * this is not positive.
     */
    private var edgePadding: Int = -1
    val verticalItemSpacing: Int = resources.getDimensionPixelOffset(R.dimen.search_results_vertical_spacing)
    var horizontalItemSpacing: Int = resources.getDimensionPixelOffset(R.dimen.search_results_horizontal_spacing)

    private lateinit var itemsRecycler: RecyclerView
    private lateinit var loadingStatusView: LoadingStatusView

    /**
     * Binds each non-null status to loadingStatusView, passing the empty-results title. Null
     * statuses are ignored.
     */
    private val loadingObserver = Observer<Resource<Boolean>> {
        it?.let { it.bindStatus(loadingStatusView, context.resources.getString(R.string.empty_search_results_view_title)) }
    }

    private var viewModelRef = WeakReference<SearchViewModel?>(null)
    /**
     * Holds the closure that removes the current observers. It is invoked and nulled before each
     * rebind and on detach, so observers are never registered twice on the same view model.
     */
    var onClear: (() -> Unit)? = null
    private var openBookHelperRef: WeakReference<OpenBookHelper>? = null
    private var booksRepositoryRef: WeakReference<BookService>? = null

    private val scrollStateKey = "booksTab"
    /**
     * Taken from Success.flag, and set to false on Empty or any other non-loading result. While
     * false, onItemBound stops requesting pages.
     */
    private var hasMore = true

    init {
        LayoutInflater.from(context).inflate(R.layout.view_search_books, this)?.run {
            loadingStatusView = findViewById(R.id.search_results_publications_loading_status_view)
            initItemsRecycler()
        }
    }

    private fun initItemsRecycler() {
        itemsRecycler = findViewById(R.id.search_results_publications_items_view)

        // Removes any decorations already present so that only the spacing decoration added below
        // takes effect.
        while (itemsRecycler.itemDecorationCount > 0) {
            itemsRecycler.removeItemDecorationAt(0)
        }

        val numberOfColumns = resources.getInteger(R.integer.book_items_columns_count)

        val layoutManager = GridLayoutManager(context, numberOfColumns).apply {
            orientation = GridLayoutManager.VERTICAL

            // Until an adapter is set, the view type is null, so every position takes a single
            // column.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val type = itemsRecycler.adapter?.getItemViewType(position)
                    // These view types take the whole row
                    val isGroupTitle = type == 25
                    val isPrompt = type == 16
                    return if (isGroupTitle || isPrompt) numberOfColumns else 1
                }
            }
        }

        itemsRecycler.layoutManager = layoutManager
        val decoration = ItemSpacingDecoration(verticalItemSpacing).apply {
            setExcludedClasses(listOf(ServiceSelectionFrameLayout::class.java))
        }
        itemsRecycler.addItemDecoration(decoration)
        // Padding is applied after the layout manager and decoration are in place, using the
        // current edgePadding and horizontalItemSpacing.
        applyRecyclerPadding()
    }

    override fun onChanged(value: Resource<List<Book>>?) {
        onBooksResult(value)
    }

    /**
     * Changes only the bottom padding and keeps the other three sides as they are.
     */
    fun setBottomOffset(offset: Int) {
        with(itemsRecycler) {
            setPadding(paddingLeft, paddingTop, paddingRight, offset)
        }
    }

    /**
     * Both values take effect immediately through applyRecyclerPadding. An edgePadding of zero or
     * less falls back to the dimension resource.
     */
    fun setRecyclerHorizontalPaddings(edgePadding: Int, itemSpacing: Int) {
        this.edgePadding = edgePadding
        this.horizontalItemSpacing = itemSpacing
        applyRecyclerPadding()
    }

    fun setTopOffset(offset: Int) {
        with(itemsRecycler) {
            setPadding(paddingLeft, offset, paddingRight, paddingBottom)
        }
    }

    override fun onBookClicked(book: Book) {
        viewModelRef.get()?.selectBook(book, false)
    }

    override fun onItemBound(position: Int, itemCount: Int) {
        viewModelRef.get()?.let {
            // Prefetch threshold: with booksPageSize 20 and itemCount 40, binding any position
            // above 30 requests more. This can repeat on every bind past the threshold while
            // hasMore is true.
            if (position > itemCount - it.booksPageSize / 2 && hasMore) {
                it.requestMoreBooks()
            }
        }
    }

    fun bindViewModel(lifecycleOwner: LifecycleOwner,
                      viewModel: SearchViewModel,
                      isUpdateNeeded: Boolean) {
        viewModelRef = WeakReference(viewModel)
        // Rebuilds only when there is no adapter yet or when forced. doOnLaidOut defers the work
        // until measuredWidth is known, because setupViewFromOwner divides that width into
        // columns.
        if (itemsRecycler.adapter == null || isUpdateNeeded) {
            doOnLaidOut {
                // Drops the observers of the previous binding before setupViewFromOwner registers
                // new ones.
                onClear?.invoke()
                onClear = null
                setupViewFromOwner(lifecycleOwner, viewModel)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewModelRef.get()?.also {
            // Saves the layout manager state under the "booksTab" key, and setupViewFromOwner
            // restores it after the next bind.
            it.viewStates?.put(scrollStateKey, itemsRecycler.layoutManager?.onSaveInstanceState())
        }
        disposables.clear()
        onClear?.invoke()
        onClear = null
    }

    private fun applyRecyclerPadding() {
        // Example: with edgePadding 16 and horizontalItemSpacing 8, the left padding is 16 and the
        // right padding is 8.
        val horizontalSpacing = if (edgePadding > 0) edgePadding else resources.getDimensionPixelOffset(R.dimen.search_results_edge_padding)

        with(itemsRecycler) {
            setPadding(horizontalSpacing,
                    paddingTop,
                    horizontalSpacing - horizontalItemSpacing,
                    paddingBottom)
        }
    }

    private fun setupViewFromOwner(lifecycleOwner: LifecycleOwner,
                                   viewModel: SearchViewModel) {
        val numberOfColumns = resources.getInteger(R.integer.book_items_columns_count)
        // Example: measuredWidth 1080, paddings 48 and 32, 3 columns and spacing 16 give
        // (1080-48-32-48)/3 = 317. The cover height is then 317*1.29 = 408.93, truncated to 408.
        val titles = (measuredWidth - itemsRecycler.paddingLeft - itemsRecycler.paddingRight - numberOfColumns * horizontalItemSpacing) / numberOfColumns
        // Cover height follows a fixed book aspect ratio
        val coversSize = titles.times(1.29f).toInt()

        // If the helper has been collected, no new adapter is set. A missing adapter makes
        // onBooksResult ignore results.
        openBookHelperRef?.get()?.let {
            itemsRecycler.adapter = BookItemsAdapter(pageSize = Point(titles, coversSize),
                    fillHeight = false,
                    listener = this,
                    subscription = disposables,
                    openBookHelper = it,
                    accessProvider = booksRepositoryRef?.get())
        }
        // Replaces any earlier listener so that only one ScrollListener is attached.
        scrollListener?.let { itemsRecycler.removeOnScrollListener(it) }
        scrollListener = ScrollListener(viewModel).also { itemsRecycler.addOnScrollListener(it) }
        observeViewModel(lifecycleOwner, viewModel)
        // Captures this view model so that a later onClear removes exactly the observers
        // registered above.
        onClear = { removeObservers(viewModel) }
        pendingAction?.invoke()
        pendingAction = null

        // Restoring runs after the adapter is set. If nothing was saved, null is passed.
        itemsRecycler.layoutManager?.let {
            it.onRestoreInstanceState(viewModelRef.get()?.viewStates?.get(scrollStateKey))
        }
    }

    private fun observeViewModel(lifecycleOwner: LifecycleOwner, viewModel: SearchViewModel) {
        viewModel.apply {
            booksSearchResult.observe(lifecycleOwner, this@SearchResultsBooksView)
            booksSearchStatus.observe(lifecycleOwner, loadingObserver)
        }
    }

    private fun removeObservers(viewModel: SearchViewModel) {
        viewModel.apply {
            booksSearchResult.removeObserver(this@SearchResultsBooksView)
            booksSearchStatus.removeObserver(loadingObserver)
        }
    }

    /**
     * The local named viewModel is the result itself. Success maps the books to SingleBook items
     * and submits them. Loading clears the list only when it carries no data. Empty clears the
     * list and forces a full refresh. Any other result stops paging but keeps the current list.
     */
    fun onBooksResult(result: Resource<List<Book>>?) {
        val viewModel = result ?: return
        // Ignored until the BooksAdapter is set in setupViewFromOwner.
        val adapter = itemsRecycler.adapter as? BookItemsAdapter ?: return

        if (viewModel is Resource.Success) {
            val items = viewModel.data?.map { HubItem.SingleBook(it) }
            adapter.submitList(items)
            hasMore = viewModel.flag
        } else if (viewModel is Resource.Loading<*>) {
            if (viewModel.data.isNullOrEmpty()) {
                adapter.submitList(null)
            }
        } else if (viewModel is Resource.Empty<*>) {
            hasMore = false
            adapter.submitList(null)
            adapter.notifyDataSetChanged()
        } else {
            hasMore = false
        }
    }

    /**
     * Any vertical scroll posts false to resultsVisible. postValue allows the call from any
     * thread.
     */
    private class ScrollListener(private val viewModel: SearchViewModel) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (dy != 0) {
                viewModel.resultsVisible.postValue(false)
            }
        }
    }
}
