/*
 * Lists languages as rows of a name and a number, and reports a tapped language together with the
 * adapter's filter to the LanguageListener. Each created row is filled by bind. bind runs again
 * whenever RecyclerView reuses the row for another position, replacing the text and the click
 * handler.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evsanor.pressreader.android.core.catalog.LanguageInfo
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds

class LanguagesAdapter(
    private val languages: List<LanguageInfo>,
    val filter: NewspaperFilter
) : RecyclerView.Adapter<LanguagesAdapter.LanguageViewHolder>() {

    var listener: LanguageListener? = null

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        holder.bind(languages[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        LanguageViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutRes.localStoreLanguageItem, parent, false)
        )

    override fun getItemCount(): Int = languages.size

    inner class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(ViewIds.title)
        private val countView: TextView = itemView.findViewById(ViewIds.count)

        fun bind(theLanguage: LanguageInfo) {
            titleView.text = theLanguage.name
            countView.text = theLanguage.id.toString()

            // The lambda captures this bind's language and reads listener only at tap time. So a
            // listener set after binding still works, and a null listener makes taps do nothing.
            itemView.setOnClickListener {
                listener?.onLanguageSelected(theLanguage, filter)
            }
        }
    }

    interface LanguageListener {
        fun onLanguageSelected(language: LanguageInfo, filter: NewspaperFilter)
    }
}
