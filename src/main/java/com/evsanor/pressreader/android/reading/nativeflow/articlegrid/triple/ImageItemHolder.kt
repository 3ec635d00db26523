/*
 * Inflates the smart-flow article layout and also resolves image_container once in the
 * constructor. On bindModel it fills the whole item through ArticleCardBinder and then attaches a
 * click handler that forwards to the flow callbacks. The companion create builds the view.
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.ArticleCardBinder
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController

/**
 * Shows one ArticleBlock as a single card. bind() does nothing, so the view stays empty until
 * bindModel runs.
 */
class ImageItemHolder(itemView: View) : FlowItemHolder<ArticleBlock>(itemView) {

    companion object Factory {
        fun create(parent: ViewGroup?): ImageItemHolder {
            // Throws a NullPointerException when parent is null. The view is inflated against
            // parent for its layout params but is not attached.
            val v = LayoutInflater.from(parent!!.context)
                .inflate(ResIdsMain.item_smart_flow_article, parent, false)
            return ImageItemHolder(v)
        }
    }

    /**
     * Resolved once per holder when it is constructed, not on each bind.
     */
    private val root: View = itemView.findViewById(ViewIds.image_container)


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
        // Called without options, so the binder's default applies. The card is bound to the whole
        // itemView rather than to a slot.
        ArticleCardBinder.bindArticleDefault(
            listener = listener,
            view = itemView,
            article = blk.article

        )
        // Set after the binder runs, so this is the listener left on itemView. Each bind replaces
        // the previous listener, so a recycled holder reports its latest block.
        itemView.setOnClickListener { onItemClick(listener, blk, it) }
    }

    private fun onItemClick(
        listener: FlowCallbacks,
        model: ArticleBlock,
        v: View
    ) {
        val article = model.article
        // A click passes the article and its primaryBlock to onArticleShared.
        listener.onArticleShared(article, article.primaryBlock)
    }
}
