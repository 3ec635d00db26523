/*
 * Animates a highlight rectangle over a page preview. Each step interpolates the rectangle, then
 * redraws the shared fog bitmap as a translucent black layer with a rounded hole where the
 * rectangle lies, and invalidates the ImageView that shows it.
 */
package com.evsanor.pressreader.android.radio.fog

import android.animation.TypeEvaluator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Region
import android.os.Build
import android.widget.ImageView

class FogRectEvaluator(
    private val pagePreviewFog: ImageView,
    private val fogBitmap: Bitmap
) : TypeEvaluator<RectF> {

    override fun evaluate(fraction: Float, startValue: RectF, endValue: RectF): RectF {
        // Each delta is truncated to whole pixels by toInt; for example left 10 to 25 at fraction
        // 0.5 gives 10 + 7 = 17, not 17.5.
        val newLeft = startValue.left + ((endValue.left - startValue.left) * fraction).toInt()
        val newTop = startValue.top + ((endValue.top - startValue.top) * fraction).toInt()
        val newRight = startValue.right + ((endValue.right - startValue.right) * fraction).toInt()
        val newBottom = startValue.bottom + ((endValue.bottom - startValue.bottom) * fraction).toInt()


        val rect = RectF(newLeft, newTop, newRight, newBottom)

        val roundPath = Path()
        roundPath.addRoundRect(rect, 4f, 4f, Path.Direction.CW)
        val c = Canvas(fogBitmap)
        // The whole bitmap is cleared first so the hole from the previous frame does not linger.
        c.drawColor(0x00000000, PorterDuff.Mode.CLEAR)


        // Both branches limit drawing to the area outside the rounded rectangle; API 26 and later
        // use clipOutPath, older levels an XOR region clip.
        if (Build.VERSION.SDK_INT >= 26) {
            c.clipOutPath(roundPath)
        } else {
            c.clipPath(roundPath, Region.Op.XOR)
        }
        c.drawARGB(0x88, 0, 0, 0)

        pagePreviewFog.invalidate()
        return rect
    }
}
