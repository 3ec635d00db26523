/*
 * Binds only the first block of an ArticleGroupModel into a single-slot layout. The companion
 * create inflates the view and bind() does nothing. bindModel passes blocks[0] and its config to
 * ArticleCardBinder.bindArticleWithLimit, which caps the card at 10 lines. Any further blocks are
 * ignored.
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

class SingleSlotHolder(itemView: View) : FlowItemHolder<ArticleGroupModel>(itemView) {

    companion object FACTORY {
        fun create(parent: ViewGroup?): SingleSlotHolder {
            // parent!! throws on null. The view is not attached to parent here.
            val v = LayoutInflater.from(parent!!.context)
                .inflate(ResIdsMain._item_single_slot_v3, parent, false)
            return SingleSlotHolder(v)
        }
    }



    override fun bind() {
        // No-op: binding happens in bindModel(..) with model/callbacks.
    }

    /**
     * If the layout has no slot_0, nothing is bound and blocks is never read. Otherwise an empty
     * blocks throws at index 0.
     */
    override fun bindModel(
        service: Service,
        model: ArticleGroupModel,
        listener: FlowCallbacks,
        pdfController: PdfDocumentController?,
        page: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        // Slot 0
        itemView.findViewById<ViewGroup>(ViewIds.slot_0)?.let { slot0 ->
            ArticleCardBinder.bindArticleWithLimit(
                listener = listener,
                view =  slot0,
                article = model.blocks[0].article,
                maxLines = 10,
                options = model.blocks[0].config
            )
        }

    }
}
