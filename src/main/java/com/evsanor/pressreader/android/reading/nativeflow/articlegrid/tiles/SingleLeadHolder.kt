/*
 * Shows one article card in the layoutSingleLead tile. create builds the view, and bindModel fills
 * it from the first entry of model.blocks through ArticleCardBinder.bindArticleDefault.
 * SingleAltHolder does the same with a different layout.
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
 * Binds one card from model.blocks[0] into articleContainer1; later entries are ignored.
 */
class SingleLeadHolder(itemView: View) : FlowItemHolder<ArticleGroupModel>(itemView) {
    /**
     * Empty; the card is bound only in bindModel.
     */
    override fun bind() {}
    /**
     * An empty model.blocks throws IndexOutOfBoundsException, and a first entry that is not an
     * ArticleBlock throws ClassCastException.
     */
    override fun bindModel(service: Service, model: ArticleGroupModel, listener: FlowCallbacks, pdfController: PdfDocumentController?, articlePreviewLayoutManager: PageSizer, mode: ViewMode) {
        val container = itemView.findViewById<ViewGroup>(ViewIds.articleContainer1)
        // run is entered only when findViewById found the container. Inside it the captured
        // container is passed, which is the same view as the receiver. If there is no container,
        // model.blocks is not read, so the exceptions described above cannot occur.
        container?.run {
            ArticleCardBinder.bindArticleDefault(listener, container,
                    (model.blocks[0] as ArticleBlock).article, (model.blocks[0] as ArticleBlock).config)
        }
    }

    companion object FACTORY {
        /**
         * Throws NullPointerException for a null parent. The view is inflated with parent's layout
         * params but is not attached.
         */
        fun create(parent: ViewGroup?): SingleLeadHolder {
            return SingleLeadHolder(LayoutInflater.from(parent!!.context)
                    .inflate(ResIdsMain.layoutSingleLead, parent, false))
        }
    }
}
