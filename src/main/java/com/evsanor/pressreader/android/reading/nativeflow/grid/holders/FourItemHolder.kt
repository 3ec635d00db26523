/*
 * Inflates a four-slot grid and binds an article card into each slot, all through
 * ArticleCardBinder.bindArticleDefault. Slot itemN reads block N-1 of the ArticleGroupModel, and
 * any slot missing from the layout is skipped.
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

/**
 * Like the other grid holders, it keeps no state of its own and leaves divider handling to
 * FlowItemHolder.
 */
class FourItemHolder(itemView: View) :
    FlowItemHolder<ArticleGroupModel>(itemView) {

    companion object FACTORY {
        /**
         * The !! makes a null parent throw; the view is inflated unattached, using the parent only
         * for its layout params.
         */
        fun create(parent: ViewGroup?): FourItemHolder {
            val root =
                LayoutInflater.from(parent!!.context).inflate(
                    ResIdsMain.fourItemGrid, parent,
                    false
                )

            return FourItemHolder(root)
        }
    }

    /**
     * No work is done here; bindModel does all the binding.
     */
    override fun bind() {}

    /**
     * Requires ArticleBlocks at indices 0 through 3. For example, a model with three blocks throws
     * IndexOutOfBoundsException at the item4 slot, after slots 1 to 3 are already bound.
     */
    override fun bindModel(
        service: Service,
        model: ArticleGroupModel,
        listener: FlowCallbacks,
        pdfController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        itemView.findViewById<ViewGroup?>(ViewIds.item1)?.also {
            ArticleCardBinder.bindArticleDefault(
                listener,
                it,
                (model.blocks[0] as ArticleBlock).article,
                (model.blocks[0] as ArticleBlock).config
            )
        }

        itemView.findViewById<ViewGroup?>(ViewIds.item2)?.also {
            ArticleCardBinder.bindArticleDefault(
                listener,
                it,
                (model.blocks[1] as ArticleBlock).article,
                (model.blocks[1] as ArticleBlock).config
            )
        }

        itemView.findViewById<ViewGroup?>(ViewIds.item3)?.also {
            ArticleCardBinder.bindArticleDefault(
                listener,
                it,
                (model.blocks[2] as ArticleBlock).article,
                (model.blocks[2] as ArticleBlock).config
            )
        }

        // The fourth slot reads block 3, the last one this holder uses.
        itemView.findViewById<ViewGroup?>(ViewIds.item4)?.also {
            ArticleCardBinder.bindArticleDefault(
                listener,
                it,
                (model.blocks[3] as ArticleBlock).article,
                (model.blocks[3] as ArticleBlock).config
            )
        }
    }
}
