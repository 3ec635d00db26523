/*
 * Shows four articles in one grid row built from quadAltArticleLayout. The companion create
 * inflates that layout into a new holder, and bindModel then fills slots article1 to article4 from
 * model.blocks entries 0 to 3 through ArticleCardBinder.bindArticleDefault. The binding matches
 * QuadArticleViewHolder; only the layout differs.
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

class QuadAltArticleViewHolder(itemView: View) : FlowItemHolder<ArticleGroupModel>(itemView) {

    /**
     * Slot N reads block N-1, so a layout that has all four slots needs at least four blocks. A
     * slot missing from the layout is skipped by the safe call, and its block is then not read.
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

        (itemView.findViewById<ViewGroup>(ViewIds.article4))?.let { v ->
            ArticleCardBinder.bindArticleDefault(listener, v, model.blocks[3].article, model.blocks[3].config)
        }
    }

    override fun bind() { }

    companion object FACTORY {
        fun create(container: ViewGroup?): QuadAltArticleViewHolder {
            // container must not be null despite its type; the !! throws otherwise.
            val layoutInflater = LayoutInflater.from(container!!.context)
            // attachToRoot is false so the parent's layout params apply, while adding the view to
            // the parent is left to the caller.
            val view =  layoutInflater.inflate(ResIdsMain.quadAltArticleLayout, container, false)
            return QuadAltArticleViewHolder(view)
        }
    }
}
