/*
 * Produces covers at the loaded bitmap's own size, like the default cover. The caller chooses
 * fillHeight and roundedCorners, while the remaining flag stays false.
 */
package com.evsanor.pressreader.android.download.ui

import android.graphics.Bitmap
import com.evsanor.pressreader.android.core.PublicationConfig
import com.evsanor.pressreader.android.transform.RoundedBitmapTransform
import io.reactivex.disposables.CompositeDisposable

class FullBitmapCover(
    newspaper: PublicationConfig,
    subscription: CompositeDisposable,
    baseUrl: String,
    thumbnailWidth: Int,
    thumbnailHeight: Int,
    fillHeight: Boolean,
    roundedCorners: Boolean
) : RoundedBitmapTransform(
    newspaper,
    subscription,
    baseUrl,
    thumbnailWidth,
    thumbnailHeight,
    fillHeight,
    false,
    roundedCorners
) {

    /**
     * The full region is kept at its original width and height, so this method does no scaling
     * before applyRoundedCorners.
     */
    override fun transformThumbnail(bitmap: Bitmap): Bitmap = bitmap
        .let { Bitmap.createBitmap(it, 0, 0, it.width, it.height) }
        .applyRoundedCorners()
}
