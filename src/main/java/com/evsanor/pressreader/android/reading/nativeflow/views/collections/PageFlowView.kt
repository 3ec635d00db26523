/*
 * PageFlowView is an open ArticleListAdapter subclass that passes all seven constructor arguments
 * to the parent in the same order. It keeps the parent's list preparation and adds one public
 * method that reads the first entry of items when the list is not empty.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.collections

import com.evsanor.pressreader.android.reading.nativeflow.blocks.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.feed.DataProvider
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController

open class PageFlowView(
    provider: DataProvider,
    listener: FlowCallbacks,
    pdfDocumentController: PdfDocumentController?,
    sizer: PageSizer?,
    mode: ArticleHtmlController.ViewMode?,
    isScrollToTopEnabled: Boolean,
    loadMoreCallback: Runnable?
) : ArticleListAdapter(
    provider,
    listener,
    pdfDocumentController,
    sizer,
    mode,
    isScrollToTopEnabled,
    loadMoreCallback
) {
    /**
     * Adds no work of its own, so list preparation behaves exactly as in ArticleListAdapter.
     */
    override fun onPrepare(list: MutableList<ListItem>) {
        super.onPrepare(list)
    }

    fun focusFirstPage() {
        if (items.size>0) {
            items[0]
        }
    }
}
