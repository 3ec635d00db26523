/*
 * Binds a clickable row that reads as a "continue to more" link for a feed section. It formats a
 * localized pattern with the section title. The inserted title is made bold, and the whole line is
 * coloured with a colour taken from the theme. Tapping the row passes the section's feedSection to
 * the flow callbacks.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evsanor.pressreader.android.AttrIds
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.HomeFeedSectionItem
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController

/**
 * This section header contain only section's title without any other information.
 *
 */
class SectionContinueMoreViewHolder private constructor(itemView: View) : FlowItemHolder<HomeFeedSectionItem>(itemView) {

    private val titleView: TextView = itemView.findViewById(ViewIds.title)
    /**
     * Both span objects are built once per holder and attached to a fresh builder on every bind.
     */
    private val styleSpan = StyleSpan(Typeface.BOLD)
    /**
     * Resolves the sectionTitleColor theme attribute into a colour once, at construction, and
     * wraps the colour in a span.
     */
    private val colorSpan = TypedValue().apply {
        itemView.context.theme.resolveAttribute(
            AttrIds.sectionTitleColor,
            this,
            true
        )
    }.data.let { ForegroundColorSpan(it) }

    override fun bind() = Unit

    override fun bindModel(
        service: Service,
        section: HomeFeedSectionItem,
        listener: FlowCallbacks,
        pdfController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        // The listener is replaced on every bind so that a recycled row reports the section it now
        // shows.
        itemView.setOnClickListener { listener.onSectionSelected(section.feedSection) }
        val text = section.feedSection.title
        val pattern = itemView.context.getString(StringIds.article_homefeed_section_continue_more)
        // The position of the first '%' is where the title starts after formatting, as long as
        // nothing before it expands.
        val index = pattern.indexOf('%')
        titleView.setText(SpannableStringBuilder(String.format(pattern, text)).apply {
            // For a pattern of 20 characters with one "%s" and the title "Sports", formatting
            // yields 24 characters. The bold span covers the title at [index, index+6), and the
            // colour span ends at 20+6-2 = 24, the full text.
            setSpan(styleSpan, index, index + text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            setSpan(
                colorSpan,
                0,
                pattern.length + text.length - 2,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }, TextView.BufferType.SPANNABLE)
    }

    companion object {
        @JvmStatic
        fun create(parent: ViewGroup) = SectionContinueMoreViewHolder(
            LayoutInflater.from(parent.context).inflate(ResIdsMain.section_continue_more_item, parent, false)
        )
    }
}
