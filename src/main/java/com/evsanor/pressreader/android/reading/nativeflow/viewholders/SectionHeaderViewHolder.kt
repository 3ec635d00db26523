/*
 * Renders a feed section header whose title, title size, margins, "see all" label, icon and top
 * divider are chosen by the section's collection type. bindModel hands the type to bindSection,
 * which resolves each string and dimension from resources and applies it. The label and icon
 * clicks cast the listener to FeedFlowCallbacks, so a listener of another type fails with a
 * ClassCastException on click. The title, container, image and label views are protected, so
 * subclasses can reach them.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.evsanor.pressreader.android.DimenIds
import com.evsanor.pressreader.android.DrawableIds
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.FeedEvents
import com.evsanor.pressreader.android.reading.nativeflow.flows.FeedFlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController

open class SectionHeaderViewHolder(
        itemView: View
) : FlowItemHolder<FeedEvents>(itemView) {

    protected val titleView: TextView = itemView.findViewById(ViewIds.title)
    /**
     * Nullable, so a layout without a subtitle view still binds; nothing in this class uses it.
     */
    private val subtitleView: TextView? = itemView.findViewById(ViewIds.subtitle)
    protected val titleContainer: ViewGroup = itemView.findViewById(ViewIds.title_container)
    protected val imageView: ImageView = itemView.findViewById(ViewIds.image)
    protected val labelView: TextView = itemView.findViewById(ViewIds.label)
    private val topDivider: View = itemView.findViewById(ViewIds.top_divider)
    private val bottomDivider: View = itemView.findViewById(ViewIds.bottom_divider)
    /**
     * Nothing in this class assigns it. bind runs it at most once and then drops it.
     */
    private var pendingAction: (() -> Unit)? = null

    override fun bind() {
        if (pendingAction != null) {
            pendingAction?.invoke()
        }
        pendingAction = null
    }

    override fun bindModel(
            service: Service,
            model: FeedEvents,
            listener: FlowCallbacks,
            pdfController: PdfDocumentController?,
            articlePreviewLayoutManager: PageSizer,
            mode: ArticleHtmlController.ViewMode
    ) {
        bindSection(model.collectionType, listener)
    }

    fun bindSection(type: FeedEvents.CollectionType, listener: FlowCallbacks) {
        val context = itemView.context

        // An empty string resource falls back to its placeholder; the shelf title below follows
        // the same rule.
        var title = context.getString(StringIds.newspaper_details_label)
        if (title.isEmpty()) {
            title = context.getString(StringIds.newspaper_details_label_placeholder)
        }

        var shelfTitle = context.getString(StringIds.home_collection_name)
        if (shelfTitle.isEmpty()) {
            shelfTitle = context.getString(StringIds.online_stories)
        }

        // NEWSPAPER and HEADER keep the details label and RSS takes the shelf title; every other
        // type maps to its own section string.
        when (type) {
            FeedEvents.CollectionType.NEWSPAPER, FeedEvents.CollectionType.HEADER -> {
            }
            FeedEvents.CollectionType.RSS -> title = shelfTitle
            FeedEvents.CollectionType.DOWNLOADED -> title = context.getString(StringIds.section_downloaded)
            FeedEvents.CollectionType.BOOKMARKS -> title = context.getString(StringIds.section_bookmarks)
            FeedEvents.CollectionType.INTERESTS -> title = context.getString(StringIds.section_interests)
            FeedEvents.CollectionType.SEARCH_PUBLICATIONS -> title = context.getString(StringIds.section_search_publications)
            FeedEvents.CollectionType.SEARCH_INTERESTS -> title = context.getString(StringIds.section_search_interests)
            FeedEvents.CollectionType.SEARCH_STORIES -> title = context.getString(StringIds.section_search_stories)
            FeedEvents.CollectionType.SEARCH_BOOKS -> title = context.getString(StringIds.section_search_books)
        }
        titleView.text = title

        // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX.
        // NEWSPAPER and HEADER use the large size.
        var textSizePx = -1f
        when (type) {
            FeedEvents.CollectionType.NEWSPAPER, FeedEvents.CollectionType.HEADER -> textSizePx = context.resources.getDimension(DimenIds.section_header_title_text_size_large)
            else -> textSizePx = context.resources.getDimension(DimenIds.section_header_title_text_size)
        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)

        // HEADER gets no bottom margin; other types use the dimension, truncated to whole pixels
        // by toInt.
        val titleMarginBottom = when (type) {
            FeedEvents.CollectionType.HEADER -> 0
            else -> context.resources.getDimension(DimenIds.section_header_title_margin_bottom).toInt()
        }
        (titleContainer.layoutParams as ViewGroup.MarginLayoutParams)
                .bottomMargin = titleMarginBottom

        (itemView.layoutParams as ViewGroup.MarginLayoutParams)
                .apply {
                    // Elevation is set only for INTERESTS; other types keep whatever elevation the
                    // view already has.
                    if (type == FeedEvents.CollectionType.INTERESTS) {
                        androidx.core.view.ViewCompat.setElevation(itemView, context.resources.getDimension(DimenIds.section_header_elevation))
                    }
                    // The top margin is zeroed for every type.
                    topMargin = 0
                }

        // An empty label hides the view through setLabel, so RSS, BOOKMARKS and HEADER show no
        // "see all".
        val label = when (type) {
            FeedEvents.CollectionType.RSS, FeedEvents.CollectionType.BOOKMARKS, FeedEvents.CollectionType.HEADER -> ""
            else -> context.getString(StringIds.see_all)
        }
        setLabel(label)
        // The click reports the section type and the label view, with the remaining three
        // arguments null.
        labelView.setOnClickListener {
            (listener as FeedFlowCallbacks).onIssueOpened(type, labelView, null, null, null)
        }

        // Only RSS gets an icon; 0 makes setIconRes hide the image.
        val iconRes = when (type) {
            FeedEvents.CollectionType.RSS -> defaultIconRes
            else -> 0
        }
        setIconRes(iconRes)
        // Only RSS shows the top divider. INVISIBLE keeps the divider's space in the layout.
        topDivider.visibility = if (type != FeedEvents.CollectionType.RSS) View.INVISIBLE else View.VISIBLE

        imageView.setOnClickListener { (listener as FeedFlowCallbacks).onViewClicked(type, imageView) }
    }

    val defaultIconRes: Int
        get() = DrawableIds.section_header_icon

    /**
     * The icon is shown only for a non-zero resource while the home toolbar is Sticky; otherwise
     * it is GONE and takes no space.
     */
    fun setIconRes(icoRes: Int) {
        imageView.setImageResource(icoRes)
        imageView.visibility = if (icoRes != 0 && AppContainer.peekInstance().coreServices.oemBuildParams.homeToolbarType == AppConfig.ToolbarMode.Sticky)
            View.VISIBLE
        else
            View.GONE
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    private fun setLabel(label: String) {
        labelView.text = label
        labelView.visibility = if (label.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the layout height is the same either way;
     * setBottomDividerVisible follows the same rule.
     */
    fun setTopDividerVisible(visible: Boolean) {
        topDivider.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }


    fun setBottomDividerVisible(visible: Boolean) {
        bottomDivider.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    companion object Factory {

        /**
         * Inflates section_header_item without attaching it to the parent, which only supplies
         * layout params.
         */
        fun create(parent: ViewGroup?): SectionHeaderViewHolder {

            val view = LayoutInflater.from(parent?.context)
                    .inflate(ResIdsMain.section_header_item, parent, false)

            return SectionHeaderViewHolder(view)
        }
    }

}
