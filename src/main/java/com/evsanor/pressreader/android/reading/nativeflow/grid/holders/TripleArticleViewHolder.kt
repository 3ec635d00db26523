/*
 * Shows three articles in one grid row built from tripleArticleLayout. The companion create
 * inflates the layout into a holder, and bindModel fills slots article1 to article3 from
 * model.blocks entries 0 to 2. Only the first slot uses ArticleCardBinder.bindArticleWithLimit,
 * with a limit of 8; the other two use bindArticleDefault.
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

class TripleArticleViewHolder(itemView: View) : FlowItemHolder<ArticleGroupModel>(itemView) {

    /**
     * Position decides the card treatment: whichever article sits in blocks[0] gets the limited
     * binding, so reordering the group changes which card is limited. A slot missing from the
     * layout is skipped without reading its block.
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
            ArticleCardBinder.bindArticleWithLimit(listener, v, model.blocks[0].article,8, model.blocks[0].config)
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
        fun create(container: ViewGroup?): TripleArticleViewHolder {
            // A null container throws at the !!.
            val layoutInflater = LayoutInflater.from(container!!.context)
            // attachToRoot is false, which leaves adding the view to the caller.
            val view =  layoutInflater.inflate(ResIdsMain.tripleArticleLayout, container, false)
            return TripleArticleViewHolder(view)
        }
    }
}
