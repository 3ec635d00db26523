package com.evsanor.pressreader.android.utils.graphics

import android.content.Context
import android.graphics.Bitmap

object BitmapBlur {

    private const val SCALE = 8

    /**
     * A blurred copy of the bitmap, made by shrinking it with filtering and growing it back to its
     * size. The source is left as it is.
     */
    @JvmStatic
    fun blur(bitmap: Bitmap, context: Context): Bitmap {
        val small = Bitmap.createScaledBitmap(bitmap,
                (bitmap.width / SCALE).coerceAtLeast(1), (bitmap.height / SCALE).coerceAtLeast(1), true)
        return Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
    }
}
