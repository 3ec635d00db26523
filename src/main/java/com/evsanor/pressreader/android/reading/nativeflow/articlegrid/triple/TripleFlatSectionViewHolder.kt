/*
 * Binds a three-article section from an ArticleGroupModel with the default card binding in every
 * slot. create inflates triple_flat_section, and bindModel pairs first_article, second_article and
 * third_article with blocks[0], blocks[1] and blocks[2]. No slot uses bindArticleWithLimit, which
 * sets this holder apart from TripleMixedSectionViewHolder and TripleSpacedSectionViewHolder. Its
 * bindModel body matches TripleSectionViewHolder's, so only the inflated layout differs.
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

class TripleFlatSectionViewHolder(itemView: View) :
    FlowItemHolder<ArticleGroupModel>(itemView) {

    /**
     * Slots are bound in order from first to third, each independently. A missing slot view is
     * skipped and its block is never read, but a present third slot needs a third block in the
     * model.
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
         * parent!! throws on null, and attachToRoot false keeps the new view out of parent.
         */
        fun create(parent: ViewGroup?): TripleFlatSectionViewHolder {
            return TripleFlatSectionViewHolder(
                LayoutInflater.from(parent!!.context)
                    .inflate(ResIdsMain.triple_flat_section, parent, false)
            )
        }
    }
}
