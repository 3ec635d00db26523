/*
 * Shows a catalog document as a rounded cover whose publication config comes from
 * Publication.fromDocument. The preview loads from the document's thumbnail image id. Actions go
 * through a DownloadStateController that either updates the item's loading state or opens a
 * rebuilt Document. bindView records analytics and then opens the reader directly.
 */
package com.evsanor.pressreader.android.download.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.core.UrlBuilder
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.glide.ImageSizeBuckets
import com.evsanor.pressreader.android.core.glide.util.ThumbnailKey
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper
import com.evsanor.pressreader.android.publications.model.Document
import com.evsanor.pressreader.android.thumbnail.NewspaperDownloadProgress
import com.evsanor.pressreader.android.transform.RoundedBitmapTransform
import com.evsanor.pressreader.android.transform.ScaledBitmapTransform
import io.reactivex.disposables.CompositeDisposable

class DocumentCover(
    subscription: CompositeDisposable,
    baseUrl: String,
    thumbnailWidth: Int,
    thumbnailHeight: Int,
    val document: Document,
    private val listPosition: Int
) : RoundedBitmapTransform(
    Publication.fromDocument(document), subscription, baseUrl, thumbnailWidth, thumbnailHeight, false, false, false
) {

    /**
     * Read once at construction from the app container; bindView sends the list position and title
     * through it.
     */
    private val analyticsTracker: TrackerDispatcher = AppContainer.peekInstance().permissionsAdapter
    /**
     * Used only by getPreviewImage to split the preview URL into the two parts of the thumbnail
     * cache key.
     */
    private val previewLoader = UrlBuilder()

    // Scale to the thumbnail height, widening to the minimum width when the result is too narrow
    override fun transformThumbnail(bitmap: Bitmap): Bitmap {
        // Example: thumbnailHeight 200 and a 100x400 bitmap give scale 0.5 and width 50. If
        // minWidth is 80, height grows to 200*80/50 = 320 and width becomes 80, so the aspect
        // ratio holds while the result grows taller than the thumbnail.
        val scale: Float = thumbnailHeight / bitmap.height.toFloat()
        var width = (bitmap.width * scale).toInt()
        var height = thumbnailHeight
        val minWidth = (thumbnailWidth * ScaledBitmapTransform.scaleFactor).toInt()
        if (width < minWidth) {
            height = (height.toFloat() * minWidth / width).toInt()
            width = minWidth
        }

        // Passing false as the filter flag turns off bilinear filtering; corners are rounded on
        // the scaled bitmap, not the source.
        return Bitmap.createScaledBitmap(bitmap, width, height, false).applyRoundedCorners()
    }

    /**
     * Null items are ignored in the Downloading and Cloud branches because of the safe calls. Any
     * other status opens a Document whose id is newspaper.cid, while the other six fields are
     * copied from document.
     */
    override fun createItemAction(): DownloadStateController = DownloadStateController(newspaper, subscription, contentSource) { activity, view, state ->
        when (state.status) {
            NewspaperDownloadProgress.ProgressState.Downloading -> state.item?.notifyReadingChanged()
            NewspaperDownloadProgress.ProgressState.Cloud -> state.item?.run { clearLoadingFlag(false) }
            else -> OpenNewspaperHelper.openDocument(
                Document(
                    newspaper.cid,
                    document.title,
                    document.language,
                    document.readingDirection,
                    document.ownerId,
                    document.thumbnail,
                    document.formats
                )
            )
        }
    }

    /**
     * Returns null when the document has no thumbnail image id or splitUrl fails; the width is
     * snapped to a size bucket by nearestLargeSize before the URL is split.
     */
    override fun getPreviewImage(): Any? {
        val ticket = document.thumbnail?.imageId ?: return null

        val params = UrlBuilder.Parameters(
            cid = newspaper.cid,
            width = ImageSizeBuckets.nearestLargeSize(thumbnailWidth)
        )
        val split = previewLoader.splitUrl(baseUrl + ticket, params) ?: return null

        return ThumbnailKey.create(split.first, split.second)
    }

    override fun bindView(context: Context, view: View, editMode: Boolean) {
        // The context must work as both Activity and BaseActivity, or the casts throw
        // ClassCastException. Analytics is sent before the reader opens, and editMode is not
        // consulted.
        analyticsTracker.requestPermission(context as Activity, listPosition, document.title)
        OpenNewspaperHelper.openDocumentInReader(context as BaseActivity, document)
    }
}
