/*
 * Shows three article preview cards in one cell inflated from LayoutIds.previewTripleFour.
 * CREATOR.create inflates the layout and wraps it, and bindModel then fills the first, second and
 * third slots from model.blocks[0], [1] and [2], in that order. Only the first card goes through
 * ArticleCardBinder.bindArticleWithLimit, here with 10; the second and third cards use
 * bindArticleDefault. No other triple holder here passes 10.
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

internal class PreviewTripleHolderFour(itemView: View) :
    FlowItemHolder<ArticleGroupModel>(itemView) {

    override fun bind() {}

    /**
     * model.blocks must hold at least three entries. Indexes 0 to 2 are read without a size
     * check, so a shorter group throws out of bounds.
     */
    override fun bindModel(
        service: Service,
        model: ArticleGroupModel,
        listener: FlowCallbacks,
        pdfDocumentController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        val articleViewHolder1 =
            itemView.findViewById<ViewGroup>(ViewIds.firstArticle)
        // A slot absent from the inflated layout is skipped silently, and its block is then never
        // read. So the out-of-bounds failure can only come from slots the layout actually
        // contains.
        if (articleViewHolder1 != null) {
            ArticleCardBinder.bindArticleWithLimit(
                listener, articleViewHolder1,
                model.blocks[0].article, 10, model.blocks[0].config
            )
        }
        val articleViewHolder2 = itemView.findViewById<ViewGroup>(ViewIds.secondArticle)
        if (articleViewHolder2 != null) {
            ArticleCardBinder.bindArticleDefault(
                listener, articleViewHolder2,
                model.blocks[1].article, model.blocks[1].config
            )
        }
        // With a two-entry group this lookup decides the outcome. A found thirdArticle view reads
        // blocks[2] and throws, while a missing one leaves the bind complete after two cards.
        val articleViewHolder3 = itemView.findViewById<ViewGroup>(ViewIds.thirdArticle)
        if (articleViewHolder3 != null) {
            ArticleCardBinder.bindArticleDefault(
                listener, articleViewHolder3,
                model.blocks[2].article, model.blocks[2].config
            )
        }
    }

    companion object CREATOR {
        fun create(group: ViewGroup?): PreviewTripleHolderFour {
            // group must be non-null, or !! throws. Passing false for attachToRoot lets the parent
            // supply layout params while leaving the add to the caller.
            val view = LayoutInflater.from(group!!.context).inflate(LayoutIds.previewTripleFour, group, false)
            return PreviewTripleHolderFour(view)
        }
    }
}
