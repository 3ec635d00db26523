/*
 * Shows search suggestions in two layouts: placeholder items get the title layout and all other
 * items get the item layout. The list given to the constructor is submitted once at creation, and
 * list changes are matched by DIFF_CALLBACK. bind fills each holder by the item's concrete type:
 * named items report their name and whether they are history, and a loading item shows an action
 * that asks for more. Clear-history and empty-result items set only text and hide the action.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.evsanor.pressreader.android.core.catalog.SearchItem
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.StringRes
import com.evsanor.pressreader.android.resources.ViewIds
import com.evsanor.pressreader.android.view.ListAdapterBase

class SearchSuggestionsAdapter(private val items: List<SearchItem>) :
    ListAdapterBase<SearchItem, SearchSuggestionsAdapter.SuggestionViewHolder>(
        DIFF_CALLBACK
    ) {

    var listener: Listener? = null

    init {
        // Submitting in init gives the adapter content as soon as it is built, with no separate
        // call from its owner.
        submitList(items)
    }

    enum class ViewType {
        Item, Title
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<SearchItem>() {
            // Two items count as the same only if their concrete classes match. Then any two
            // placeholders of that class match, while named items must also share a name. For
            // example, two HistoryItems named news match, but a HistoryItem and another NamedItem
            // type with that name do not.
            override fun areItemsTheSame(oldItem: SearchItem, newItem: SearchItem): Boolean =
                oldItem::class == newItem::class && (
                        newItem is SearchItem.PlaceholderItem ||
                                (newItem is SearchItem.NamedItem && oldItem is SearchItem.NamedItem && newItem.name == oldItem.name))

            // Relies on the SearchItem types' equals to decide whether a matched row needs
            // rebinding.
            override fun areContentsTheSame(oldItem: SearchItem, newItem: SearchItem): Boolean =
                oldItem == newItem
        }
    }

    interface Listener {
        fun onSuggestionSelected(query: String, isHistory: Boolean)
        fun onMoreClicked()
    }

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        return SuggestionViewHolder(
            LayoutInflater.from(parent.context).inflate(
                if (viewType == ViewType.Title.ordinal) LayoutRes.searchSuggestionTitle
                else LayoutRes.searchSuggestionItem,
                parent,
                false
            )
        )
    }

    override fun getItemViewType(position: Int): Int =
        if (getItem(position) is SearchItem.PlaceholderItem) ViewType.Title.ordinal else ViewType.Item.ordinal

    inner class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView = itemView.findViewById<TextView>(ViewIds.title)
        /**
         * The safe calls below cope with a layout that has no action view.
         */
        private val actionView = itemView.findViewById<View>(ViewIds.action)

        fun bind(suggestion: SearchItem) {
            if (suggestion is SearchItem.NamedItem) {
                titleView.text = suggestion.name
                itemView.setOnClickListener {
                    listener?.onSuggestionSelected(
                        suggestion.name,
                        suggestion is SearchItem.HistoryItem
                    )
                }
            } else if (suggestion is SearchItem.LoadingItem) {
                titleView.text = itemView.context.resources.getString(StringRes.loadingItemText)
                // The action is shown here and hidden in the clear-history and empty-result cases,
                // because a recycled holder may come from another of these types.
                actionView?.visibility = View.VISIBLE
                actionView?.setOnClickListener {
                    listener?.onMoreClicked()
                }
            } else if (suggestion is SearchItem.ClearHistoryItem) {
                titleView.text = itemView.context.resources.getString(StringRes.clearHistoryText)
                actionView?.visibility = View.GONE
            } else if (suggestion is SearchItem.EmptyResultItem) {
                titleView.text = itemView.context.resources.getString(StringRes.emptyResultText)
                actionView?.visibility = View.GONE
            } else {
                // Unknown types are only logged, and the holder keeps the text and listeners from
                // its last bind.
                Logger.i("SearchSuggestionsAdapter", "Unknown item ${suggestion::class}")
            }
        }
    }
}
