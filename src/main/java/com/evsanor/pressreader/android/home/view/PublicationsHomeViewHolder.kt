/*
 * Binds a HomeFlowModel's publication list into a PublicationsHomeView and keeps the list's scroll
 * position across rebinds of the same data. bindModel copies the single-title flag and filter onto
 * the view. It then compares the data's hash with the hash from the last bind and passes the saved
 * recycler state only when they match. saveRecyclerState must be called before a rebind for there
 * to be any state to restore.
 */
package com.evsanor.pressreader.android.home.view

import android.os.Parcelable
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.publications.model.toHubItemViewPublications
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.HomeFlowModel
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController

class PublicationsHomeViewHolder(itemView: PublicationsHomeView) :
    FlowItemHolder<HomeFlowModel>(itemView) {

    /**
     * Set only by saveRecyclerState, and cleared when data with a different hash is bound.
     */
    private var savedRecyclerState: Parcelable? = null
    private var lastModelHash = 0

    override fun bindModel(
        service: Service,
        model: HomeFlowModel,
        listener: FlowCallbacks,
        pdfDocumentController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        val data = model.data

        publicationsView.isSingleTitle = data.isSingleTitle
        publicationsView.idObject = data.filter

        // Data with an equal hash is treated as the same data, so its saved scroll position is
        // reused.
        val newHash = data.hashCode()

        // Restore the saved scroll state only when the same data is bound again
        val recyclerState = if (lastModelHash == newHash) {
            savedRecyclerState
        } else {
            savedRecyclerState = null
            null
        }

        publicationsView.bindWithMode(
            data.displayedNewspapers.toHubItemViewPublications(),
            data.thumbnailUrl.orEmpty(),
            recyclerState,
            NewspaperFilter.Mode.All
        )

        // Stored after binding so the next bindModel call compares against this data.
        lastModelHash = newHash
    }

    override fun bind() {
        // Do nothing
    }

    val publicationsView: PublicationsHomeView
        get() = itemView as PublicationsHomeView

    fun saveRecyclerState() {
        savedRecyclerState = publicationsView.getRecyclerState()
    }
}
