/*
 * Builds and fills a grid tile that shows two article cards from one ArticleGroupModel. The
 * companion create inflates the compact double layout against the parent. bindModel then finds the
 * two article slots in that view and passes each slot, with its block's article and config, to
 * ArticleCardBinder's default binding. Block 0 fills the first slot and block 1 fills the second.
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

class DoubleArticleCompactHolder(itemView: View):
    FlowItemHolder<ArticleGroupModel>(itemView) {

    companion object FACTORY {

        /**
         * Throws NullPointerException on a null parent. With attachToRoot false, the inflated view
         * takes layout params from parent but is not added to it.
         */
        fun create(parent: ViewGroup?): DoubleArticleCompactHolder {
            val layoutId = ResIdsMain.doubleArticleCompactTile
            val itemView = LayoutInflater.from(parent!!.context)
                .inflate(layoutId, parent, false)
            return DoubleArticleCompactHolder(itemView)

        }
    }

    /**
     * Left empty; this holder fills its views in bindModel.
     */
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
        // If the layout has no such slot, ?. skips it. When the slot exists, blocks[0] must exist
        // and be an ArticleBlock, or the index or the cast throws.
        itemView.findViewById<ViewGroup>(ViewIds.firstArticle)?.also { group ->
            ArticleCardBinder.bindArticleDefault(
                listener,
                group,
                (model.blocks[0] as ArticleBlock).article,
                (model.blocks[0] as ArticleBlock).config
            )
        }

        // Same rule for the second slot: blocks needs a second entry, and it must be an
        // ArticleBlock.
        itemView.findViewById<ViewGroup>(ViewIds.secondArticle)?.also { group ->
            ArticleCardBinder.bindArticleDefault(
                listener,
                group,
                (model.blocks[1] as ArticleBlock).article,
                (model.blocks[1] as ArticleBlock).config
            )
        }
    }

}
