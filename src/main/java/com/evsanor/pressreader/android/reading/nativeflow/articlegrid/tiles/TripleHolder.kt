/*
 * Lays out three article cards in the layoutTriple tile from one ArticleGroupModel. create
 * inflates the layout without attaching it to its parent. bindModel then looks up containers 1 to
 * 3 and binds each one through ArticleCardBinder.bindArticleDefault, using the listener and the
 * block at the same index cast to ArticleBlock.
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlegrid.tiles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleGroupModel
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.ArticleCardBinder
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController.ViewMode
import pdf.odyssey.PdfDocumentController

/**
 * Binds three cards from model.blocks[0], [1] and [2], all with the default binding; entries after
 * the third are ignored.
 */
class TripleHolder(itemView: View) : FlowItemHolder<ArticleGroupModel>(itemView) {
    /**
     * No-op; cards are bound in bindModel.
     */
    override fun bind() {}
    /**
     * Containers are bound in order. With two blocks, the first two cards are filled before
     * blocks[2] throws IndexOutOfBoundsException. A block that is not an ArticleBlock throws
     * ClassCastException when its container is reached.
     */
    override fun bindModel(service: Service, model: ArticleGroupModel, listener: FlowCallbacks, pdfController: PdfDocumentController?, articlePreviewLayoutManager: PageSizer, mode: ViewMode) {
        // A container missing from the layout yields null and skips its apply block, so its block
        // index is never read.
        itemView.findViewById<ViewGroup>(ViewIds.articleContainer1)?.apply {
            ArticleCardBinder.bindArticleDefault(listener, this, (model.blocks[0] as ArticleBlock).article, (model.blocks[0] as ArticleBlock).config)
        }
        itemView.findViewById<ViewGroup>(ViewIds.articleContainer2)?.apply {
            ArticleCardBinder.bindArticleDefault(listener, this, (model.blocks[1] as ArticleBlock).article, (model.blocks[1] as ArticleBlock).config)
        }
        itemView.findViewById<ViewGroup>(ViewIds.articleContainer3)?.apply {
            ArticleCardBinder.bindArticleDefault(listener, this, (model.blocks[2] as ArticleBlock).article, (model.blocks[2] as ArticleBlock).config)
        }
    }

    companion object FACTORY {
        /**
         * parent!! throws NullPointerException on null. attachToRoot false gives the view parent's
         * layout params without adding it to parent.
         */
        fun create(parent: ViewGroup?): TripleHolder {
            return TripleHolder(LayoutInflater.from(parent!!.context)
                    .inflate(ResIdsMain.layoutTriple, parent, false))
        }

    }
}
