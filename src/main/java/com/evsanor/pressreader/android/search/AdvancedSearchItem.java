/*
 * Builds the single advanced search action row in the suggestion list. Binding reuses or creates a
 * SearchListItem and styles its title as an action, and a click asks the owning adapter's search
 * view to show the smart flow search.
 */
package com.evsanor.pressreader.android.search;

import android.view.View;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;

class AdvancedSearchItem extends SearchSuggestionAdapter.SearchItem {
    final SearchSuggestionAdapter adapter;

    AdvancedSearchItem(SearchSuggestionAdapter adapter, Object data, SearchSuggestionAdapter.ItemType type) {
        // This qualified superclass call is needed because SearchItem is an inner class of
        // SearchSuggestionAdapter, so each row must be tied to an enclosing adapter instance.
        adapter.super(data, type);
        this.adapter = adapter;
    }

    private void onAdvancedSearchClick(View item) {
        adapter.searchView.showSmartFlowSearch();
    }

    @Override
    public View bindView(View view) {
        SearchListItem itemView = (SearchListItem) view;

        if (itemView == null)
            itemView = new SearchListItem(adapter.getContext(), null);

        itemView.titleView.setTextAppearance(adapter.getContext(), StyleIds.search_action_item_text);
        itemView.titleView.setText(adapter.getContext().getString(StringIds.advanced_search));
        itemView.setOnClickListener((View item) -> onAdvancedSearchClick(item));

        return itemView;
    }
}
