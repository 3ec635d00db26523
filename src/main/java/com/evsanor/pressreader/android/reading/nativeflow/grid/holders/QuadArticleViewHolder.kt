/*
 * Shows four articles in one grid row built from quadArticleLayout. The companion create inflates
 * the layout and wraps it, then bindModel fills slots article1 to article4 from model.blocks
 * entries 0 to 3. Each slot goes through ArticleCardBinder.bindArticleDefault with that block's
 * article and config.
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

class QuadArticleViewHolder(itemView: View) : FlowItemHolder<ArticleGroupModel>(itemView) {

    /**
     * Binding is positional: slot article3, for example, takes blocks[2], so reordering blocks
     * reorders the cards. A slot whose view is absent from the layout is skipped and its block
     * left unread; otherwise blocks must reach index 3.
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
        fun create(container: ViewGroup?): QuadArticleViewHolder {
            // The !! requires a non-null container, and its context drives the inflater.
            val layoutInflater = LayoutInflater.from(container!!.context)
            // Inflating with attachToRoot false keeps the view detached for the caller to add.
            val view =  layoutInflater.inflate(ResIdsMain.quadArticleLayout, container, false)
            return QuadArticleViewHolder(view)
        }
    }
}
