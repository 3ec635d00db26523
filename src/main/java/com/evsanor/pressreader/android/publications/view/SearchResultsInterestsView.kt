/*
 * Shows interest search results from a SearchViewModel in a themed grid. setOnRetryListener waits
 * until the view has been laid out, then binds: it builds the adapter and grid, restores the saved
 * scroll position, and observes the view model's status and result LiveData. Scrolling hides the
 * results flag and asks for more interests near the end of the list. On detach the layout state is
 * saved under a fixed key and both observers are removed through onClear. The view model and
 * lifecycle owner are held only through weak references.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.models.Interest
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.extensions.doOnLaidOut
import com.evsanor.pressreader.android.extensions.remainingItemCount
import com.evsanor.pressreader.android.navigation.ActivityResultRouter
import com.evsanor.pressreader.android.publications.adapter.InterestsAdapter
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.resources.IntegerRes
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.StringRes
import com.evsanor.pressreader.android.resources.StyleRes
import com.evsanor.pressreader.android.resources.ViewIds
import com.evsanor.pressreader.android.search.viewmodel.SearchViewModel
import com.evsanor.pressreader.android.view.LoadingStatusView
import com.evsanor.pressreader.android.view.bindStatus
import com.evsanor.pressreader.android.view.decoration.ItemSpacingDecoration
import java.lang.ref.WeakReference

/**
 * The router is cast to Context, so the object passed in must also be a Context or construction
 * throws ClassCastException.
 */
