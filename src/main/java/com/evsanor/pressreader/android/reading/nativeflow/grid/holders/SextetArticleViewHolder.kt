/*
 * Shows six articles in one grid row built from sextetArticleLayout. The companion create inflates
 * the layout into a holder, then bindModel fills slots article1 to article6 from model.blocks
 * entries 0 to 5. The first two slots go through ArticleCardBinder.bindArticleWithLimit with a
 * limit of 9, while slots three to six use bindArticleDefault; each call takes the block's article
 * and config.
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

class SextetArticleViewHolder(itemView: View) : FlowItemHolder<ArticleGroupModel>(itemView) {

    /**
     * Slot N reads blocks[N-1], so six blocks are needed when all six slots are in the layout. A
     * slot view that findViewById cannot find is skipped, and its block is never indexed. The
     * limit is passed per call, so changing it for the first two slots affects only those cards.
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
            ArticleCardBinder.bindArticleWithLimit(listener, v, model.blocks[0].article,9, model.blocks[0].config)
        }

        (itemView.findViewById<ViewGroup>(ViewIds.article2))?.let { v ->
            ArticleCardBinder.bindArticleWithLimit(listener, v, model.blocks[1].article, 9, model.blocks[1].config)
        }

        (itemView.findViewById<ViewGroup>(ViewIds.article3))?.let { v ->
            ArticleCardBinder.bindArticleDefault(listener, v, model.blocks[2].article, model.blocks[2].config)
        }

        (itemView.findViewById<ViewGroup>(ViewIds.article4))?.let { v ->
            ArticleCardBinder.bindArticleDefault(listener, v, model.blocks[3].article, model.blocks[3].config)
        }

        (itemView.findViewById<ViewGroup>(ViewIds.article5))?.let { v ->
            ArticleCardBinder.bindArticleDefault(listener, v, model.blocks[4].article, model.blocks[4].config)
        }

        (itemView.findViewById<ViewGroup>(ViewIds.article6))?.let { v ->
            ArticleCardBinder.bindArticleDefault(listener, v, model.blocks[5].article, model.blocks[5].config)
        }
    }

    override fun bind() { }

    companion object FACTORY {
        fun create(container: ViewGroup?): SextetArticleViewHolder {
            // A null container throws at the !!.
            val layoutInflater = LayoutInflater.from(container!!.context)
            // attachToRoot is false, so the caller adds the view to the parent.
            val view =  layoutInflater.inflate(ResIdsMain.sextetArticleLayout, container, false)
            return SextetArticleViewHolder(view)
        }
    }
}
