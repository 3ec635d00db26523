/*
 * SectionViewHolder shows one table-of-contents row and has two display modes. A Section with no
 * name shows the page name in a formatted string and leaves the range blank. A named Section shows
 * its name and page numbers. A click reports the bound Section to the adapter's listener.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.toc.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.article.Section

internal class SectionViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val titleView: TextView? = itemView.findViewById(R.id.section_title)
    private val pageRangeView: TextView? = itemView.findViewById(R.id.section_pages)

    fun bind(section: Section, listener: TocPopupAdapter.SectionClickListener) {
        // Unnamed sections come from TocModel's per-page fallback, so the row is labelled by page
        // name through the toc_page_name_format string.
        if (section.startPage.section.isNullOrEmpty()) {
            titleView?.context?.getString(R.string.toc_page_name_format)?.let {
                titleView?.text = String.format(it, section.startPage.name)
            }
            pageRangeView?.text = ""
        } else {
            titleView?.text = section.startPage.section
            // A single page shows as "5", and a span shows as "3 - 7".
            pageRangeView?.text = if (section.startPage.number == section.endPage.number) {
                "${section.startPage.number}"
            } else {
                "${section.startPage.number} - ${section.endPage.number}"
            }
        }
        // The listener is set again on each bind, so a recycled row reports the section it
        // currently shows, not an earlier one.
        itemView.setOnClickListener { dispatchSectionClick(listener, section, it) }
        // Both text views get the selected state, so selector-based styling can mark the section
        // that holds the current page.
        titleView?.isSelected = section.isSelected
        pageRangeView?.isSelected = section.isSelected
    }

    private fun dispatchSectionClick(listener: TocPopupAdapter.SectionClickListener, section: Section, view: View) {
        listener.onSectionSelected(section)
    }

    companion object Factory {
        fun create(parent: ViewGroup?): SectionViewHolder {
            // attachToRoot is false because RecyclerView adds the row to its parent itself.
            return SectionViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.toc_section_item, parent, false))
        }
    }
}
