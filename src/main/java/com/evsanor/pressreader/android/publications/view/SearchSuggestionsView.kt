/*
 * Shows search suggestions in a recycler that is a two-column grid on tablets and a single list
 * elsewhere. The layout manager is set up once in the constructor. The adapter is created on the
 * first showSuggestions call, after the next layout. Later calls only submit the new list. Adapter
 * events are forwarded to clickedListener when they happen, so that listener may be set or
 * replaced at any time.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.catalog.SearchItem
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.extensions.doOnLaidOut
import com.evsanor.pressreader.android.publications.adapter.SearchSuggestionsAdapter
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds

class SearchSuggestionsView : FrameLayout {

    lateinit var itemsRecycler: RecyclerView
    /**
     * Read at event time. While it is null, selections and "more" clicks are ignored.
     */
    var clickedListener: SuggestionClickListener? = null

    /**
     * Cleared when the view is detached.
     */
    protected val subscription = io.reactivex.disposables.CompositeDisposable()

    constructor(
        context: Context
    ) : this(context, null, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        val root = LayoutInflater
            .from(context)
            .inflate(LayoutRes.search_suggestions_view, this)

        root ?: return
        itemsRecycler = root.findViewById(ViewIds.search_suggestions_items_view)


        initItemsRecyclerAppearance()
        setupLayoutManager()
    }

    private fun initItemsRecyclerAppearance() {
        // Removes any decorations present at creation, so the recycler starts with none.
        while (itemsRecycler.itemDecorationCount > 0) {
            itemsRecycler.removeItemDecorationAt(0)
        }
    }

    private fun updateSuggestions(suggestions: List<SearchItem>) {
        // The safe cast gives null both before the first call and when a different adapter type is
        // set, and in both cases a new adapter is created.
        val adapter = itemsRecycler.adapter as? SearchSuggestionsAdapter
        if (adapter == null) {
            itemsRecycler.adapter = SearchSuggestionsAdapter(suggestions)
                .apply {
                    listener = (object : SearchSuggestionsAdapter.Listener {
                        override fun onSuggestionSelected(name: String, isPublication: Boolean) {
                            clickedListener?.onSuggestionClicked(name, isPublication)
                        }

                        // A "more" click is reported to the listener as a dismissal of the
                        // suggestions.
                        override fun onMoreClicked() {
                            clickedListener?.onSuggestionsDismissed()
                        }
                    })
                }
        } else {
            adapter.submitList(suggestions)
        }
    }

    private fun setupLayoutManager() {
        val isTablet = DisplayUtils.isTablet()
        // On tablets the grid has two columns and title rows take the full width, so each group of
        // suggestions starts on a new row.
        val mLm = if (isTablet) {
            GridLayoutManager(context, 2).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Title items span both columns
                        return if (itemsRecycler.adapter?.getItemViewType(
                                position
                            ) == SearchSuggestionsAdapter.ViewType.Title.ordinal
                        ) {
                            2
                        } else {
                            1
                        }
                    }
                }
            }
        } else {
            LinearLayoutManager(context)
        }
        itemsRecycler.layoutManager = mLm
    }

    fun showSuggestions(suggestions: List<SearchItem>) {
        // The update waits for the next layout, so several calls before that layout run in the
        // order they were made.
        doOnLaidOut {
            updateSuggestions(suggestions)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        subscription.clear()
    }

    interface SuggestionClickListener {
        fun onSuggestionClicked(id: String, byCategory: Boolean)
        fun onSuggestionsDismissed()
    }
}
