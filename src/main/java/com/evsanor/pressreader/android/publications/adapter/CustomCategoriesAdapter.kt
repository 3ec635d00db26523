/*
 * Lists custom categories as rows showing each category's display name and its index, and forwards
 * a tapped row to the CustomCategoryListener. The callback carries that category and the adapter's
 * filter, which is required here. The list and filter are fixed at construction, and bind runs for
 * each position a row is shown at.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evsanor.pressreader.android.core.catalog.Category
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds

class CustomCategoriesAdapter(
    private val categories: List<HubItem.Category>,
    val filter: NewspaperFilter
) : RecyclerView.Adapter<CustomCategoriesAdapter.CustomCategoryViewHolder>() {

    var listener: CustomCategoryListener? = null

    override fun onBindViewHolder(holder: CustomCategoryViewHolder, position: Int) {
        // Each HubItem.Category is passed whole, and the holder unwraps its inner category for
        // display and for the callback.
        holder.bind(categories[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CustomCategoryViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutRes.localStoreCustomCategoryItem, parent, false)
        )

    override fun getItemCount(): Int = categories.size

    inner class CustomCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(ViewIds.title)
        private val countView: TextView = itemView.findViewById(ViewIds.count)

        fun bind(category: HubItem.Category) {
            titleView.text = category.category.displayName
            countView.text = category.category.index.toString()

            // The handler is replaced on every bind, so a recycled row reports the category it now
            // shows. The listener is looked up at tap time, and while it is null taps do nothing.
            itemView.setOnClickListener {
                listener?.onCategorySelected(category.category, filter)
            }
        }
    }

    interface CustomCategoryListener {
        fun onCategorySelected(category: Category, filter: NewspaperFilter)
    }
}
