/*
 * Shows three articles in one grid row built from trioArticleLayout. The companion create inflates
 * the layout into a holder, and bindModel fills slots article1 to article3 from model.blocks
 * entries 0 to 2. Each slot uses ArticleCardBinder.bindArticleDefault with the block's article and
 * config. Unlike the two Triple holders, no slot here passes a limit.
 */
package com.evsanor.pressreader.android.reading.nativeflow.grid.holders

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

class TrioArticleViewHolder(itemView: View) : FlowItemHolder<ArticleGroupModel>(itemView) {

    /**
     * Blocks beyond index 2 are ignored. Fewer than three blocks work only when the matching slot
     * views are missing, since the safe call skips the indexing for an absent slot.
     */
    override fun bindModel(
        service: Service,
        model: ArticleGroupModel,
        listener: FlowCallbacks,
        document: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        (itemView.findViewById<ViewGroup>(ViewIds.article1))?.let { v ->
            ArticleCardBinder.bindArticleDefault(listener, v, model.blocks[0].article, model.blocks[0].config)
        }

        (itemView.findViewById<ViewGroup>(ViewIds.article2))?.let { v ->
            ArticleCardBinder.bindArticleDefault(listener, v, model.blocks[1].article, model.blocks[1].config)
        }

        (itemView.findViewById<ViewGroup>(ViewIds.article3))?.let { v ->
            ArticleCardBinder.bindArticleDefault(listener, v, model.blocks[2].article, model.blocks[2].config)
        }
    }

    override fun bind() { }

    companion object FACTORY {
        fun create(container: ViewGroup?): TrioArticleViewHolder {
            // container must be non-null; the !! throws otherwise.
            val layoutInflater = LayoutInflater.from(container!!.context)
            // The view is inflated detached, and adding it is left to the caller.
            val view =  layoutInflater.inflate(ResIdsMain.trioArticleLayout, container, false)
            return TrioArticleViewHolder(view)
        }
    }
}
