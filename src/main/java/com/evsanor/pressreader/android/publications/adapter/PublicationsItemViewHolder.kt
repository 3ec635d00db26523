/*
 * Keeps references to the header and section child views of one inflated publications issue row,
 * so an adapter can fill them without looking them up again; the companion factory produces the
 * row view that this holder's constructor expects.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.extensions.layoutInflater
import com.evsanor.pressreader.android.publications.view.PublicationsHeaderView
import com.evsanor.pressreader.android.publications.view.PublicationsSectionView
import com.evsanor.pressreader.android.search.R

class PublicationsItemViewHolder(
    view: View,
) : RecyclerView.ViewHolder(view) {

    val headerView = view.findViewById<PublicationsHeaderView>(R.id.publications_header)
    val sectionView = view.findViewById<PublicationsSectionView>(R.id.publications_section)

    companion object ItemViewFactory {
        fun inflateItemView(parent: ViewGroup): View {
            val inflater = parent.context.layoutInflater
            // Passing false gives the parent's layout params to the root without attaching it,
            // leaving attachment to the RecyclerView.
            return inflater.inflate(R.layout.publications_issues_item, parent, false)
        }
    }
}
