/*
 * Inflates an eight-slot grid layout and fills each slot with an article card taken from an
 * ArticleGroupModel. create builds the holder from a parent, and bindModel then maps slot itemN to
 * block N-1 and hands each pair to ArticleCardBinder.bindArticleDefault. bind is empty, so the
 * content comes only from bindModel. The divider sizing, reset and refresh behaviour comes from
 * FlowItemHolder.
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
 * Keeps no state of its own; every bindModel call rebinds all eight slots from the model it is
 * given.
 */
class EightItemHolder(itemView: View) :
    FlowItemHolder<ArticleGroupModel>(itemView) {

    companion object FACTORY {
        /**
         * The parent must be non-null, because the !! throws a NullPointerException before
         * inflation starts.
         */
        fun create(parent: ViewGroup?): EightItemHolder {
            // With attachToRoot false, inflate returns the layout root unattached but with layout
            // params built for this parent.
            val root =
                LayoutInflater.from(parent!!.context).inflate(
                    ResIdsMain.eightItemGrid, parent,
                    false
                )

            return EightItemHolder(root)
        }
    }

    /**
     * Nothing happens here. All binding needs the model and callbacks, so it is done in bindModel.
     */
    override fun bind() {}

    /**
     * Needs model.blocks to hold an ArticleBlock at each index 0 through 7; a shorter list throws
     * IndexOutOfBoundsException and another block type throws ClassCastException. The service,
     * pdfController, PageSizer and mode arguments are not read here.
     */
    override fun bindModel(
        service: Service,
        model: ArticleGroupModel,
        listener: FlowCallbacks,
        pdfController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        // The block is read only inside the also lambda, so if the layout has no item1 view, block
        // 0 is never indexed or cast.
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

        itemView.findViewById<ViewGroup?>(ViewIds.item6)?.also {
            ArticleCardBinder.bindArticleDefault(
                listener,
                it,
                (model.blocks[5] as ArticleBlock).article,
                (model.blocks[5] as ArticleBlock).config
            )
        }

        itemView.findViewById<ViewGroup?>(ViewIds.item7)?.also {
            ArticleCardBinder.bindArticleDefault(
                listener,
                it,
                (model.blocks[6] as ArticleBlock).article,
                (model.blocks[6] as ArticleBlock).config
            )
        }

        // This last slot reads index 7, which is why a model needs at least eight blocks to bind
        // fully.
        itemView.findViewById<ViewGroup?>(ViewIds.item8)?.also {
            ArticleCardBinder.bindArticleDefault(
                listener,
                it,
                (model.blocks[7] as ArticleBlock).article,
                (model.blocks[7] as ArticleBlock).config
            )
        }
    }
}
