/*
 * Binds one recommendation row, showing the suggestion text as the title and routing clicks to a
 * SuggestionClickListener that holds this row and the suggestion.
 */
package com.evsanor.pressreader.android.search;

import android.view.View;

import com.evsanor.pressreader.android.core.net.SearchApi;

class SuggestionItem extends SearchSuggestionAdapter.SearchItem {
    final SearchSuggestionAdapter adapter;

    SuggestionItem(SearchSuggestionAdapter adapter, Object data, SearchSuggestionAdapter.ItemType type) {
        adapter.super(data, type);
        this.adapter = adapter;
    }

    @Override
    public View bindView(View view) {
        SearchListItem itemView = (SearchListItem) view;

        if (itemView == null)
            itemView = new SearchListItem(adapter.getContext(), null);

        // The data is a SearchApi.Suggestion because addRecommendations builds these rows from the
        // recommendations list.
        SearchApi.Suggestion suggestion = (SearchApi.Suggestion)data;
        itemView.titleView.setText(suggestion.text);
        itemView.setOnClickListener(new SuggestionClickListener(this, suggestion));

        return itemView;
    }
}
