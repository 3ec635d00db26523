/*
 * Binds a two-article section from an ArticleGroupModel. create inflates double_mixed_section,
 * then bindModel fills the first slot from blocks[0] with the default card binding and the second
 * slot from blocks[1] with bindArticleWithLimit and a limit value of 5. The arrangement matches
 * DoubleMixedAltSectionViewHolder except for the layout and that limit, which is 4 there.
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleGroupModel
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.ArticleCardBinder
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController

class DoubleMixedSectionViewHolder(itemView: View) :
    FlowItemHolder<ArticleGroupModel>(itemView) {
    override fun bindModel(
        service: Service,
        model: ArticleGroupModel, listener: FlowCallbacks,
        pdfController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        // Blocks map to slots by position: blocks[0] always goes to first_article and blocks[1] to
        // second_article.
        itemView.findViewById<ViewGroup>(ViewIds.first_article)?.let {
            ArticleCardBinder.bindArticleDefault(
                listener,
                it,
                model.blocks[0].article,
                model.blocks[0].config
            )
        }
        itemView.findViewById<ViewGroup>(ViewIds.second_article)?.let {
            ArticleCardBinder.bindArticleWithLimit(
                listener,
                it,
                model.blocks[1].article, 5, model.blocks[1].config
            )
        }
    }

    override fun bind() {
    }

    companion object FACTORY {
        /**
         * parent!! throws when parent is null. Inflating with attachToRoot false lets parent
         * supply layout params without adding the view to it, which leaves attachment to the
         * caller.
         */
        fun create(parent: ViewGroup?): DoubleMixedSectionViewHolder {
            return DoubleMixedSectionViewHolder(
                LayoutInflater.from(parent!!.context)
                    .inflate(ResIdsMain.double_mixed_section, parent, false)
            )
        }
    }
}