class SearchResultsInterestsView(
    private val activity: ActivityResultRouter
) : FrameLayout(wrapWithTheme(activity as Context)) {

    companion object {

        fun wrapWithTheme(context: Context) = ContextThemeWrapper(context, StyleRes.search_results_theme)

    }

    private var adapter: InterestsAdapter? = null
    /**
     * Calls made through these references become no-ops once the referent has been collected.
     */
    private var viewModelRef = WeakReference<SearchViewModel>(null)
    private var lifecycleOwnerRef = WeakReference<LifecycleOwner>(null)
    private lateinit var loadingStatusView: LoadingStatusView
    private lateinit var itemsRecycler: RecyclerView
    var onClear: (() -> Unit)? = null
    private var scrollListener: RecyclerView.OnScrollListener? = null

    init {
        // The layout is attached to this frame, and the two child views are looked up inside it.
        LayoutInflater.from(wrapWithTheme(context)).inflate(LayoutRes.search_results_interests_view, this)?.run {
            loadingStatusView = findViewById(ViewIds.search_results_interests_loading_status_view)
            itemsRecycler = findViewById(ViewIds.search_results_interests_items_view)
        }
        setClipToPadding(false)
    }

    private fun bindViewModel(lifecycleOwner: LifecycleOwner, viewModel: SearchViewModel) {
        viewModelRef = WeakReference(viewModel)
        lifecycleOwnerRef = WeakReference(lifecycleOwner)

        val resources = context.resources
        val cellBinder = InterestCellBinder()
        cellBinder.listener = object : InterestCellBinder.InterestListener {
            override fun onInterestSelected(interest: Interest) {
                viewModelRef.get()?.selectInterest(interest)
                // Choosing an interest also unlocks the shared permissions adapter.
                AppContainer.peekInstance().permissionsAdapter.setLocked(false)
            }

            override fun loadBitmap(
                url: String,
                targetSize: Int,
                callback: (Bitmap) -> Unit
            ) {
                Glide.with(context).let {
                    val glideRequest = it.asBitmap().load(url)
                    // The bitmap is scaled to targetSize wide with its original height. The
                    // callback runs only on success, because a failed load reaches CustomTarget's
                    // empty default onLoadFailed.
                    glideRequest.into(object : CustomTarget<Bitmap>(targetSize, Target.SIZE_ORIGINAL) {
                        override fun onLoadCleared(placeholder: Drawable?) {
                            // Do nothing
                        }

                        override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                            callback(bitmap)
                        }
                    })
                }
            }
        }

        val spanCount = resources.getInteger(IntegerRes.interests_span_count)
        val itemSpacing = resources.getDimension(DimenRes.interests_item_spacing).toInt()
        adapter = InterestsAdapter(cellBinder, false).apply {
            // The width must already be measured. For example, width 1000, spanCount 3 and spacing
            // 16 give (1000 - 64) / 3 = 312, and the larger of this and the adapter's current
            // cellWidth is kept.
            cellWidth = maxOf(cellWidth, (width - ((spanCount + 1) * itemSpacing)) / spanCount)
        }
        val layoutManager =
            GridLayoutManager(context, spanCount).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // Every cell takes exactly one span, so each row holds spanCount items.
                    override fun getSpanSize(position: Int) = 1
                }
            }
        val decoration = ItemSpacingDecoration(itemSpacing)

        itemsRecycler.let {
            it.layoutManager = layoutManager
            // The saved state is null on the first bind, and the layout manager then starts at the
            // top.
            val placeState = viewModelRef.get()?.viewStates?.get(getViewStateKey())
            layoutManager.onRestoreInstanceState(placeState)
            // Only the first decoration is removed, so rebinding replaces the spacing instead of
            // stacking it.
            if (it.itemDecorationCount > 0) it.removeItemDecorationAt(0)
            it.addItemDecoration(decoration)
            // Only the start and top edges are padded; the right and bottom padding are zero.
            it.setPadding(itemSpacing, itemSpacing, 0, 0)
            it.adapter = adapter
            // Dropping the old listener keeps repeated binds from doubling the load requests.
            scrollListener?.let { old -> it.removeOnScrollListener(old) }
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(rv, dx, dy)
                    // Any vertical movement clears resultsVisible, including scrolling back up.
                    if (dy != 0) {
                        viewModelRef.get()?.resultsVisible?.setValue(false)
                    }
                    // A negative count is ignored. With fewer than 20 items left, every scroll
                    // event calls requestMoreInterests again until more items arrive.
                    rv.remainingItemCount.takeIf { it >= 0 }?.let { remaining ->
                        if (remaining < 20) {
                            viewModelRef.get()?.requestMoreInterests()
                        }
                    }
                }
            }.also { listener -> scrollListener = listener })
        }

        val statusObserver = Observer<Resource<*>?> {
            showLoadingStatus(it)
        }
        val resultObserver = Observer<Resource<*>?> {
            showInterests(it)
        }

        viewModel.interestsSearchStatus.observe(lifecycleOwner, statusObserver)
        viewModel.interestsSearchResult.observe(lifecycleOwner, resultObserver)

        // The lambda keeps these exact observer instances so they can be removed later.
        onClear = {
            viewModelRef.get()?.interestsSearchStatus?.removeObserver(statusObserver)
            viewModelRef.get()?.interestsSearchResult?.removeObserver(resultObserver)
        }
    }

    private fun showLoadingStatus(status: Resource<*>?) {
        // A null status leaves the loading view as it is.
        status?.let {
            it.bindStatus(loadingStatusView, resources.getString(StringRes.interests_status_message))
        }
    }

    private fun showInterests(status: Resource<*>?) {
        // Null data becomes an empty list, which clears the grid.
        adapter?.submitInterests(status?.data as List<Interest>? ?: emptyList(), false, false, NoOpAction)
    }

    fun setOnRetryListener(lifecycleOwner: LifecycleOwner, viewModel: SearchViewModel) {
        // Binding is deferred so that width is non-zero when the cell width is computed.
        doOnLaidOut {
            bindViewModel(lifecycleOwner, viewModel)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The state is saved before the observers go, under the same key that bind reads it back
        // from.
        viewModelRef.get()?.viewStates?.put(getViewStateKey(), itemsRecycler.layoutManager?.onSaveInstanceState())
        onClear?.invoke()
        // Clearing the callback means a second detach does nothing more.
        onClear = null
    }

    private fun getViewStateKey() = "interestsTab"

    /**
     * Passed to submitInterests where an action is required, and does nothing when invoked.
     */
    private object NoOpAction : () -> Unit {
        override fun invoke() { }
    }
}
