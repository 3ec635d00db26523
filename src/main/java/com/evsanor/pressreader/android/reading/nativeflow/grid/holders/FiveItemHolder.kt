/*
 * Inflates a five-slot grid and binds an article card into each slot from an ArticleGroupModel.
 * Slots item1 to item3 go through ArticleCardBinder.bindArticleWithLimit with GUIDE_MAX_LENGTH,
 * which is 10 from FlowItemHolder. Slots item4 and item5 use bindArticleDefault. Slot itemN always
 * reads block N-1.
 */
package com.evsanor.pressreader.android.reading.nativeflow.grid.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleGroupModel
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.ArticleCardBinder
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController

class FiveItemHolder(itemView: View) :
    FlowItemHolder<ArticleGroupModel>(itemView) {

    companion object FACTORY {
        /**
         * Throws a NullPointerException on a null parent; the root is inflated without being
         * attached to it.
         */
        fun create(parent: ViewGroup?): FiveItemHolder {
            val root =
                LayoutInflater.from(parent!!.context).inflate(
                    ResIdsMain.fiveItemGrid, parent,
                    false
                )

            return FiveItemHolder(root)
        }
    }

    /**
     * Empty on purpose, because binding needs the model and callbacks that only bindModel
     * receives.
     */
    override fun bind() {}

    /**
     * Needs ArticleBlocks at indices 0 through 4 of model.blocks; a missing index or another block
     * type throws. The slot lookup runs first, so a slot absent from the layout skips its block
     * entirely.
     */
    override fun bindModel(
        service: Service,
        model: ArticleGroupModel,
        listener: FlowCallbacks,
        pdfController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        // The first three cards pass GUIDE_MAX_LENGTH (10) along with the article and its config.
        itemView.findViewById<ViewGroup?>(ViewIds.item1)?.also {
            ArticleCardBinder.bindArticleWithLimit(
                listener,
                it,
                (model.blocks[0] as ArticleBlock).article,
                GUIDE_MAX_LENGTH,
                (model.blocks[0] as ArticleBlock).config
            )
        }

        itemView.findViewById<ViewGroup?>(ViewIds.item2)?.also {
            ArticleCardBinder.bindArticleWithLimit(
                listener,
                it,
                (model.blocks[1] as ArticleBlock).article,
                GUIDE_MAX_LENGTH,
                (model.blocks[1] as ArticleBlock).config
            )
        }

        itemView.findViewById<ViewGroup?>(ViewIds.item3)?.also {
            ArticleCardBinder.bindArticleWithLimit(
                listener,
                it,
                (model.blocks[2] as ArticleBlock).article,
                GUIDE_MAX_LENGTH,
                (model.blocks[2] as ArticleBlock).config
            )
        }

        // From here on, the cards are bound without the length argument.
        itemView.findViewById<ViewGroup?>(ViewIds.item4)?.also {
            ArticleCardBinder.bindArticleDefault(
                listener,
                it,
                (model.blocks[3] as ArticleBlock).article,
                (model.blocks[3] as ArticleBlock).config
            )
        }

        itemView.findViewById<ViewGroup?>(ViewIds.item5)?.also {
            ArticleCardBinder.bindArticleDefault(
                listener,
                it,
                (model.blocks[4] as ArticleBlock).article,
                (model.blocks[4] as ArticleBlock).config
            )
        }
    }
}
