/*
 * Shows three article cards in the layoutTripleLead tile. The lead card in articleContainer1 is
 * bound with a limit and the other two with the default binding. create inflates the layout
 * without attaching it to its parent. bindModel reads model.blocks[0] to [2], casts each to
 * ArticleBlock, and hands the article, config and listener to ArticleCardBinder.
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlegrid.tiles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleGroupModel
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.ArticleCardBinder
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController.ViewMode
import pdf.odyssey.PdfDocumentController

/**
 * Three cards from model.blocks[0] to [2]; the lead card in articleContainer1 goes through
 * bindArticleWithLimit with 10.
 */
class TripleLeadHolder(itemView: View) : FlowItemHolder<ArticleGroupModel>(itemView) {
    /**
     * Empty; binding happens in bindModel.
     */
    override fun bind() {}

    /**
     * Cards are filled from container 1 to 3. With two blocks, the lead card and the second card
     * are bound before blocks[2] throws IndexOutOfBoundsException.
     */
    override fun bindModel(service: Service, model: ArticleGroupModel, listener: FlowCallbacks, pdfController: PdfDocumentController?, articlePreviewLayoutManager: PageSizer, mode: ViewMode) {
        itemView.findViewById<ViewGroup>(ViewIds.articleContainer1)?.apply {
            ArticleCardBinder.bindArticleWithLimit(listener, this, (model.blocks[0] as ArticleBlock).article, 10, (model.blocks[0] as ArticleBlock).config)
        }
        // Each remaining container is bound only if findViewById finds it, so a missing container
        // leaves its block unread.
        itemView.findViewById<ViewGroup>(ViewIds.articleContainer2)?.apply {
            ArticleCardBinder.bindArticleDefault(listener, this, (model.blocks[1] as ArticleBlock).article, (model.blocks[1] as ArticleBlock).config)
        }
        itemView.findViewById<ViewGroup>(ViewIds.articleContainer3)?.apply {
            ArticleCardBinder.bindArticleDefault(listener, this, (model.blocks[2] as ArticleBlock).article, (model.blocks[2] as ArticleBlock).config)
        }
    }

    companion object FACTORY {
        fun create(parent: ViewGroup?): TripleLeadHolder {
            // parent!! throws NullPointerException for a null parent. The view is inflated without
            // being attached.
            return TripleLeadHolder(LayoutInflater.from(parent!!.context)
                    .inflate(ResIdsMain.layoutTripleLead, parent, false))
        }

    }
}
