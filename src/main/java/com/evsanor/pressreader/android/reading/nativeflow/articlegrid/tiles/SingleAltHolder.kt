/*
 * Shows a single article card in the layoutSingleAlt tile. create inflates that layout without
 * attaching it to its parent. bindModel passes the first ArticleBlock's article and config, with
 * the listener, to ArticleCardBinder.bindArticleDefault.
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
 * Same binding as SingleLeadHolder, but inflates layoutSingleAlt; only model.blocks[0] is used.
 */
class SingleAltHolder(itemView: View) : FlowItemHolder<ArticleGroupModel>(itemView) {
    /**
     * Does nothing; all view work for this holder happens in bindModel.
     */
    override fun bind() {}
    /**
     * Requires a non-empty model.blocks whose first entry is an ArticleBlock; otherwise the indexing
     * or the cast throws.
     */
    override fun bindModel(service: Service, model: ArticleGroupModel, listener: FlowCallbacks, pdfController: PdfDocumentController?, articlePreviewLayoutManager: PageSizer, mode: ViewMode) {
        // If articleContainer1 is not in the layout, findViewById returns null and the apply block
        // is skipped. model.blocks is then never read, so even an empty list does not throw.
        itemView.findViewById<ViewGroup>(ViewIds.articleContainer1)?.apply {
            ArticleCardBinder.bindArticleDefault(listener, this,
                    (model.blocks[0] as ArticleBlock).article,(model.blocks[0] as ArticleBlock).config)
        }
    }

    companion object FACTORY {
        /**
         * parent!! throws NullPointerException when parent is null. Inflating with attachToRoot
         * false leaves adding the view to the caller.
         */
        fun create(parent: ViewGroup?): SingleAltHolder {
            return SingleAltHolder(LayoutInflater.from(parent!!.context)
                    .inflate(ResIdsMain.layoutSingleAlt, parent, false))
        }

    }
}
