/*
 * Shows one saved search history entry as a suggestion row, reusing the row view it is given or
 * creating a new one, and sets a click listener built from this item and its entry.
 */
package com.evsanor.pressreader.android.search;

import android.view.View;

class HistoryItem extends SearchSuggestionAdapter.SearchItem {
    final SearchSuggestionAdapter adapter;

    HistoryItem(SearchSuggestionAdapter adapter, Object data, SearchSuggestionAdapter.ItemType type) {
        // The superclass is an inner class of the adapter, so its constructor must be called on
        // the adapter instance.
        adapter.super(data, type);
        this.adapter = adapter;
    }

    @Override
    public View bindView(View view) {
        SearchListItem itemView = (SearchListItem) view;

        if (itemView == null)
            itemView = new SearchListItem(adapter.getContext(), null);

        HistoryEntry history = (HistoryEntry) data;
        itemView.titleView.setText(history.text);
        itemView.setOnClickListener(new HistoryClickListener(this, history));

        return itemView;
    }
}
