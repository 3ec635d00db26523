/*
 * Shows catalog categories as fixed-size tiles with a title and a Glide-loaded image, and reports
 * taps to a listener. The list, an optional filter, the tile size and the padding are all set at
 * construction. onCreateViewHolder inflates and pads each tile, and the holder fixes its size.
 * bind then fills the tile for its position, and a tap passes the bound Category and the adapter's
 * filter to the CategoryListener.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evsanor.pressreader.android.core.catalog.Category
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds

class CategoriesAdapter(
    private val categories: List<HubItem.Category>,
    val baseUrl: String?,
    val filter: NewspaperFilter? = null,
    private val itemWidth: Int = DisplayUtils.dpToPx(250),
    private val itemHeight: Int = DisplayUtils.dpToPx(90),
    private val padding: Int = 0
) : RecyclerView.Adapter<CategoriesAdapter.CategoryViewHolder>() {

    var listener: CategoryListener? = null

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bind(categories[position].category)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CategoryViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutRes.categoryItem, parent, false).also {
                // The same padding goes on all four sides, so a padding of 8 takes 16 px off the
                // content in each direction.
                it.setPadding(padding, padding, padding, padding)
            },
            itemWidth,
            itemHeight
        )

    override fun getItemCount(): Int = categories.size

    inner class CategoryViewHolder(
        itemView: View,
        itemWidth: Int,
        itemHeight: Int
    ) : RecyclerView.ViewHolder(itemView) {
        private lateinit var category: Category
        private val imageView: ImageView = itemView.findViewById(ViewIds.image)
        private val titleView: TextView = itemView.findViewById(ViewIds.title)

        init {
            // This runs once per created holder rather than per bind, because every tile gets the
            // same size.
            itemView.layoutParams = FrameLayout.LayoutParams(itemWidth, itemHeight)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        }

        fun bind(cat: Category) {
            category = cat
            titleView.text = cat.displayName

            // TextUtils.isEmpty is true for a null or empty id, so such a category gets no image
            // request. Otherwise the URL is baseUrl followed by cat-, the id and .jpg, so id 12
            // ends in cat-12.jpg.
            if (!TextUtils.isEmpty(cat.categoryId)) {
                Glide.with(imageView)
                    .load("${baseUrl}cat-${cat.categoryId}.jpg")
                    .into(imageView)
            } else {
                // Clearing the request matters on a recycled holder. Without it, a load started
                // for an earlier category could still land in this ImageView.
                Glide.with(imageView).clear(imageView)
                imageView.setImageDrawable(null)
            }

            // The listener is read when the tap happens, so one set after binding still receives
            // it.
            itemView.setOnClickListener {
                listener?.onCategorySelected(cat, filter)
            }
        }
    }

    interface CategoryListener {
        fun onCategorySelected(category: Category, filter: NewspaperFilter?)
    }
}
