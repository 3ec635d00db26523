/*
 * Binds a three-article section from an ArticleGroupModel. create inflates triple_mixed_section,
 * and bindModel gives blocks[0] and blocks[1] the default card binding in the first two slots,
 * then passes blocks[2] to bindArticleWithLimit with a limit value of 13 in the third. Apart from
 * that last slot and the layout, bindModel matches TripleSectionViewHolder.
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

class TripleMixedSectionViewHolder(itemView: View) :
    FlowItemHolder<ArticleGroupModel>(itemView) {
    override fun bindModel(
        service: Service,
        model: ArticleGroupModel,
        listener: FlowCallbacks,
        pdfController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        // Each lookup is null-safe, so the layout decides which slots get bound. Blocks are read
        // by position only for slots that exist, so a group with two blocks works only if the
        // layout has no third_article view.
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
            ArticleCardBinder.bindArticleWithLimit(
                listener,
                it,
                model.blocks[2].article, 13, model.blocks[2].config
            )
        }
    }

    override fun bind() {
    }

    companion object FACTORY {
        /**
         * parent!! throws when parent is null; the inflated view gets parent's layout params but
         * is not attached to it.
         */
        fun create(parent: ViewGroup?): TripleMixedSectionViewHolder {
            return TripleMixedSectionViewHolder(
                LayoutInflater.from(parent!!.context)
                    .inflate(ResIdsMain.triple_mixed_section, parent, false)
            )
        }
    }
}
