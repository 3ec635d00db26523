/*
 * Binds an ArticleGroupModel into a five-slot layout, with one article card per slot. The
 * companion create inflates the layout and bind() is a no-op. bindModel walks slot_0 to slot_4 in
 * order and binds blocks[i] into slot_i through ArticleCardBinder. Slot 0 gets a card capped at 9
 * lines, and the other four use the binder's default card with each block's config.
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple

import android.view.LayoutInflater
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
import android.view.View

class FiveSlotHolder(itemView: View) : FlowItemHolder<ArticleGroupModel>(itemView) {

    companion object FACTORY {
        fun create(parent: ViewGroup?): FiveSlotHolder {
            // Throws a NullPointerException if parent is null. The inflated view is not attached
            // here, which leaves that to the caller.
            val v = LayoutInflater.from(parent!!.context)
                .inflate(ResIdsMain._item_five_slot_v3, parent, false)
            return FiveSlotHolder(v)
        }
    }



    override fun bind() {
        // No-op: binding happens in bindModel(..) with model/callbacks.
    }

    /**
     * Each slot is looked up with findViewById and skipped when it is absent. blocks[i] is read
     * only inside the let, so a missing slot view means its block is never touched. If a slot
     * exists but the model is too short, indexing past the end throws; for example, a three-block
     * model fails when slot_3 reads blocks[3].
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
                maxLines = 9,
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


        // slot_2 follows the same pattern with the binder's default card. The block index and the
        // slot number stay paired one to one.
        itemView.findViewById<ViewGroup>(ViewIds.slot_2)?.let { slot1 ->
            ArticleCardBinder.bindArticleDefault(
                listener = listener,
                view = slot1,
                article = model.blocks[2].article,
                options = model.blocks[2].config
            )
        }


        itemView.findViewById<ViewGroup>(ViewIds.slot_3)?.let { slot1 ->
            ArticleCardBinder.bindArticleDefault(
                listener = listener,
                view = slot1,
                article = model.blocks[3].article,
                options = model.blocks[3].config
            )
        }
        // This is the last slot and reads blocks[4], so when the layout has slot_4 the model needs
        // at least five blocks.
        itemView.findViewById<ViewGroup>(ViewIds.slot_4)?.let { slot1 ->
            ArticleCardBinder.bindArticleDefault(
                listener = listener,
                view = slot1,
                article = model.blocks[4].article,
                options = model.blocks[4].config
            )
        }

    }
}
