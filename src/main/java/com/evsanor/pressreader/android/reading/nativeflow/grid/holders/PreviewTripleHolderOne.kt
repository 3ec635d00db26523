package com.evsanor.pressreader.android.reading.nativeflow.grid.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.LayoutIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleGroupModel
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.ArticleCardBinder
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController

/**
 * Shows a three-article group in LayoutIds.previewTripleOne. Only the first card is bound with a
 * limit (11); the other two use the default binding.
 */
internal class PreviewTripleHolderOne(itemView: View) :
    FlowItemHolder<ArticleGroupModel>(itemView) {

    override fun bind() {}

    /**
     * model.articles must hold at least three entries. Indexes 0 to 2 are read directly, so a
     * shorter group throws out of bounds.
     */
    override fun bindModel(
        service: Service,
        model: ArticleGroupModel,
        listener: FlowCallbacks,
        pdfDocumentController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {

        // If a slot is missing from the inflated layout, it is skipped and its article is not
        // bound.
        itemView.findViewById<ViewGroup>(ViewIds.firstArticle)?.let {
            ArticleCardBinder
                .bindWithLimit(
                    listener,
                    it,
                    model.articles[0].model,
                    11,
                    model.articles[0].viewMode
                )
        }

        itemView.findViewById<ViewGroup>(ViewIds.secondArticle)?.let {
            ArticleCardBinder
                .bindDefault(listener, it, model.articles[1].model, model.articles[1].viewMode)
        }

        itemView.findViewById<ViewGroup>(ViewIds.thirdArticle)?.let {
            ArticleCardBinder
                .bindDefault(listener, it, model.articles[2].model, model.articles[2].viewMode)
        }
    }

    companion object {
        fun create(group: ViewGroup?): PreviewTripleHolderOne {
            // Throws if group is null. attachToRoot is false, so the caller attaches the view;
            // group only supplies layout params.
            val view = LayoutInflater.from(group!!.context).inflate(LayoutIds.previewTripleOne, group, false)
            return PreviewTripleHolderOne(view)
        }
    }
}
