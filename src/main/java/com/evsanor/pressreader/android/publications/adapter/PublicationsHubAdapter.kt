/*
 * Drives the publications hub list: each HubItemView in sections becomes a row whose view is
 * picked by its type (1 banners, 2 categories, 3 a header over a publication section, 5 books).
 * Clicks from the rows go to the optional Listener, so they are dropped while listener is null.
 * When a section or books row is recycled, the scroll state of its inner list is stored in
 * rowStates under the section's filter, or under 5 for books, and the next bind hands it back.
 * clear drops these states while setSections keeps them. width must be set before books rows bind,
 * since their item size is derived from it.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.content.Context
import android.graphics.Point
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.catalog.Category
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.localstore.BannerItem
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.publications.view.BannersView
import com.evsanor.pressreader.android.publications.view.BooksRowView
import com.evsanor.pressreader.android.publications.view.CategoriesView
import com.evsanor.pressreader.android.publications.view.PublicationsHeaderView
import com.evsanor.pressreader.android.publications.view.PublicationsSectionView
import com.evsanor.pressreader.android.search.viewmodel.PublicationsHubViewModel

/**
 * The rows of the publications hub: banners, categories, publication sections under their
 * header, books. Each row keeps its scroll position while the hub is shown.
 */
class PublicationsHubAdapter(
    private val viewModel: PublicationsHubViewModel,
    private val lifecycleOwner: LifecycleOwner
) : RecyclerView.Adapter<PublicationsHubAdapter.RowHolder>() {

    interface Listener {
        fun onCategoryClicked(category: Category, parentFilter: NewspaperFilter?)
        fun onBookClicked(book: Book)
        fun onLoadMore(country: String?)
        fun onBannerFilterClicked(bannerItem: BannerItem, image: View)
        fun onNewspaperFilterClicked(newspaperFilter: HubItem.NewspaperFilter)
    }

    var listener: Listener? = null

    /**
     * The width of the hub list, which the rows lay out their items in.
     */
    var width = 0

    private var sections: List<HubItemView<*>> = emptyList()
    /**
     * Keys are section filters, compared by HashMap equality, and the Int 5 for the books row. A
     * stored value may be null.
     */
    private val rowStates = HashMap<Any, Parcelable?>()

    class RowHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Replaces every row with a full rebind. rowStates are kept, so a section whose filter equals
     * a saved key returns to its former scroll position.
     */
    fun setSections(items: List<HubItemView<*>>, context: Context) {
        sections = items
        notifyDataSetChanged()
    }

    /**
     * Also forgets the saved scroll states, so rows bound after this start from the beginning.
     */
    fun clear() {
        sections = emptyList()
        rowStates.clear()
        notifyDataSetChanged()
    }

    /**
     * Lays the rows out again, after the width changed.
     */
    fun refresh() {
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = sections.size

    /**
     * The type must be one that onCreateViewHolder handles, or creating the row throws.
     */
    override fun getItemViewType(position: Int): Int = sections[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val context = parent.context
        val view: View = when (viewType) {
            1 -> BannersView(context, null)
            2 -> CategoriesView(context, null)
            3 -> LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(PublicationsHeaderView(context, null))
                addView(PublicationsSectionView(context))
            }
            5 -> BooksRowView(context)
            else -> throw IllegalArgumentException("PublicationsHubAdapter invalid viewType $viewType")
        }
        // Every row spans the list width and wraps its content in height.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return RowHolder(view)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        // A row of any other kind keeps its created view with nothing bound.
        when (val row = sections[position]) {
            is HubItemView.Banners -> (holder.itemView as BannersView).setBanners(row.items)
            is HubItemView.Categories -> (holder.itemView as CategoriesView).apply {
                setCategories(row.items, row.imageUrl)
                listener = object : CategoriesView.CategoryClickListener {
                    override fun onCategoryClick(category: Category, filter: NewspaperFilter?) {
                        this@PublicationsHubAdapter.listener?.onCategoryClicked(category, filter)
                    }
                }
            }
            is HubItemView.Section -> bindSection(holder.itemView as LinearLayout, row)
            is HubItemView.Books -> (holder.itemView as BooksRowView).apply {
                // Books are sized from the list width: with width 1080 the size is Point(360,
                // 462), because 1080 * 3 / 7 truncates 462.86 to 462. A width of 0 gives a zero
                // size.
                val size = Point(width / 3, width * 3 / 7)
                // The saved state is looked up by row.type. That type must be 5 for the
                // BooksRowView cast to hold, which matches the key 5 that onViewRecycled writes,
                // so only one books state is kept.
                bindBooks(size, row.items, false, { book -> this@PublicationsHubAdapter.listener?.onBookClicked(book) }, rowStates[row.type])
                booksRowListener = object : BooksRowView.BooksRowListener {
                    override fun onNearStart() {
                        // Reaching the start of the books row asks for more with no country.
                        this@PublicationsHubAdapter.listener?.onLoadMore(null)
                    }
                }
            }
            else -> Unit
        }
    }

    private fun bindSection(view: LinearLayout, row: HubItemView.Section) {
        val header = view.getChildAt(0) as PublicationsHeaderView
        header.bind(row.title)
        header.setOnClickListener {
            listener?.onNewspaperFilterClicked(HubItem.NewspaperFilter(row.filter))
        }
        val section = view.getChildAt(1) as PublicationsSectionView
        // idObject is the key under which onViewRecycled saves this section's scroll state.
        section.idObject = row.filter
        section.haveIssues = false
        // Restores the state saved for an equal filter, or passes null when there is none.
        section.bind(row.items.map { HubItemView.Publication(it) }, viewModel.baseUrl, rowStates[row.filter])
    }

    override fun onViewRecycled(holder: RowHolder) {
        super.onViewRecycled(holder)
        // The scroll position of a row is kept for when it is bound again.
        when (val view = holder.itemView) {
            is LinearLayout -> (view.getChildAt(1) as? PublicationsSectionView)?.let { section ->
                section.idObject?.let { rowStates[it] = section.getRecyclerState() }
                section.clearSubscriptions()
            }
            is BooksRowView -> {
                // The key is the literal 5, the books view type that onBindViewHolder reads back
                // through row.type.
                rowStates[5] = view.getRecyclerState()
                view.clearDisposables()
            }
        }
    }
}
