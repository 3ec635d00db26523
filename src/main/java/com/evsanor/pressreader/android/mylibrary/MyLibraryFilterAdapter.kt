/*
 * Groups library items by publication and shows each group in a RecyclerView as a title with its
 * issue count. The caller turns a list into rows with buildItems, passes them to setItems and
 * registers a click listener. Binding reads the current rows and the popup flag, and both setters
 * redraw every row.
 */
package com.evsanor.pressreader.android.mylibrary

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem

/**
 * The publications of the library, one row per cid with its number of issues, in the order
 * their first issue comes in the list. A click hands the row on; in a popup the selected row is
 * not marked.
 */
class MyLibraryFilterAdapter(context: Context) : RecyclerView.Adapter<MyLibraryFilterAdapter.FilterViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    private var items: List<LibraryItemHolder> = emptyList()
    private var onItemClick: ((LibraryItemHolder) -> Unit)? = null
    private var isPopup = false

    fun setOnItemClickListener(listener: (LibraryItemHolder) -> Unit) {
        onItemClick = listener
    }

    fun buildItems(list: List<MyLibraryItem>): List<LibraryItemHolder> {
        val holders = LinkedHashMap<String?, LibraryItemHolder>()
        list.forEach { item ->
            val holder = holders.getOrPut(item.cid) {
                // getOrPut runs this block before it adds the entry, so holders.size is the number
                // of groups found so far and becomes the new row's index; the title and newspaper
                // come from the first item with that cid. For cids A, B, A the rows are A (index
                // 0, count 2) and B (index 1, count 1). Items with a null cid share one group.
                LibraryItemHolder(holders.size, item.title).apply { newspaper = item }
            }
            holder.pageCount++
        }
        return holders.values.toList()
    }

    fun setItems(items: List<LibraryItemHolder>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun setIsPopup(isPopup: Boolean) {
        this.isPopup = isPopup
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder =
        FilterViewHolder(inflater.inflate(R.layout.library_filter_item, parent, false))

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.count.text = item.pageCount.toString()
        holder.itemView.isSelected = !isPopup && item.isSelected
        // The listener field is read at click time, so a listener set after binding still receives
        // the click.
        holder.itemView.setOnClickListener { onItemClick?.invoke(item) }
    }

    class FilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.filter_item_title)
        val count: TextView = view.findViewById(R.id.filter_item_count)
    }
}
