/*
 * Inflates a four-slot grid that mixes two binding styles for article cards from an
 * ArticleGroupModel. Slots item1 and item2 use ArticleCardBinder.bindArticleDefault, and slots
 * item3 and item4 use bindArticleWithLimit with GUIDE_MAX_LENGTH (10). In FiveItemHolder the
 * limited cards come first instead. Slot itemN always reads block N-1.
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
 * Has no fields of its own; every bind reads all of its content from the model passed in.
 */
class MixedFourItemHolder(itemView: View) :
    FlowItemHolder<ArticleGroupModel>(itemView) {

    companion object FACTORY {
        /**
         * A null parent throws at the !!; the root comes back unattached.
         */
        fun create(parent: ViewGroup?): MixedFourItemHolder {
            val root =
                LayoutInflater.from(parent!!.context).inflate(
                    ResIdsMain.mixedFourItemGrid, parent,
                    false
                )

            return MixedFourItemHolder(root)
        }
    }

    /**
     * Left empty, since binding depends on the arguments of bindModel.
     */
    override fun bind() {}

    /**
     * Needs ArticleBlocks at indices 0 through 3; the service, pdfController, PageSizer and mode
     * arguments are ignored.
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

        // Here the cards switch to the limited binder, with 10 passed as the limit.
        itemView.findViewById<ViewGroup?>(ViewIds.item3)?.also {
            ArticleCardBinder.bindArticleWithLimit(
                listener,
                it,
                (model.blocks[2] as ArticleBlock).article,
                GUIDE_MAX_LENGTH,
                (model.blocks[2] as ArticleBlock).config
            )
        }

        itemView.findViewById<ViewGroup?>(ViewIds.item4)?.also {
            ArticleCardBinder.bindArticleWithLimit(
                listener,
                it,
                (model.blocks[3] as ArticleBlock).article,
                GUIDE_MAX_LENGTH,
                (model.blocks[3] as ArticleBlock).config
            )
        }
    }
}
