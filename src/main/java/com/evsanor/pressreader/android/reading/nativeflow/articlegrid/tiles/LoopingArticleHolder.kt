/*
 * Shows up to two article cards from an ArticleGroupModel in the double tile layout and hides
 * slots that have no article. bindModel walks the firstArticle and secondArticle slots in order
 * and pairs slot i with block i. It binds a card only when that block exists, using a limit of 5,
 * and then sets the slot's visibility. Models with zero, one or two blocks are all handled without
 * index errors.
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlegrid.tiles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.ArticleCardBinder
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleGroupModel
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController

class LoopingArticleHolder(itemView: View): FlowItemHolder<ArticleGroupModel>(itemView) {

    companion object FACTORY {
        fun create(parent: ViewGroup?): LoopingArticleHolder {
            // Reuses the same double tile layout as DoubleArticleHolder, so the same slot ids are
            // found. parent!! throws on a null parent.
            val view = LayoutInflater.from(parent!!.context).inflate(ResIdsMain.doubleArticleTile, parent, false)
            return LoopingArticleHolder(view)
        }
    }

    override fun bind() {
    }

    override fun bindModel(
        service: Service,
        model: ArticleGroupModel,
        listener: FlowCallbacks,
        documentController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        // Slot order here matches block order: index 0 is the first article, index 1 the second.
        val ids = listOf(ViewIds.firstArticle, ViewIds.secondArticle)

        for (i in ids.indices) {
            itemView.findViewById<ViewGroup>(ids[i])?.also { group ->
                val shouldBind = model.blocks.size > i
                // For example, with one block, i=0 gives 1 > 0 and binds and shows the first slot,
                // while i=1 gives 1 > 1, which is false, so the second slot is hidden. If this
                // holder is bound again later with two blocks, the VISIBLE branch undoes that
                // earlier hiding.
                if (shouldBind) {
                    // The block still has to be an ArticleBlock, or the cast throws. The limit is
                    // fixed at 5 for both slots.
                    ArticleCardBinder.bindArticleWithLimit(
                        listener,
                        group,
                        (model.blocks[i] as ArticleBlock).article,
                        5,
                        (model.blocks[i] as ArticleBlock).config
                    )
                }
                // Slots without an article keep their space but are hidden
                group.visibility = if (shouldBind) View.VISIBLE else View.INVISIBLE
            }
        }
    }

}
