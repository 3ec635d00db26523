/*
 * Saves each submitted query to search history through the app container's search provider, then
 * passes it to the registered listener, if there is one.
 */
package com.evsanor.pressreader.android.search;

import com.evsanor.pressreader.android.di.AppContainer;

public class SearchController {
    private SearchListener listener;

    public interface SearchListener {
        boolean onQuery(SearchQuery q);
    }

    public void submitQuery(SearchQuery q) {
        // History is saved before the listener check, so a query is recorded even when no listener
        // is set.
        AppContainer.peekInstance().getSearchProvider().saveHistory(q.getQuery());

        if (listener != null)
            listener.onQuery(q);
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    public static class SearchCounts {
        public int totalCount;
        public int issueCount;
        public int cidCount;
    }
}
