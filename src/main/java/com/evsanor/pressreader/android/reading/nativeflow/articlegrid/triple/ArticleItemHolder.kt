/*
 * Shows one ArticleBlock as a single card inflated from the vertical-with-title-slot layout. The
 * companion create builds the holder and bind() does nothing. bindModel fills the card through
 * ArticleCardBinder, then installs a click handler that sends the article and its primaryBlock to
 * the listener's onArticleShared.
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.ArticleCardBinder
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController

class ArticleItemHolder(itemView: View) : FlowItemHolder<ArticleBlock>(itemView) {

    companion object Factory {
        fun create(parent: ViewGroup?): ArticleItemHolder {
            // parent!! throws a NullPointerException when create gets null. attachToRoot is false,
            // so the view takes its layout params from parent but is not added to it.
            val v = LayoutInflater.from(parent!!.context)
                .inflate(ResIdsMain.item_smart_flow_article_vertical_with_title_slot, parent, false)
            return ArticleItemHolder(v)
        }
    }



    override fun bind() {
        // No-op: binding happens in bindModel(..) with model/callbacks.
    }

    override fun bindModel(
        service: Service,
        blk: ArticleBlock,
        listener: FlowCallbacks,
        pdfController: PdfDocumentController?,
        page: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {


        // No options argument is passed, so the binder's default for that parameter applies.
        ArticleCardBinder.bindArticleDefault(
            listener = listener,
            view = itemView,
            article = blk.article
        )



        // A view keeps only one click listener, so rebinding a recycled holder replaces the old
        // lambda and clicks report the block bound last.
        itemView.setOnClickListener { onItemClick(listener, blk, it) }
    }

    private fun onItemClick(
        listener: FlowCallbacks,
        model: ArticleBlock,
        v: View
    ) {
        val article = model.article
        listener.onArticleShared(article, article.primaryBlock)
    }

}
