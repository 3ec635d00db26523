package com.evsanor.pressreader.android.transform

import android.graphics.Bitmap

import com.evsanor.pressreader.android.core.PublicationConfig
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.di.AppContainer

/**
 * Scales the cover to the target height, widening it to at least [scaleFactor] of the target width.
 */
open class ScaledBitmapTransform(
    newspaper: PublicationConfig,
    subscription: io.reactivex.disposables.CompositeDisposable,
    baseUrl: String,
    width: Int,
    height: Int,
    maxWidth: Boolean = false,
    maxHeight: Boolean = false
) : RoundedBitmapTransform(newspaper, subscription, baseUrl, width, height, maxWidth, maxHeight, false, NewspaperFilter.Mode.All) {
    private val scalingEnabled = AppContainer.peekInstance().coreServices.oemBuildParams.scaleFeaturedThumbnailHeightToPageHeight
    companion object Companion {
        val scaleFactor: Double = 0.7
    }

    override fun transformThumbnail(bitmap: Bitmap): Bitmap {
        // When scaling is disabled, the parent's width-based scaling is used.
        if (!scalingEnabled) {
            return super.transformThumbnail(bitmap)
        }

        // Example: thumbnailHeight 300 and a 200x600 bitmap give width 100. With thumbnailWidth 200 the
        // minimum is 140, so the cover becomes 140x420 and is then cropped back to height 300.
        val scale = thumbnailHeight.toFloat() / bitmap.height
        var newWidth = (bitmap.width * scale).toInt()
        var newHeight = thumbnailHeight
        val targetMinWidth = (thumbnailWidth * scaleFactor).toInt()
        if (newWidth < targetMinWidth) {
            newHeight = (newHeight.toFloat() * targetMinWidth / newWidth).toInt()
            newWidth = targetMinWidth
        }
        val resized = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false)
        return resized.applyRoundedCorners()
    }
}
