package com.evsanor.pressreader.android.transform

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF

import com.evsanor.pressreader.android.core.PublicationConfig
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.download.ui.NewspaperOpenHandler
import com.evsanor.pressreader.android.resources.DimenRes

/**
 * Scales a cover to the target width and rounds its corners.
 */
open class RoundedBitmapTransform(
    newspaper: PublicationConfig,
    subscription: io.reactivex.disposables.CompositeDisposable,
    baseUrl: String,
    width: Int,
    height: Int,
    noResize: Boolean = false,
    withOverflow: Boolean = false,
    openFromStart: Boolean = false,
    mode: NewspaperFilter.Mode = NewspaperFilter.Mode.All
) : NewspaperOpenHandler(newspaper, subscription, baseUrl, width, height, noResize, withOverflow, openFromStart, mode) {

    /**
     * Scale by provided width. Do not try to fill provided height.
     */
    private var fillHeight: Boolean = false

    private val cornerRadius: Float =
        AppContainer.peekInstance().appContext.resources.getDimension(DimenRes.cornerRadius)

    protected fun Bitmap.applyRoundedCorners(): Bitmap {
        val b = this
        // Height is capped at thumbnailHeight, and bitmaps that are shorter keep their full height.
        // Width is never cropped.
        val h = if (b.height <= thumbnailHeight) b.height else thumbnailHeight
        val cropped = Bitmap.createBitmap(b, 0, 0, b.width, h)
        val conf = Bitmap.Config.ARGB_8888
        val r = Bitmap.createBitmap(cropped.width, cropped.height, conf)
        val c = Canvas(r)

        val paint = Paint()
        val rect = Rect(0, 0, cropped.width, cropped.height)
        val rectF = RectF(rect)

        paint.isAntiAlias = true
        c.drawARGB(0, 0, 0, 0)
        c.drawRoundRect(rectF, cornerRadius, cornerRadius, paint)

        // SRC_IN keeps the cover only where the rounded mask was drawn, which leaves the corners
        // transparent. The mask must be drawn before this mode is set.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        c.drawBitmap(cropped, rect, rect, paint)

        c.setBitmap(null)
        return r
    }

    override fun transformThumbnail(bitmap: Bitmap): Bitmap {
        val targetWidth = thumbnailWidth
        // This height keeps the aspect ratio: a 400x600 bitmap with thumbnailWidth 200 gives 300.
        val targetHeight = (bitmap.height*(thumbnailWidth.toFloat() /bitmap.width)).toInt()

        // When the scaled height is below thumbnailHeight, it is stretched to thumbnailHeight and the
        // aspect ratio is lost. Taller results are cropped later in applyRoundedCorners.
        val resized = Bitmap.createScaledBitmap(bitmap, targetWidth, if (fillHeight || targetHeight >= thumbnailHeight) targetHeight else thumbnailHeight, false)
        return resized.applyRoundedCorners()
    }

}
