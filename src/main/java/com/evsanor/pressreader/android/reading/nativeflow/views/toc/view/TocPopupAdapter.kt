/*
 * TocPopupAdapter feeds a list of Sections to SectionViewHolder rows and passes one shared click
 * listener to every row it binds.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.toc.view

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.article.Section

internal class TocPopupAdapter(private val listener: SectionClickListener) : RecyclerView.Adapter<SectionViewHolder>() {

    /**
     * Setting this property does not notify the RecyclerView, so the caller must call
     * notifyDataSetChanged afterwards, as TocPopupWindow.updateSections does.
     */
    var sections: List<Section> = listOf()

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        holder.bind(sections[position], listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        return SectionViewHolder.create(parent)
    }

    override fun getItemCount(): Int {
        return sections.size
    }

    interface SectionClickListener {
        fun onSectionSelected(section: Section)
    }
}
