/*
 * A home feed whose adapter is always a ForYouFlow. It wraps the host's callbacks so that opening
 * an issue shows a filtered list of all newspapers in that adapter for the current service. View
 * clicks are swallowed, and every other callback passes through unchanged. The cast in
 * onIssueOpened needs createAdapter to have built the adapter before any issue is opened.
 */
package com.evsanor.pressreader.android.view

import android.view.View
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.FeedEvents
import com.evsanor.pressreader.android.reading.nativeflow.feed.DataProvider
import com.evsanor.pressreader.android.reading.nativeflow.flows.FeedFlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.flows.HomeFeedView
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.PageFlowView
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController
import java.util.Date

/**
 * Home feed built from publications content.
 */
class PublicationsHomeFeedView @JvmOverloads constructor(
    smartFlowView: NativeSmartFlow?,
    listener: FlowCallbacks?,
    pdf: PdfDocumentController?,
    articlePreviewLayoutManager: PageSizer?
) : HomeFeedView(smartFlowView, listener, pdf, articlePreviewLayoutManager) {

    /**
     * The adapter is always a ForYouFlow, because this delegates to
     * createHomeFlowAdapter. The cast in onIssueOpened depends on that.
     */
    override fun createAdapter(
        provider: DataProvider,
        listener: FlowCallbacks,
        pdf: PdfDocumentController,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode,
        loadDataOnInit: Boolean?,
        doOnComplete: Runnable?
    ): PageFlowView =
        createHomeFlowAdapter(
            provider, listener, pdf, articlePreviewLayoutManager, mode, loadDataOnInit, doOnComplete)

    /**
     * Both null and false become false, so the ForYouFlow loads data on init only when true is
     * passed explicitly.
     */
    fun createHomeFlowAdapter(
        provider: DataProvider,
        listener: FlowCallbacks,
        pdf: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer?,
        mode: ArticleHtmlController.ViewMode?,
        loadDataOnInit: Boolean?,
        doOnComplete: Runnable?
    ): PageFlowView = ForYouFlow(
        provider, listener, pdf, articlePreviewLayoutManager, mode, loadDataOnInit == true, doOnComplete)

    /**
     * Kotlin class delegation forwards every FlowCallbacks method not overridden below to
     * originalListener. Only onIssueOpened and onViewClicked behave differently here.
     */
    override fun wrapHost(originalListener: FlowCallbacks): FeedFlowCallbacks =
        object : FeedFlowCallbacks, FlowCallbacks by originalListener {

            override fun onIssueOpened(
                type: FeedEvents.CollectionType,
                view: View,
                id: String?,
                articleId: String?,
                issueDate: Date?
            ) {
                // With no current service on the account, opening an issue does nothing at all.
                AppContainer.peekInstance().account.currentService?.let { service ->
                    val adapter = adapter as ForYouFlow
                    // None of the callback arguments (type, view, id, articleId, issueDate) are
                    // used. The filter depends only on the current service and the adapter's
                    // contents, not on the tapped item.
                    val filter = adapter.createFilter(service)
                    // Replaces cidList with one cid per newspaper in the adapter, in adapter
                    // order. For example, three newspapers give three cids, and map keeps any
                    // repeats.
                    filter.cidList = adapter.newspapers.map { it.cid }
                    // When the adapter holds no newspapers the list would be empty, so nothing is
                    // opened.
                    if (filter.cidList.isNotEmpty()) {
                        AppContainer.peekInstance().themeHolder.openFilteredList(
                            ScreenNavigator.findRouter(context),
                            filter)
                    }
                }
            }

            // Overriding this stops the delegated call, so the original listener never sees view
            // clicks from this feed.
            override fun onViewClicked(type: FeedEvents.CollectionType, view: View) {
                // Do nothing
            }
        }
}
