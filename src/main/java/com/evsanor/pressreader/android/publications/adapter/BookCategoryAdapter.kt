package com.evsanor.pressreader.android.publications.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.books.model.BookCategory
import com.evsanor.pressreader.android.core.utils.emptyString
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds

/**
 * Shows a fixed list of categories with no diffing. The filter is passed back unchanged with every
 * click.
 */
class BookCategoryAdapter(private val data: List<BookCategory>,
                          val filter: NewspaperFilter) :  RecyclerView.Adapter<BookCategoryAdapter.BookCategoryViewHolder>() {
    /**
     * Listener that listen for category item click event.
     */
    interface OnCategoryClickListener {

        /**
         * Callback that will be invoke when user clicked on single category item.
         * @param category Item that was clicked by user.
         * @param filter application standard local filter.
         */
        fun onCategorySelected(category: BookCategory, filter: NewspaperFilter)
    }

    /**
     * User could use this listener to handle user action on clicking ui controls.
     */
    var listener: OnCategoryClickListener? = null

    override fun onBindViewHolder(holder: BookCategoryViewHolder, position: Int) {
        holder.bind(data[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookCategoryViewHolder = BookCategoryViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutRes.localStoreBookCategoryItem, parent, false))

    override fun getItemCount(): Int = data.size

    inner class BookCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById<TextView>(ViewIds.title)
        private val countView: TextView = itemView.findViewById<TextView>(ViewIds.count)

        fun bind(category: BookCategory) {
            // The listener is read at click time, so setting it after binding still works, and a
            // null listener ignores clicks. The click handler is set again on each bind, so a
            // reused row reports its current category.
            itemView.setOnClickListener { view ->
                listener?.onCategorySelected(category, filter)
            }
            titleView.text = category.name
            // A null count shows as empty text rather than "null" or 0.
            countView.text = category.count?.toString() ?: String.emptyString
        }
    }
}
