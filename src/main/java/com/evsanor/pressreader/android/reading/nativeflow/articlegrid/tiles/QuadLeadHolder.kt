/*
 * Builds the layoutQuadLead tile, which shows four article cards from one ArticleGroupModel and
 * binds the first card differently from the other three. create inflates the layout without
 * attaching it to its parent. bindModel finds the four containers by id and passes each one, with
 * its ArticleBlock's article and config and the listener, to ArticleCardBinder.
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
 * Fills four fixed containers from the first four entries of model.blocks; each entry must be an
 * ArticleBlock.
 */
class QuadLeadHolder(itemView: View) : FlowItemHolder<ArticleGroupModel>(itemView) {
    override fun bind() {}
    /**
     * Binding runs one container at a time from 1 to 4. With fewer than four blocks, the earlier
     * cards are already bound when the first missing index throws IndexOutOfBoundsException.
     */
    override fun bindModel(service: Service, model: ArticleGroupModel, listener: FlowCallbacks, pdfController: PdfDocumentController?, articlePreviewLayoutManager: PageSizer, mode: ViewMode) {
        itemView.findViewById<ViewGroup>(ViewIds.articleContainer1)?.apply {
            // Only this lead card goes through bindArticleWithLimit, with 12 passed between the
            // article and its config; containers 2 to 4 use bindArticleDefault.
            ArticleCardBinder.bindArticleWithLimit(listener, this, (model.blocks[0] as ArticleBlock).article,  12, (model.blocks[0] as ArticleBlock).config)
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
         * A null parent throws NullPointerException at parent!!. The inflated view takes parent's
         * layout params but is not added to it.
         */
        fun create(parent: ViewGroup?): QuadLeadHolder {
            return QuadLeadHolder(LayoutInflater.from(parent!!.context)
                    .inflate(ResIdsMain.layoutQuadLead, parent, false))
        }
    }
}
