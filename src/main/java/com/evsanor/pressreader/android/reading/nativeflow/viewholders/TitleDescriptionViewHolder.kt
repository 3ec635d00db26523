/*
 * Binds a header with a larger title and a description for TitleDescriptionItem models. bindModel
 * first runs the shared section setup from the superclass. It then switches the header to wrap its
 * content, applies the header text sizes, shows the description and hides the label. Any other
 * FeedEvents model gets only the shared setup.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evsanor.pressreader.android.DimenIds
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.FeedEvents
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController
import unnamed.TitleDescriptionItem

class TitleDescriptionViewHolder(itemView: View) :
    SectionHeaderViewHolder(itemView) {
    /**
     * Holds the same view as itemView and is assigned in the init block.
     */
    private val rootView: View

    override fun bindModel(
        service: Service,
        model: FeedEvents,
        listener: FlowCallbacks,
        pdfController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        // Shared setup runs first so that the changes below apply on top of it rather than being
        // reset by it.
        super.bindSection(model.collectionType, listener)

        if (model is TitleDescriptionItem) {
            // The container's parent is switched to WRAP_CONTENT so the height grows to fit the
            // description text.
            val layoutParams = (titleContainer.parent as View)
                .layoutParams
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

            // The description view is nullable: if the layout lacks it, the ?. calls below do
            // nothing and only the title changes.
            val descriptionView =
                rootView.findViewById<TextView?>(ViewIds.description)

            // Sizes are read as pixel dimensions and applied with COMPLEX_UNIT_PX, so they are not
            // scaled again.
            titleView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                rootView.context.resources
                    .getDimension(DimenIds.header_title_text_size)
            )
            titleView.text = model.title

            descriptionView?.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                rootView.context.resources
                    .getDimension(DimenIds.header_description_text_size)
            )
            descriptionView?.text = model.description
            descriptionView?.visibility = View.VISIBLE

            // The label is hidden in favour of the title and description.
            labelView.visibility = View.GONE
        }
    }

    companion object {
        fun create(group: ViewGroup?): TitleDescriptionViewHolder {
            val inflater =
                LayoutInflater.from(group?.context)
            val itemView =
                inflater.inflate(ResIdsMain.title_description_header_item, group, false)
            return TitleDescriptionViewHolder(itemView)
        }
    }

    init {
        rootView = itemView
    }
}
