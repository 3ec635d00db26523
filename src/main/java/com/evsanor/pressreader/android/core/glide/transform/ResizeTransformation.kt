/*
 * A Glide transformation that scales every bitmap to the fixed width and height given, ignoring
 * the requested output size and the pool.
 */
package com.evsanor.pressreader.android.core.glide.transform

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class ResizeTransformation(private val width: Int, private val height: Int) : BitmapTransformation() {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        return Bitmap.createScaledBitmap(toTransform, width, height, false)
    }
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The cache key includes both dimensions, so results at different sizes are cached apart.
        messageDigest.update("${ResizeTransformation::class.java.name}-$width-$height".toByteArray(Charsets.UTF_8))
    }
}
