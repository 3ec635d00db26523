/*
 * Turns an ArticleGroupModel into four article cards inside the layoutQuad view. create inflates
 * the layout without attaching it. bindModel then looks up four containers by id and passes each
 * one, with the matching entry of model.blocks cast to ArticleBlock and the listener, to
 * ArticleCardBinder.bindArticleDefault.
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
 * Binds four cards from model.blocks[0] to [3], all with the default binding.
 */
class QuadHolder(itemView: View) : FlowItemHolder<ArticleGroupModel>(itemView) {
    override fun bind() {}
    /**
     * Containers are filled in order from 1 to 4. A model with only two blocks binds the first two
     * cards and then throws IndexOutOfBoundsException at blocks[2], which leaves the last two
     * containers unchanged.
     */
    override fun bindModel(service: Service, model: ArticleGroupModel, listener: FlowCallbacks, pdfController: PdfDocumentController?, articlePreviewLayoutManager: PageSizer, mode: ViewMode) {
        // If this container is not in the layout, findViewById returns null and the apply block is
        // skipped, so the matching entry of model.blocks is neither indexed nor cast.
        itemView.findViewById<ViewGroup>(ViewIds.articleContainer1)?.apply {
            ArticleCardBinder.bindArticleDefault(listener, this, (model.blocks[0] as ArticleBlock).article, (model.blocks[0] as ArticleBlock).config)
        }

        itemView.findViewById<ViewGroup>(ViewIds.articleContainer2)?.apply {
            ArticleCardBinder.bindArticleDefault(listener, this, (model.blocks[1] as ArticleBlock).article, (model.blocks[1] as ArticleBlock).config)
        }

        itemView.findViewById<ViewGroup>(ViewIds.articleContainer3)?.apply {
            ArticleCardBinder.bindArticleDefault(listener, this, (model.blocks[2] as ArticleBlock).article, (model.blocks[2] as ArticleBlock).config)
        }
        itemView.findViewById<ViewGroup>(ViewIds.articleContainer4)?.apply {
            ArticleCardBinder.bindArticleDefault(listener, this, (model.blocks[3] as ArticleBlock).article, (model.blocks[3] as ArticleBlock).config)
        }
    }

    companion object FACTORY {
        /**
         * parent!! throws NullPointerException for a null parent. Passing attachToRoot false lets
         * parent supply the layout params without adding the view to it.
         */
        fun create(parent: ViewGroup?): QuadHolder {
            return QuadHolder(LayoutInflater.from(parent!!.context)
                    .inflate(ResIdsMain.layoutQuad, parent, false))
        }
    }
}
