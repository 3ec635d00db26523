/*
 * Binds a three-article section from an ArticleGroupModel using the default card binding for all
 * three slots. create inflates triple_section, then bindModel fills first_article, second_article
 * and third_article from blocks[0], blocks[1] and blocks[2]. Its bindModel body matches
 * TripleFlatSectionViewHolder's, so the two differ only in the layout they inflate.
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleGroupModel
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.ArticleCardBinder
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController

class TripleSectionViewHolder(itemView: View) :
    FlowItemHolder<ArticleGroupModel>(itemView) {

    /**
     * For example, a model with blocks A, B and C in that order shows A in first_article, B in
     * second_article and C in third_article, so reordering the blocks reorders the cards. The call
     * keeps no state, and rebinding with a new model binds all three slots again.
     */
    override fun bindModel(
        service: Service,
        model: ArticleGroupModel,
        listener: FlowCallbacks,
        pdfController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        itemView.findViewById<ViewGroup>(ViewIds.first_article)?.let {
            ArticleCardBinder.bindArticleDefault(
                listener,
                it,
                model.blocks[0].article,
                model.blocks[0].config
            )
        }
        itemView.findViewById<ViewGroup>(ViewIds.second_article)?.let {
            ArticleCardBinder.bindArticleDefault(
                listener,
                it,
                model.blocks[1].article,
                model.blocks[1].config
            )
        }
        itemView.findViewById<ViewGroup>(ViewIds.third_article)?.let {
            ArticleCardBinder.bindArticleDefault(
                listener,
                it,
                model.blocks[2].article,
                model.blocks[2].config
            )
        }
    }

    override fun bind() {
    }

    companion object FACTORY {
        /**
         * parent!! throws if parent is null; inflating with attachToRoot false leaves adding the
         * view to the caller.
         */
        fun create(parent: ViewGroup?): TripleSectionViewHolder {
            return TripleSectionViewHolder(
                LayoutInflater.from(parent!!.context)
                    .inflate(ResIdsMain.triple_section, parent, false)
            )
        }
    }
}
