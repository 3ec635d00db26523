/*
 * Shows category items in a horizontal row, with side padding and a top inset set once in the
 * constructor. setCategories builds a new CategoriesAdapter from the categories and one optional
 * image URL. Each selection, with its possibly null NewspaperFilter, goes to the view's
 * CategoryClickListener, read at click time. The bottom padding stays at zero.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.catalog.Category
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.publications.adapter.CategoriesAdapter
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.view.decoration.LeftMarginDecoration

class CategoriesView(
    context: Context,
    attrs: AttributeSet?
) : RecyclerView(context, attrs) {

    interface CategoryClickListener {
        fun onCategoryClick(category: Category, filter: NewspaperFilter?)
    }

    var listener: CategoryClickListener? = null

    init {
        layoutManager = LinearLayoutManager(context)
            .apply { orientation = LinearLayoutManager.HORIZONTAL }

        val leftPadding = resources.getDimensionPixelOffset(DimenRes.hubRowSidePadding)
        val itemLeftMargin = resources.getDimensionPixelOffset(DimenRes.categorySpacing)

        val paddingTop = resources.getDimensionPixelOffset(DimenRes.categoriesTopPadding)
        // Only the top is inset vertically; the bottom is left at zero.
        setPadding(leftPadding, paddingTop, leftPadding, 0)
        // Lets items scroll under the side padding instead of being clipped at its edge.
        clipToPadding = false

        addItemDecoration(LeftMarginDecoration(itemLeftMargin))
    }

    /**
     * Replaces the adapter on every call; imageUrl may be null and is handed to the adapter
     * unchanged.
     */
    fun setCategories(categories: List<HubItem.Category>, imageUrl: String?) {
        adapter = CategoriesAdapter(categories, imageUrl).apply {
            listener = (
                object : CategoriesAdapter.CategoryListener {
                    override fun onCategorySelected(
                        category: Category,
                        filter: NewspaperFilter?
                    ) {
                        // The filter is passed on as received, null included; with no listener set
                        // the selection is dropped.
                        this@CategoriesView.listener?.onCategoryClick(category, filter)
                    }
                }
            )
        }
    }
}
