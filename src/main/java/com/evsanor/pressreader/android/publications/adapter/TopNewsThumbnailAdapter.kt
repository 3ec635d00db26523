/*
 * Configures the newspaper filter grid for featured publications. A boolean resource decides
 * whether each thumbnail shows its control panel, and each publication's thumbnail is built as a
 * ScaledBitmapTransform.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.graphics.Point
import android.view.ViewGroup

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.resources.BoolRes
import com.evsanor.pressreader.android.transform.ScaledBitmapTransform
import com.evsanor.pressreader.android.v2.thumbnail.view.ThumbnailView

open class TopNewsThumbnailAdapter(
    baseUrl: String,
    pageSize: Point,
    subscription: io.reactivex.disposables.CompositeDisposable
) : NewspaperFilterAdapter(
        baseUrl,
        pageSize,
        true,
    subscription,
    NewspaperFilter.Mode.Featured
) {

    override fun createThumbnailView(parent: ViewGroup): ThumbnailView {
        return super.createThumbnailView(parent).apply {
            showControlPanel = resources.getBoolean(BoolRes.thumbnailShowControlPanel)
        }
    }

    /**
     * Uses the base URL, page size, subscription and showDate held by the parent adapter, passing
     * the page size's x and then y.
     */
    override fun createNewspaperThumbnail(newspaper: Publication): ScaledBitmapTransform {
        return ScaledBitmapTransform(
            newspaper,
            subscription,
            baseUrl,
            pageSize.x, pageSize.y,
            showDate
        )
    }
}
