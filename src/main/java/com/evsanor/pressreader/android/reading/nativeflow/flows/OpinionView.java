/*
 * Shows a feed built from one opinion for a given service as an article list in Opinion mode.
 * showOpinion builds the list when called, with full-width content under a toolbar that uses the
 * flow background.
 */
package com.evsanor.pressreader.android.reading.nativeflow.flows;

import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.feed.OpinionFeed;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import pdf.odyssey.PdfDocumentController;

public class OpinionView extends FlowBlockListView {

    /**
     * The Opinion view mode is fixed here and passed to every adapter that showOpinion builds.
     */
    public OpinionView(NativeSmartFlow host,
                         FlowCallbacks flowListener,
                         PdfDocumentController pdfDocumentController,
                         PageSizer pageSizer) {
        super(host,
                ArticleHtmlController.ViewMode.Opinion,
                flowListener,
                pdfDocumentController,
                pageSizer);
    }

    public void showOpinion(Service service, Opinion opinion) {
        // Gives the toolbar the flow background and removes the list padding before attaching the
        // adapter. The adapter loads its first page at once, with no load callback.
        toolbar.setBackgroundResource(ColorIds.flowBackground);
        recyclerView.setPadding(0, 0, 0, 0);
        // A new feed and adapter are made on each call, so calling again replaces the list shown
        // before.
        OpinionFeed provider = new OpinionFeed(opinion, service);
        adapter = new ArticleListAdapter(
                provider,
                flowCallback,
                pdfController,
                pageSizer,
                mode,
                true,
                null
        );
        recyclerView.setAdapter(adapter);
    }
}
