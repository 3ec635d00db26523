/*
 * Produces rounded-corner covers at the loaded bitmap's own size. All three boolean flags of
 * RoundedBitmapTransform are fixed to false, and a fresh Publication is used when no config is
 * passed.
 */
package com.evsanor.pressreader.android.download.ui

import android.graphics.Bitmap
import com.evsanor.pressreader.android.core.PublicationConfig
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.transform.RoundedBitmapTransform
import io.reactivex.disposables.CompositeDisposable

class DefaultBitmapCover(
    subscription: CompositeDisposable,
    baseUrl: String,
    thumbnailWidth: Int,
    thumbnailHeight: Int,
    newspaper: PublicationConfig = Publication()
) : RoundedBitmapTransform(
    newspaper,
    subscription,
    baseUrl,
    thumbnailWidth,
    thumbnailHeight,
    false,
    false,
    false
) {

    /**
     * The full bitmap region is taken at its original width and height, so this method does no
     * scaling before applyRoundedCorners.
     */
    override fun transformThumbnail(bitmap: Bitmap): Bitmap = bitmap
        .let { Bitmap.createBitmap(it, 0, 0, it.width, it.height) }
        .applyRoundedCorners()
}
