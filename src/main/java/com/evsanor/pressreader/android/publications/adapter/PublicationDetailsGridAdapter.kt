/*
 * Shows a view model's issues as a grid of clickable newspaper covers, with optional header rows
 * and a trailing loading cell that drives paging. While loadingCellVisible is true, getItemCount
 * adds one slot past the list. getItemAt returns null for that slot, and getItemViewType maps it
 * to the loading type. Binding a row near the end asks the view model to reload issues. Recycled
 * holders either drop their observers or clear their image.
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
import com.evsanor.pressreader.android.transform.ClickableNewspaperTransform
import com.evsanor.pressreader.android.search.viewmodel.PublicationDetailsViewModel
import com.evsanor.pressreader.android.v2.thumbnail.view.ThumbnailView
import com.evsanor.pressreader.android.v2.thumbnail.view.applyNewspaperSettings

class PublicationDetailsGridAdapter(
    private val thumbnailSize: Point,
    private val matchParentHeight: Boolean,
    private val subscription: io.reactivex.disposables.CompositeDisposable,
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: PublicationDetailsViewModel,
    private val showTitle: Boolean,
    private val columnCount: Int = viewModel.maxDays,
) : ListAdapter<HubItemView<*>, PublicationAdapterViewHolder>(diffCallback) {

    /**
     * Notifies only on a real change in a non-empty list, at the index just past the last item;
     * with 10 items, turning it off reports removal of position 10, and turning it on reports
     * insertion there.
     */
    var loadingCellVisible: Boolean = true
        set(value) {
            val previous = field
            field = value
            if (previous != value && super.getItemCount() > 0) {
                if (previous) {
                    notifyItemRemoved(super.getItemCount())
                } else {
                    notifyItemInserted(super.getItemCount())
                }
            }
        }

    var showDate = false

    /**
     * Positions at or past the backing list size, that is the loading slot, give null.
     */
    private fun getItemAt(position: Int) = if (position < super.getItemCount()) getItem(position) else null

    // The loading cell takes one extra row after the items
    override fun getItemCount(): Int {
        val size = super.getItemCount()

        // An empty list shows no loading cell; 10 items with the cell visible give 11.
        return if (size > 0) size + if (loadingCellVisible) 1 else 0 else 0
    }

    /**
     * The null slot maps to type 16, which onCreateViewHolder inflates as the loading cell.
     */
    override fun getItemViewType(position: Int): Int =
        getItemAt(position)?.type ?: 16

    /**
     * showDate and the catalog setting for direct issue opening are read each time a cover is
     * built, so later changes reach only rows bound afterwards.
     */
    private fun createPublicationView(newspaper: Publication) =
        ClickableNewspaperTransform(
            showTitle,
            viewModel,
            newspaper,
            subscription,
            viewModel.baseUrl,
            thumbnailSize.x,
            thumbnailSize.y,
            showDate,
            AppContainer.peekInstance().coreServices.catalogSettings.issueOpenOrderAllowDirectOpen
        )

    private fun createPlaceholderView(context: Context, viewType: Int): View =
        ThumbnailView(context, null).apply {
            layoutParams =
                RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, if (matchParentHeight) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PublicationAdapterViewHolder {
        return when (viewType) {
            15 -> PublicationAdapterViewHolder(parent.getInflater().inflate(LayoutRes.publication_details_service_selection, parent, false))
            14 -> PublicationAdapterViewHolder(parent.getInflater().inflate(LayoutRes.publication_details_autodownload, parent, false))
            16 -> PublicationAdapterViewHolder(parent.getInflater().inflate(LayoutRes.pr_loading_cell, parent, false))

            // Type 4 is the only cover type here, and its thumbnail always shows the date in place
            // of the title.
            4 -> PublicationAdapterViewHolder(createPlaceholderView(parent.context, viewType)).apply {
                (itemView as ThumbnailView).replaceTitleWithDate = true
            }

            else -> throw IllegalArgumentException("PublicationDetailsGridAdapter.createView invalid viewType $viewType")
        }
    }

    override fun onViewRecycled(holder: PublicationAdapterViewHolder) {
        super.onViewRecycled(holder)
        // When unbindObservers returns false, the holder is treated as a possible cover, and its
        // image is reset if it is a ThumbnailView.
        if (!holder.unbindObservers(viewModel, lifecycleOwner)) {
            if (holder.itemView is ThumbnailView) {
                (holder.itemView as ThumbnailView).resetImage()
            }
        }
    }

    override fun onBindViewHolder(holder: PublicationAdapterViewHolder, position: Int) {
        // The loading slot gives a null item and matches no branch, so it binds nothing but still
        // reaches the paging check below.
        when (val item = getItemAt(position)) {
            is HubItemView.ServiceSelectionHeader -> holder.bindLatest(viewModel, lifecycleOwner)
            is HubItemView.AutoDownloadHeader -> holder.bindSwitch(viewModel, lifecycleOwner)
            is HubItemView.Publication -> {
                (holder.itemView as ThumbnailView).apply {
                    val newspaper = item.firstItem()
                    applyNewspaperSettings(newspaper)
                    bind(createPublicationView(newspaper.newspaper))
                }
            }
        }

        // Ask for more items when the end of the list comes near
        if (position > itemCount - 5) {
            // itemCount includes the loading cell; with 21 rows this runs for positions 17 to 20,
            // and again on every bind of those positions.
            viewModel.reloadIssues()
        }
    }

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<HubItemView<*>>() {

            override fun areContentsTheSame(oldItem: HubItemView<*>, newItem: HubItemView<*>): Boolean =
                oldItem == newItem

            // Same row when the ids match; rebound only when full equality differs.
            override fun areItemsTheSame(oldItem: HubItemView<*>, newItem: HubItemView<*>): Boolean =
                oldItem.equalsByIds(newItem)
        }
    }
}
