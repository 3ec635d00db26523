/*
 * A web view that can draw its content through a vertical alpha gradient when marked transparent.
 * When the flag is off, the canvas has no size, or the page is scrolled, it draws normally.
 * Otherwise it renders into an offscreen bitmap, masks it into a second bitmap, and draws that
 * bitmap. Both bitmaps are kept between frames and reallocated only when the canvas size changes.
 * The view also asks its parents not to intercept any touch.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class WebViewEx extends WebView {
    private boolean transparent;

    private Paint maskPaint;
    private Bitmap layerBitmap;
    private Bitmap composedBitmap;

    public WebViewEx(Context context,
                     AttributeSet attrs) {
        super(context, attrs);
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
    }

    /**
     * A new ARGB_8888 bitmap replaces one that is null, recycled, or a different size from the
     * canvas. Otherwise the same bitmap is reused.
     */
    private static Bitmap ensureBitmap(Bitmap bitmap, Canvas canvas) {
        if (bitmap == null ||
                bitmap.isRecycled() ||
                bitmap.getWidth() != canvas.getWidth() ||
                bitmap.getHeight() != canvas.getHeight()) {
            bitmap = Bitmap.createBitmap(canvas.getWidth(),
                    canvas.getHeight(),
                    Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    /**
     * With DST_IN the base bitmap is the destination and the gradient is the source. Each pixel
     * keeps its color scaled by the gradient's alpha at that row, from the first color at the top
     * to the second at the bottom.
     */
    public Bitmap applyFadeMask(Bitmap base, Bitmap composed) {
        // The composed bitmap is erased first, because drawPaint blends over whatever a previous
        // frame left in it.
        composed.eraseColor(Color.TRANSPARENT);
        Shader[] shaders = new Shader[]{
                new BitmapShader(base, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP),
                new LinearGradient(
                        0f, 0f,
                        0f, base.getHeight(),
                        Color.parseColor("#F5FFFFFF"),
                        Color.parseColor("#FFFFFFFF"), 
                        Shader.TileMode.CLAMP)
        };
        maskPaint.setShader(new ComposeShader(shaders[0], shaders[1], PorterDuff.Mode.DST_IN));
        Canvas c = new Canvas(composed);
        c.drawPaint(maskPaint);
        return composed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!transparent ||
                canvas.getWidth() <= 0 ||
                canvas.getHeight() <= 0 ||
                getScrollX() != 0 ||
                getScrollY() != 0) {
            // Dropping the reference makes the next masked frame allocate the layer bitmap again.
            layerBitmap = null;
            super.onDraw(canvas);
            return;
        }

        layerBitmap = ensureBitmap(layerBitmap, canvas);
        composedBitmap = ensureBitmap(composedBitmap, canvas);

        // The layer is erased each frame so that transparent parts of the page do not show the
        // previous frame.
        layerBitmap.eraseColor(Color.TRANSPARENT);
        Canvas layerCanvas = new Canvas(layerBitmap);
        super.onDraw(layerCanvas);

        Bitmap masked = applyFadeMask(layerBitmap, composedBitmap);
        canvas.drawBitmap(masked, 0f, 0f, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This runs on every event, so parent scroll containers never take over a gesture that
        // started in this view.
        requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);

    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

}
