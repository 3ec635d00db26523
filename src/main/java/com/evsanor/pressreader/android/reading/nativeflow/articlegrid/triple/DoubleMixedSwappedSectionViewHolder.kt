/*
 * Binds a two-article section from an ArticleGroupModel with the binding styles in the opposite
 * order to DoubleMixedSectionViewHolder. After create inflates double_mixed_swapped_section,
 * bindModel passes blocks[0] to bindArticleWithLimit with a limit value of 10 in the first slot
 * and gives blocks[1] the default card binding in the second. Blocks are still read in model
 * order; only the binding style per position changes.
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

class DoubleMixedSwappedSectionViewHolder(itemView: View) :
    FlowItemHolder<ArticleGroupModel>(itemView) {
    /**
     * Both slots are bound again on each call from the model passed in; the holder keeps nothing
     * between calls.
     */
    override fun bindModel(
        service: Service,
        model: ArticleGroupModel, listener: FlowCallbacks,
        pdfController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        // Skipped when the layout has no first_article view, and in that case blocks[0] is not
        // read.
        itemView.findViewById<ViewGroup>(ViewIds.first_article)?.let {
            ArticleCardBinder.bindArticleWithLimit(
                listener,
                it,
                model.blocks[0].article, 10, model.blocks[0].config
            )
        }
        itemView.findViewById<ViewGroup>(ViewIds.second_article)?.let {
            ArticleCardBinder.bindArticleDefault(
                listener,
                it,
                model.blocks[1].article,
                model.blocks[1].config
            )
        }
    }

    override fun bind() {
    }

    companion object FACTORY {
        fun create(parent: ViewGroup?): DoubleMixedSwappedSectionViewHolder {
            return DoubleMixedSwappedSectionViewHolder(
                LayoutInflater.from(parent!!.context)
                    .inflate(ResIdsMain.double_mixed_swapped_section, parent, false)
            )
        }
    }
}
