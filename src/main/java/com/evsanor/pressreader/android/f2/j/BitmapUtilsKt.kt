/*
 * Bitmap helpers: a repeated RenderScript blur that writes into a copy, and a matrix scale that
 * fits the image inside a target box while keeping its aspect ratio.
 */
package com.evsanor.pressreader.android.f2.j

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

private const val BLUR_RADIUS = 25f

fun Bitmap.blurBitmap(context: Context): Bitmap {
    val bitmap = Bitmap.createBitmap(this)
    val renderScript = RenderScript.create(context)
    val scriptIntrinsicBlur = ScriptIntrinsicBlur.create(
        renderScript,
        Element.U8_4(renderScript)
    )
    val source = Allocation.createFromBitmap(renderScript, this)
    var input = source
    var output = Allocation.createFromBitmap(renderScript, bitmap)
    (0..10).forEach {
        scriptIntrinsicBlur.setRadius(BLUR_RADIUS)
        scriptIntrinsicBlur.setInput(input)
        scriptIntrinsicBlur.forEach(output)
        output.copyTo(bitmap)
        input = output
    }
    // All RenderScript objects are destroyed after the final copy, so only the returned bitmap
    // outlives the call.
    source.destroy()
    output.destroy()
    scriptIntrinsicBlur.destroy()
    renderScript.destroy()
    return bitmap
}

/**
 * Takes height before width. A 200x100 bitmap fitted to width 100 and height 100 scales by 0.5 to
 * 100x50.
 */
fun Bitmap.scaleBitmap(height: Int, width: Int): Bitmap {
    val matrix = Matrix().apply {
        setRectToRect(
            RectF(0f, 0f, this@scaleBitmap.width.toFloat(), this@scaleBitmap.height.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            Matrix.ScaleToFit.CENTER
        )
    }

    return Bitmap.createBitmap(
        this,
        0,
        0,
        this.width,
        this.height,
        matrix,
        true
    )
}
