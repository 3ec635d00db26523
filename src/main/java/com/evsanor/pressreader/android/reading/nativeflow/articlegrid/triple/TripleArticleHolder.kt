/*
 * Fills up to three article cards in the layoutTripleArticle tile. Unlike the fixed tiles, it
 * accepts a model with fewer blocks. bindModel walks the container ids in order, binds each one
 * whose index exists in model.blocks, and makes the others INVISIBLE.
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple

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
 * Holder whose bindModel accepts zero to three blocks; entries after the third are ignored.
 */
class TripleArticleHolder(itemView: View) : FlowItemHolder<ArticleGroupModel>(itemView) {
    override fun bind() {}
    override fun bindModel(service: Service, model: ArticleGroupModel, listener: FlowCallbacks, pdfController: PdfDocumentController?, articlePreviewLayoutManager: PageSizer, mode: ViewMode) {

        // Order matters: entry i is filled from model.blocks[i].
        val items = listOf(ViewIds.articleContainer1,  ViewIds.articleContainer2,  ViewIds.articleContainer3)

        for (i in items.indices) {
            val container = itemView.findViewById<ViewGroup>(items[i])
            container?.run {

            // Containers without a matching article stay in the layout but are hidden
            val allowCreation =  model.blocks.size > i
            // With two blocks, i = 0 and 1 are bound and shown. For i = 2 the check 2 > 2 is
            // false, so blocks[2] is not read and that container is hidden. With an empty list all
            // three containers are hidden and nothing throws, but a present block that is not an
            // ArticleBlock still throws ClassCastException.
            if (allowCreation) {
                ArticleCardBinder.bindArticleDefault(listener, container, (model.blocks[i] as ArticleBlock).article, (model.blocks[i] as ArticleBlock).config)
            }
            // Visibility is set on both paths. A container hidden by an earlier bind on the same
            // view therefore becomes visible again when a later model has enough blocks.
            container.visibility = if (allowCreation) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    companion object FACTORY {
        /**
         * parent!! throws NullPointerException for a null parent. The layout is inflated without
         * attaching it.
         */
        fun create(parent: ViewGroup?): TripleArticleHolder {
            return TripleArticleHolder(LayoutInflater.from(parent!!.context)
                    .inflate(ResIdsMain.layoutTripleArticle, parent, false))
        }
    }
}
