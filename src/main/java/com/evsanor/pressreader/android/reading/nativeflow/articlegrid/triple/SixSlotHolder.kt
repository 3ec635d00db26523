/*
 * Binds six blocks of an ArticleGroupModel into a six-slot layout, with one card per slot. The
 * companion create inflates the view and bind() is a no-op. bindModel runs slot_0 to slot_5 in
 * order, pairing blocks[i] with slot_i. Each block's config goes to
 * ArticleCardBinder.bindArticleDefault, and no slot gets a line limit.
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

class SixSlotHolder(itemView: View) : FlowItemHolder<ArticleGroupModel>(itemView) {

    companion object FACTORY {
        fun create(parent: ViewGroup?): SixSlotHolder {
            // parent!! throws when parent is null. attachToRoot false means the caller adds the
            // view.
            val v = LayoutInflater.from(parent!!.context)
                .inflate(ResIdsMain._item_six_slot_v3, parent, false)
            return SixSlotHolder(v)
        }
    }



    override fun bind() {
        // No-op: binding happens in bindModel(..) with model/callbacks.
    }

    /**
     * Every slot is looked up with findViewById on each bind. A slot absent from the layout is
     * skipped along with its block. A present slot beyond the model's size throws; for example, a
     * five-block model fails at slot_5.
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


        // Index 2 goes into slot_2. The same index-to-slot pairing holds for every remaining slot.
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
        // slot_4 reads blocks[4], so the model needs at least five blocks when this slot is
        // present.
        itemView.findViewById<ViewGroup>(ViewIds.slot_4)?.let { slot1 ->
            ArticleCardBinder.bindArticleDefault(
                listener = listener,
                view = slot1,
                article = model.blocks[4].article,
                options = model.blocks[4].config
            )
        }

        // This is the last slot and needs at least six blocks when it is present. Blocks past
        // index 5 are never shown.
        itemView.findViewById<ViewGroup>(ViewIds.slot_5)?.let { slot1 ->
            ArticleCardBinder.bindArticleDefault(
                listener = listener,
                view = slot1,
                article = model.blocks[5].article,
                options = model.blocks[5].config
            )
        }

    }
}
