/*
 * Binds a two-article section built from an ArticleGroupModel. create inflates the
 * double_mixed_alt_section layout, and bindModel then looks up its first and second article slots
 * and hands each one to ArticleCardBinder. The first block gets the default card binding, and the
 * second goes through bindArticleWithLimit with a limit value of 4. The order of blocks in the
 * model therefore decides which article gets which treatment.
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

class DoubleMixedAltSectionViewHolder(itemView: View) :
    FlowItemHolder<ArticleGroupModel>(itemView) {
    override fun bindModel(
        service: Service,
        model: ArticleGroupModel, listener: FlowCallbacks,
        pdfController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        // Each slot lookup is null-safe, and the block is indexed only inside let, so a layout
        // lacking the slot skips it. A slot that is present needs model.blocks to reach that
        // index.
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
                model.blocks[1].article, 4, model.blocks[1].config
            )
        }
    }

    override fun bind() {
    }

    companion object FACTORY {
        fun create(parent: ViewGroup?): DoubleMixedAltSectionViewHolder {
            return DoubleMixedAltSectionViewHolder(
                LayoutInflater.from(parent!!.context)
                    .inflate(ResIdsMain.double_mixed_alt_section, parent, false)
            )
        }
    }
}
