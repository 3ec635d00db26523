/*
 * Builds the clear search history action row. A click clears local history through the search
 * provider, removes server history, and then refreshes the open suggestion popup through
 * ClearSearchAction.
 */
package com.evsanor.pressreader.android.search;

import android.view.View;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.core.net.SearchApi;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.android.schedulers.AndroidSchedulers;

class ClearSearchItem extends SearchSuggestionAdapter.SearchItem {
    final SearchSuggestionAdapter adapter;

    ClearSearchItem(SearchSuggestionAdapter adapter, Object data, SearchSuggestionAdapter.ItemType type) {
        adapter.super(data, type);
        this.adapter = adapter;
    }

    private void onClearSearchClick(View item) {
        // Clearing the shared disposables first disposes any pending adapter work, such as a
        // publication lookup from openPublication, before the two clear operations are added.
        adapter.disposables.clear();
        adapter.disposables.add(AppContainer.peekInstance().getSearchProvider().clearHistoryAsync().subscribe());
        // onErrorComplete turns a failed server removal into completion, so ClearSearchAction
        // still runs on the main thread whether or not the request succeeded.
        adapter.disposables.add(
            SearchApi.removeHistory(adapter.getPageSize())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorComplete()
                .subscribe(new ClearSearchAction(this)));
    }

    @Override
    public View bindView(View view) {
        SearchListItem itemView = (SearchListItem) view;

        if (itemView == null)
            itemView = new SearchListItem(adapter.getContext(), null);

        itemView.titleView.setTextAppearance(adapter.getContext(), StyleIds.search_action_item_text);
        itemView.titleView.setText(adapter.getContext().getString(StringIds.clear_search_history));
        itemView.setOnClickListener((View item) -> onClearSearchClick(item));

        return itemView;
    }
}
