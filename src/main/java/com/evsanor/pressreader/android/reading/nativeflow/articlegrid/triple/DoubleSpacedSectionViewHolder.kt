/*
 * Binds a two-article section from an ArticleGroupModel in which both cards use
 * bindArticleWithLimit with the same limit value of 9. create inflates double_spaced_section, and
 * bindModel fills first_article from blocks[0] and second_article from blocks[1]. Unlike the mixed
 * variants, neither slot uses the default card binding.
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

class DoubleSpacedSectionViewHolder(itemView: View) :
    FlowItemHolder<ArticleGroupModel>(itemView) {
    /**
     * The model must carry at least two blocks whenever both slots exist in the layout. For
     * example, a group with one block binds first_article and then fails when second_article is
     * found and blocks[1] is read.
     */
    override fun bindModel(
        service: Service,
        model: ArticleGroupModel, listener: FlowCallbacks,
        pdfController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        itemView.findViewById<ViewGroup>(ViewIds.first_article)?.let {
            ArticleCardBinder.bindArticleWithLimit(
                listener,
                it,
                model.blocks[0].article, 9, model.blocks[0].config
            )
        }
        itemView.findViewById<ViewGroup>(ViewIds.second_article)?.let {
            ArticleCardBinder.bindArticleWithLimit(
                listener,
                it,
                model.blocks[1].article, 9, model.blocks[1].config
            )
        }
    }

    override fun bind() {
    }

    companion object FACTORY {
        /**
         * parent must be non-null because of parent!!; the view is inflated against it but not
         * attached.
         */
        fun create(parent: ViewGroup?): DoubleSpacedSectionViewHolder {
            return DoubleSpacedSectionViewHolder(
                LayoutInflater.from(parent!!.context)
                    .inflate(ResIdsMain.double_spaced_section, parent, false)
            )
        }
    }
}
