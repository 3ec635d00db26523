/*
 * Binds a publication row in a SearchResultView. It sets the title, shows the issue date as a
 * subtitle when one exists, and a click hides the keyboard and asks the adapter to open the
 * publication.
 */
package com.evsanor.pressreader.android.search;

import android.view.View;

import com.evsanor.pressreader.android.core.catalog.Publication;

import java.text.SimpleDateFormat;

class SourceItem extends SearchSuggestionAdapter.SearchItem {
    final SearchSuggestionAdapter adapter;
    /**
     * The formatter is shared with the other rows built in the same addSources call, so their
     * dates use the same pattern and locale.
     */
    final SimpleDateFormat dateFormat;

    SourceItem(SearchSuggestionAdapter adapter, Object data, SearchSuggestionAdapter.ItemType type, SimpleDateFormat dateFormat) {
        adapter.super(data, type);
        this.dateFormat = dateFormat;
        this.adapter = adapter;
    }

    private void onSourceClick(Publication publication, View item) {
        adapter.searchView.hideKeyboard();
        adapter.openPublication(publication);
    }

    @Override
    public View bindView(View view) {
        SearchResultView itemView = (SearchResultView) view;

        if (itemView == null)
            itemView = new SearchResultView(adapter.getContext(), null);

        Publication p = ((Publication)data);
        itemView.titleView.setText(p.getTitle());
        itemView.setOnClickListener((View item) -> onSourceClick(p, item));
        if (p.issueDate != null) {
            itemView.subtitleView.setText(dateFormat.format(p.issueDate));
            itemView.subtitleView.setVisibility(View.VISIBLE);
        }
        else {
            // Hiding the subtitle when there is no issueDate also clears any visibility a recycled
            // view carries over from an earlier row.
            itemView.subtitleView.setVisibility(View.GONE);
        }

        return itemView;
    }
}
