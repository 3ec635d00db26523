/*
 * Holds one search result row and, in init, builds three sort options from string resources for
 * the sorting row's spinner. bind reads the view model's current sort order and finds its index,
 * falling back to the first option. That index is shared through one Ref.IntRef between a new
 * spinner adapter, which colours that row in the drop-down, and a new selection listener, which
 * updates the index and passes the chosen order to the view model. The listener holds the view
 * model weakly, and isSortingItem tells sorting rows apart by view type 25.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.evsanor.pressreader.android.core.catalog2.PublicationRepository.SortOrder
import com.evsanor.pressreader.android.resources.ColorRes
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.StringRes
import com.evsanor.pressreader.android.resources.ViewIds
import com.evsanor.pressreader.android.search.viewmodel.SearchViewModel
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

/**
 * Serves as the holder for every row type in SearchResultsPublicationsAdapter; only sorting rows
 * use bind.
 */
open class SortingViewHolder(view: View) : PublicationAdapter.PublicationViewHolder(view) {

    /**
     * ArrayAdapter displays each item's toString, so the spinner shows the localized description.
     */
    class SortingOption(val sorting: SortOrder, private val description: String) {
        override fun toString(): String = description
    }

    private val sortingOptions: List<SortingOption>

    private class SortingSpinnerAdapter(private val selected: Ref.IntRef,
                                        context: Context,
                                        resource: Int,
                                        items: List<SortingOption>)
        : ArrayAdapter<SortingOption>(context, resource, items) {
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            return super.getDropDownView(position, convertView, parent).apply {
                // Only the drop-down row at the shared selected index is coloured green.
                if (position == selected.element) {
                    findViewById<TextView>(android.R.id.text1)
                        .setTextColor(resources.getColor(ColorRes.pressreaderMainGreen))
                }
            }
        }
    }


    private class SortingSelectedListener(private val spinnerAdapter: SortingSpinnerAdapter,
                                          private val selected: Ref.IntRef,
                                          private val viewModelRef: WeakReference<SearchViewModel>)
        : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {
        }

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // For example, choosing the second row stores 1 and sends SortOrder.Alphabet to the
            // view model. A null item changes nothing, and if the view model has been collected
            // only the index is updated.
            spinnerAdapter.getItem(position)?.sorting?.also {
                selected.element = position
                viewModelRef.get()?.setSortingOption(it)
            }
        }
    }


    fun bind(viewModel: SearchViewModel, lifecycleOwner: LifecycleOwner) {
        val sortingOption = viewModel.getFilterSorting()
        val viewModelRef = WeakReference(viewModel)

        val selected = Ref.IntRef()
        // An order missing from the list gives -1 from indexOfFirst, so the spinner falls back to
        // Relevance at index 0.
        selected.element = sortingOptions.indexOfFirst { it.sorting == sortingOption }
        if (selected.element < 0) {
            selected.element = 0
        }

        // A fresh adapter and listener are made on each bind, replacing those the spinner kept
        // from an earlier bind.
        with(SortingSpinnerAdapter(selected,
            itemView.context,
            LayoutRes.sortingSpinnerItem,
            sortingOptions)
        ) {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            itemView.findViewById<Spinner>(ViewIds.sortingSpinner).apply {
                adapter = this@with
                // The selection is set without animation before the listener is attached.
                setSelection(selected.element, false)
                onItemSelectedListener = SortingSelectedListener(
                    this@with,
                    selected,
                    viewModelRef
                )
            }
        }

    }

    // 25 is the sorting item view type
    fun isSortingItem(viewModel: SearchViewModel, lifecycleOwner: LifecycleOwner): Boolean {
        // itemViewType is the value the adapter's getItemViewType returned for this holder, which
        // SearchResultsPublicationsAdapter sets to 25 for the sorting row.
        return itemViewType == 25
    }

    /**
     * Runs during construction, so the options exist before any bind. Their order fixes the
     * indices used for the selection: 0 Relevance, 1 Alphabet, 2 PublishingDate.
     */
    init {
        sortingOptions = listOf(
            SortingOption(SortOrder.Relevance, view.context.getString(StringRes.mostRelevant)),
            SortingOption(SortOrder.Alphabet, view.context.getString(StringRes.sortAlphabet)),
            SortingOption(SortOrder.PublishingDate, view.context.getString(StringRes.mostRecentlyPublished))
        )
    }
}
