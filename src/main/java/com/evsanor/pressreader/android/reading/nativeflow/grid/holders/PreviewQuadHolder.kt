/*
 * Shows up to four article preview cards in one cell inflated from LayoutIds.previewQuad.
 * CREATOR.create inflates the layout and wraps it in a holder. bindModel then walks the four slot
 * ids in order, pairing slot i with model.blocks[i]. It binds each article that exists through
 * ArticleCardBinder.bindArticleWithLimit, always with the value 5.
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

internal class PreviewQuadHolder(itemView: View) :
    FlowItemHolder<ArticleGroupModel>(itemView) {

    override fun bind() {}

    override fun bindModel(
        service: Service,
        model: ArticleGroupModel,
        listener: FlowCallbacks,
        pdfDocumentController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        // Unlike the triple holders, this accepts short groups because the index is checked
        // against model.blocks.size first. For example, with 2 articles slots 0 and 1 are bound
        // and slots 2 and 3 are hidden.
        listOf(ViewIds.firstArticle, ViewIds.secondArticle, ViewIds.thirdArticle, ViewIds.fourthArticle)
            .forEachIndexed { index, id ->
                itemView.findViewById<ViewGroup>(id)?.let {
                    // Slots without a matching article stay in the layout but are hidden
                    val showView = model.blocks.size > index
                    // Only the article read sits under this check, so blocks is never indexed past
                    // its end. A slot id missing from the layout is skipped by the safe call but
                    // still uses up its index.
                    if (showView) {
                        ArticleCardBinder
                            .bindArticleWithLimit(
                                listener,
                                it,
                                model.blocks[index].article,
                                5,
                                model.blocks[index].config
                            )
                    }
                    // INVISIBLE keeps the empty slot's space in the layout. Because visibility is
                    // set on every bind, binding this holder again re-shows a slot that an
                    // earlier, shorter group had hidden.
                    it.visibility = if (showView) View.VISIBLE else View.INVISIBLE
                }
            }
    }

    companion object CREATOR {
        fun create(group: ViewGroup?): PreviewQuadHolder {
            // group must be non-null, or !! throws. Passing false for attachToRoot lets the parent
            // supply layout params without adding the view, so adding it is left to the caller.
            val view = LayoutInflater.from(group!!.context).inflate(LayoutIds.previewQuad, group, false)
            return PreviewQuadHolder(view)
        }
    }
}
