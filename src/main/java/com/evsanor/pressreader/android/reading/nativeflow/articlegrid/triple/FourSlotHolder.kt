/*
 * Binds the first four blocks of an ArticleGroupModel into a four-slot layout, with one card per
 * slot. The companion create inflates the layout and bind() does nothing. bindModel fills slot_0
 * to slot_3 in order with blocks[0] to blocks[3]. Every slot goes through
 * ArticleCardBinder.bindArticleDefault with its block's config, and none gets a line limit.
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

class FourSlotHolder(itemView: View) : FlowItemHolder<ArticleGroupModel>(itemView) {

    companion object FACTORY {
        fun create(parent: ViewGroup?): FourSlotHolder {
            // parent!! throws when parent is null. attachToRoot false leaves adding the view to
            // the caller.
            val v = LayoutInflater.from(parent!!.context)
                .inflate(ResIdsMain._item_four_slot_v3, parent, false)
            return FourSlotHolder(v)
        }
    }



    override fun bind() {
        // No-op: binding happens in bindModel(..) with model/callbacks.
    }

    /**
     * A slot missing from the layout is skipped and its block is never read. A present slot whose
     * index is past the end of blocks throws, so a three-block model fails at slot_3.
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
            ArticleCardBinder.bindArticleDefault(
                listener = listener,
                view =  slot0,
                article = model.blocks[0].article,
                options = model.blocks[0].config
            )
        }

// Slot 1
        itemView.findViewById<ViewGroup>(ViewIds.slot_1)?.let { slot1 ->
            ArticleCardBinder.bindArticleDefault(
                listener = listener,
                view = slot1,
                article = model.blocks[1].article,
                options = model.blocks[1].config
            )
        }


        // Index 2 goes into slot_2. The index must match the slot number, or cards land in the
        // wrong place.
        itemView.findViewById<ViewGroup>(ViewIds.slot_2)?.let { slot1 ->
            ArticleCardBinder.bindArticleDefault(
                listener = listener,
                view = slot1,
                article = model.blocks[2].article,
                options = model.blocks[2].config
            )
        }


        // This is the last slot, so blocks beyond index 3 are never shown.
        itemView.findViewById<ViewGroup>(ViewIds.slot_3)?.let { slot1 ->
            ArticleCardBinder.bindArticleDefault(
                listener = listener,
                view = slot1,
                article = model.blocks[3].article,
                options = model.blocks[3].config
            )
        }

    }
}
