/*
 * Extends the publication adapter with two header rows backed by the view model and with clickable
 * newspaper covers. createView inflates the header layouts for their types and leaves every other
 * type to the base class. Every holder is a PublicationAdapterViewHolder. Header rows bind
 * observers to the view model under the lifecycle owner when bound and drop them when recycled.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.extensions.getInflater
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.transform.ClickableNewspaperTransform
import com.evsanor.pressreader.android.transform.RoundedBitmapTransform
import com.evsanor.pressreader.android.search.viewmodel.PublicationDetailsViewModel
import com.evsanor.pressreader.android.v2.thumbnail.view.ThumbnailView

/**
 * The base URL comes from the view model, and no book helper or book service is passed, so both
 * stay null.
 */
open class PublicationDetailsAdapter(
    pageSize: Point,
    matchParentHeight: Boolean,
    subscription: io.reactivex.disposables.CompositeDisposable,
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: PublicationDetailsViewModel,
    private val showServiceSelection: Boolean,
    mode: NewspaperFilter.Mode,
    private val replaceTitleWithDate: Boolean,
    private val openIssueFromStart: Boolean
) : PublicationAdapter(
    baseUrl = viewModel.baseUrl,
    pageSize = pageSize,
    matchParentHeight = matchParentHeight,
    subscription = subscription,
    mode = mode
) {

    /**
     * Newspaper covers become ClickableNewspaperTransform, given the view model and the
     * service-selection and open-from-start options along with the current showDate and
     * showDownload.
     */
    override fun createNewspaperThumbnail(newspaper: Publication): RoundedBitmapTransform =
        ClickableNewspaperTransform(
            showServiceSelection,
            viewModel,
            newspaper,
            subscription,
            baseUrl,
            pageSize.x,
            pageSize.y,
            showDate,
            showDownload,
            openIssueFromStart
        )

    override fun createThumbnailView(parent: ViewGroup): ThumbnailView {
        return super.createThumbnailView(parent).apply {
            // The qualified this is needed because inside apply an unqualified name would resolve
            // to the view's own property.
            replaceTitleWithDate = this@PublicationDetailsAdapter.replaceTitleWithDate
        }
    }

    override fun createView(parent: ViewGroup, viewType: Int): View {
        return when (viewType) {
            15 -> parent.getInflater().inflate(LayoutRes.publication_details_service_selection, parent, false)
            14 -> parent.getInflater().inflate(LayoutRes.publication_details_autodownload, parent, false)
            else -> super.createView(parent, viewType)
        }
    }

    /**
     * Always creates this holder subclass, which the casts in onViewRecycled and onBindViewHolder
     * rely on.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PublicationViewHolder =
        PublicationAdapterViewHolder(createView(parent, viewType))

    /**
     * Runs unbindObservers for every recycled holder, after the base class has reset any thumbnail
     * image.
     */
    override fun onViewRecycled(holder: PublicationViewHolder) {
        super.onViewRecycled(holder)
        (holder as PublicationAdapterViewHolder).unbindObservers(viewModel, lifecycleOwner)
    }

    override fun onBindViewHolder(holder: PublicationViewHolder, position: Int) {
        // Header rows bind here and skip the base binding, which has no branch for them.
        when (getItem(position)) {
            is HubItemView.ServiceSelectionHeader -> (holder as PublicationAdapterViewHolder).bindLatest(viewModel, lifecycleOwner)
            is HubItemView.AutoDownloadHeader -> (holder as PublicationAdapterViewHolder).bindSwitch(viewModel, lifecycleOwner)
            else -> super.onBindViewHolder(holder, position)
        }
    }
}
