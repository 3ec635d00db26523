/*
 * Binds a text card built on the section header holder. The section part is bound for every model,
 * and only NewspaperItem models add a title, a highlight label and a label click. That click opens
 * the newspaper's issue through the feed callbacks.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.FeedEvents
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.NewspaperItem
import com.evsanor.pressreader.android.reading.nativeflow.flows.FeedFlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController

class TextCardHolder(itemView: View) : SectionHeaderViewHolder(itemView) {

    private val view: View = itemView

    override fun bindModel(service: Service, model: FeedEvents, listener: FlowCallbacks, pdfDocumentController: PdfDocumentController?, articlePreviewLayoutManager: PageSizer, mode: ArticleHtmlController.ViewMode) {
        // This runs before the type check, so models that are not newspapers still get their
        // section binding.
        super.bindSection(model.collectionType, listener)
        if (model is NewspaperItem) {
            titleView.text = model.title
            // The label is visible only for highlighted items, and GONE means it takes no space
            // otherwise.
            labelView.visibility = if (!model.highlighted) View.GONE else View.VISIBLE
            labelView.setOnClickListener { onCardClick(listener, model, this, it) }
        }
    }

    companion object {
        fun create(group: ViewGroup?): TextCardHolder {
            val view = LayoutInflater.from(group?.context).inflate(R.layout.feed_text_card, group, false)

            return TextCardHolder(view)
        }

        /**
         * The listener must be a FeedFlowCallbacks and the model a NewspaperItem, or the casts
         * throw ClassCastException. The label view is passed along with the cid, title and latest
         * issue date.
         */
        private fun onCardClick(listener: FlowCallbacks, model: FeedEvents, textCardHolder: TextCardHolder, view: View) {
            (listener as FeedFlowCallbacks).onIssueOpened(model.collectionType, textCardHolder.labelView, (model as NewspaperItem).cid, model.title, model.latestIssueDate)
        }
    }
}
