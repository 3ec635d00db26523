/*
 * Shows search results for a query as an article list in Search mode. showResults puts the query
 * into the search field, builds the adapter over a search feed, and sets the results title.
 */
package com.evsanor.pressreader.android.reading.nativeflow.flows;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.feed.SearchFeed;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.search.SearchQuery;
import pdf.odyssey.PdfDocumentController;

public class SearchResultsView extends FlowBlockListView {


    public SearchResultsView(NativeSmartFlow host,
                             FlowCallbacks flowListener,
                             PdfDocumentController pdfDocumentController,
                             PageSizer pageSizer) {
        super(host,
                ArticleHtmlController.ViewMode.Search,
                flowListener,
                pdfDocumentController,
                pageSizer);
    }

    /**
     * setQuery is called with false, so the query text is shown without being submitted again.
     * Each call replaces the adapter with one for the new query. The title gets no click listener.
     */
    public void showResults(Service service, SearchQuery searchQuery) {
        searchView.setQuery(searchQuery.getQuery(), false);
        adapter = new ArticleListAdapter(
                new SearchFeed(service, searchQuery),
                flowCallback,
                pdfController,
                pageSizer,
                mode,
                true,
                null
        );
        recyclerView.setAdapter(adapter);
        setTitleWithListener(getContext().getString(StringIds.searchResultsTitle), null);
        searchView.setIconifiedByDefault(false);
    }
}
