/*
 * Binds a three-article section from an ArticleGroupModel in which every slot uses
 * bindArticleWithLimit. create inflates triple_spaced_section, and bindModel passes a limit value
 * of 10 for blocks[0] in first_article and 4 for blocks[1] and blocks[2] in the second and third
 * slots. No slot uses the default card binding.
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

class TripleSpacedSectionViewHolder(itemView: View) :
    FlowItemHolder<ArticleGroupModel>(itemView) {
    /**
     * Slot and block indices always match, so the larger limit value always goes with whichever
     * article is first in the model. A slot missing from the layout is skipped without reading its
     * block.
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
                model.blocks[0].article, 10, model.blocks[0].config
            )
        }
        itemView.findViewById<ViewGroup>(ViewIds.second_article)?.let {
            ArticleCardBinder.bindArticleWithLimit(
                listener,
                it,
                model.blocks[1].article, 4, model.blocks[1].config
            )
        }
        itemView.findViewById<ViewGroup>(ViewIds.third_article)?.let {
            ArticleCardBinder.bindArticleWithLimit(
                listener,
                it,
                model.blocks[2].article, 4, model.blocks[2].config
            )
        }
    }

    override fun bind() {
    }

    companion object FACTORY {
        /**
         * parent!! throws on a null parent; the view is inflated with parent's layout params and
         * not attached.
         */
        fun create(parent: ViewGroup?): TripleSpacedSectionViewHolder {
            return TripleSpacedSectionViewHolder(
                LayoutInflater.from(parent!!.context)
                    .inflate(ResIdsMain.triple_spaced_section, parent, false)
            )
        }
    }
}
