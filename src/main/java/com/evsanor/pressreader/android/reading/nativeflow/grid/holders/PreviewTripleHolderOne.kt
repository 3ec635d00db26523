/*
 * Shows three article preview cards in one cell inflated from LayoutIds.previewTripleOne.
 * CREATOR.create inflates the layout and wraps it, and bindModel then fills the first, second and
 * third slots from model.blocks[0], [1] and [2], in that order. The first card is bound with
 * ArticleCardBinder.bindArticleWithLimit and 11, and the other two with bindArticleDefault.
 */
package com.evsanor.pressreader.android.reading.nativeflow.grid.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.LayoutIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleGroupModel
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.ArticleCardBinder
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController

internal class PreviewTripleHolderOne(itemView: View) :
    FlowItemHolder<ArticleGroupModel>(itemView) {

    override fun bind() {}

    /**
     * model.blocks must hold at least three entries. Indexes 0 to 2 are read directly, so a
     * shorter group throws out of bounds.
     */
    override fun bindModel(
        service: Service,
        model: ArticleGroupModel,
        listener: FlowCallbacks,
        pdfDocumentController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {

        // The safe call skips a slot missing from the layout, and the block index inside the
        // lambda is then never evaluated. A short group therefore only throws for slots that
        // exist.
        itemView.findViewById<ViewGroup>(ViewIds.firstArticle)?.let {
            ArticleCardBinder
                .bindArticleWithLimit(
                    listener,
                    it,
                    model.blocks[0].article,
                    11,
                    model.blocks[0].config
                )
        }

        itemView.findViewById<ViewGroup>(ViewIds.secondArticle)?.let {
            ArticleCardBinder
                .bindArticleDefault(listener, it, model.blocks[1].article, model.blocks[1].config)
        }

        // For example, with two entries and a thirdArticle view present, blocks[2] is read here
        // and throws after the first two cards are already bound.
        itemView.findViewById<ViewGroup>(ViewIds.thirdArticle)?.let {
            ArticleCardBinder
                .bindArticleDefault(listener, it, model.blocks[2].article, model.blocks[2].config)
        }
    }

    companion object CREATOR {
        fun create(group: ViewGroup?): PreviewTripleHolderOne {
            // group must be non-null, or !! throws. Passing false for attachToRoot lets the parent
            // supply layout params without adding the view to it.
            val view = LayoutInflater.from(group!!.context).inflate(LayoutIds.previewTripleOne, group, false)
            return PreviewTripleHolderOne(view)
        }
    }
}
