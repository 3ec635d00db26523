/*
 * Binds a category item to a CategoriesView inflated from the home_categories layout. The factory
 * inflates the row and finds the inner view. Each bind sets the categories with their title and
 * installs a click listener. Clicks forward only the category to the flow callbacks; the filter
 * argument is dropped.
 */
package com.evsanor.pressreader.android.home.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.Category
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.publications.view.CategoriesView
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.CategoryItem
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds
import pdf.odyssey.PdfDocumentController

class CategoriesViewHolder(itemView: View, private val categoriesView: CategoriesView) : FlowItemHolder<CategoryItem>(itemView) {

    companion object Factory {
        /**
         * Passing false for attachToRoot means the parent only supplies layout params; attaching
         * the row is left to its container.
         */
        fun create(parent: ViewGroup): CategoriesViewHolder = LayoutInflater.from(parent.context).
        inflate(LayoutRes.home_categories, parent, false
        ).let { View ->
            CategoriesViewHolder(View, View.findViewById(ViewIds.categories_view))
        }
    }

    override fun bindModel(
            service: Service,
            model: CategoryItem,
            listener: FlowCallbacks,
            pdfController: PdfDocumentController?,
            layoutManager: PageSizer,
            viewMode: ArticleHtmlController.ViewMode
    ) {
        categoriesView.setCategories(model.categories, model.title)
        // A new listener is set on every bind, so clicks reach the callbacks of the latest bind
        // rather than an earlier one.
        categoriesView.listener = object : CategoriesView.CategoryClickListener {
            override fun onCategoryClick(category: Category, filter: NewspaperFilter?) {
                listener.onCatalogItemSelected(category)
            }
        }
    }

    override fun bind() {}
}
