/*
 * Shows search results as a RecyclerView list of HubItemView entries: a sorting selector,
 * publication thumbnails, and a loading cell after the last entry that is not part of the
 * submitted list. getItemCount adds that extra row while hasLoader is true and the list is not
 * empty, and itemAt returns null for it, which getItemViewType maps to 16. Binding near the end of
 * the rows calls the view model's clearHistory. setHasLoader adds or drops the extra row and sends
 * the matching change notification. View types 4, 25 and 16 choose each row's layout, and every
 * row uses SortingViewHolder.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.extensions.getInflater
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.transform.RoundedBitmapTransform
import com.evsanor.pressreader.android.search.viewmodel.SearchViewModel
import com.evsanor.pressreader.android.v2.thumbnail.view.ThumbnailView
import io.reactivex.disposables.CompositeDisposable

class SearchResultsPublicationsAdapter(
    private val thumbnailSize: Point,
    private val fillHeight: Boolean,
    private val subscription: CompositeDisposable,
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: SearchViewModel,
    private val prefetchDistance: Int = viewModel.maxResults
) : ListAdapter<HubItemView<*>, SortingViewHolder>(DIFF_CALLBACK) {

    /**
     * Starts true, so the loading cell appears as soon as a non-empty list arrives; change it only
     * through setHasLoader so RecyclerView is notified.
     */
    private var hasLoader = true

    private class PublicationItem(private val publication: Publication,
                                  subscription: CompositeDisposable,
                                  baseUrl: String,
                                  width: Int,
                                  height: Int) : RoundedBitmapTransform(publication, subscription, baseUrl, width, height) {
        /**
         * Binds as the parent class does, then turns zoom off through the app container's
         * permissions adapter.
         */
        override fun bindView(context: Context, view: View, animate: Boolean) {
            super.bindView(context, view, animate)
            AppContainer.peekInstance().permissionsAdapter.setZoomEnabled(false)

        }
    }

    private fun createPublicationItem(publication: Publication) =
        PublicationItem(publication,
            subscription,
            viewModel.baseUrl,
            thumbnailSize.x,
            thumbnailSize.y)

    private fun createThumbnailView(context: Context, viewType: Int) : View = ThumbnailView(
        context, null
    ).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            if(fillHeight) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Guards the loader position: any index at or past the submitted list's size yields null
     * instead of calling getItem.
     */
    private fun itemAt(position: Int) = if (position < super.getItemCount()) getItem(position) else null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SortingViewHolder {
        return when (viewType) {
            // publication thumbnail
            4 -> {
                // The thumbnail view is created with the same layout rules as the other adapters,
                // and its width always wraps its content.
                SortingViewHolder(createThumbnailView(parent.context, viewType)).apply {
                    val thumbnailView = itemView as ThumbnailView
                }
            }
            // sorting selector
            25 -> SortingViewHolder(parent.getInflater().inflate(LayoutRes.sortingItem, parent, false))
            // loading cell
            16 -> SortingViewHolder(parent.getInflater().inflate(LayoutRes.prLoadingCell, parent, false))
            else -> throw IllegalArgumentException("SearchResultsPublicationsAdapter.createView invalid viewType $viewType")
        }
    }

    /**
     * Sorting rows keep their view; for every other holder, the image is reset only when its view
     * is a ThumbnailView, and the safe cast skips any other view.
     */
    override fun onViewRecycled(holder: SortingViewHolder) {
        super.onViewRecycled(holder)
        if (!holder.isSortingItem(viewModel, lifecycleOwner)) {
            (holder.itemView as? ThumbnailView)?.resetImage()
        }
    }

    /**
     * The loader row is counted only when there is at least one real item: 20 items give 21 with a
     * loader and 20 without, and an empty list gives 0 either way.
     */
    override fun getItemCount(): Int {
        return super.getItemCount().let {
            (if (it > 0) it + (if (hasLoader) 1 else 0) else 0)
        }
    }

    // Positions past the list show the loading cell
    override fun getItemViewType(position: Int): Int = itemAt(position)?.type ?: 16

    /**
     * The loader position has no item, so nothing is bound to it; a Publication row shows the
     * newspaper of its first item.
     */
    override fun onBindViewHolder(holder: SortingViewHolder, position: Int) {
        itemAt(position)?.let {
            when (it) {
               is HubItemView.Sorting -> holder.bind(viewModel, lifecycleOwner)
                is HubItemView.Publication -> with(holder.itemView as ThumbnailView) {
                    bind(createPublicationItem(it.firstItem().newspaper))
                }
            }
        }
        // Near the end of the rows, and only while a loader is shown, this calls the view model's
        // clearHistory. For example, with prefetchDistance 20 and itemCount 41, every bind above
        // position 31 calls it again. The distance defaults to the view model's maxResults.
        if (position > (itemCount - (prefetchDistance / 2)) && hasLoader) {
            viewModel.clearHistory ()
        }
    }

    fun setHasLoader(hasLoader: Boolean) {
        // also exposes the old value as it before the field is overwritten, so the old and new
        // values can be compared.
        this.hasLoader.also {
            this.hasLoader = hasLoader

            // Nothing is notified when the value is unchanged or the list is empty, since
            // getItemCount then ignores the loader anyway. Otherwise the row just past the list,
            // such as position 20 for 20 items, is inserted or removed.
            if (it != hasLoader && super.getItemCount() > 0) {
                if (hasLoader) {
                    notifyItemInserted(super.getItemCount())
                } else {
                    notifyItemRemoved(super.getItemCount())
                }
            }
        }
    }

    companion object {
        /**
         * Rows match by equality, and a matched pair counts as unchanged when equalsByIds holds
         * for it.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<HubItemView<*>>() {
            override fun areItemsTheSame(oldItem: HubItemView<*>, newItem: HubItemView<*>): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: HubItemView<*>, newItem: HubItemView<*>): Boolean {
                return oldItem.equalsByIds(newItem)
            }
        }
    }
}
