/*
 * Draws one image centered on the canvas, scaled to a target width with its aspect ratio kept.
 * Until setAlpha is called it draws a shared, faint placeholder loaded once from app resources.
 * The first setAlpha call gives this instance its own copy, so alpha changes never reach the
 * shared one. The target width is a caller-set fixed width or else a fraction of the canvas width.
 */
package com.evsanor.pressreader.android.onboarding;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.di.AppContainer;

public class WatermarkDrawable extends Drawable {
    private static final Drawable placeholderDrawable = AppContainer.peekInstance().getAppContext().getResources().getDrawable(DrawableIds.onboarding_watermark).mutate();

    static {
        // Alpha runs from 0 to 255, so 25 leaves the shared placeholder mostly transparent.
        placeholderDrawable.setAlpha(25);
    }

    private float widthDivisor = 0;
    private int fixedWidth = 0;
    private Drawable drawable;

    private int computeWidth(Canvas canvas) {
        if (fixedWidth != 0) {
            return fixedWidth;
        }

        // A zero divisor falls back to 2, so a 1080 px wide canvas gives a 540 px wide image.
        float divisor = (widthDivisor == 0) ? 2f : widthDivisor;
        return (int) ((float) canvas.getWidth() / divisor);
    }

    /**
     * @param fixedWidth Fixed width. If not zero, it will override default behaviour.
     */
    public void setFixedWidth(int fixedWidth) {
        this.fixedWidth = fixedWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable d = (drawable != null) ? drawable : placeholderDrawable;
        final int widthToFill = computeWidth(canvas);
        int resultWidth = widthToFill;
        // Height follows the intrinsic ratio: a 200 by 100 image drawn 540 px wide becomes 270 px
        // tall.
        int resultHeight = (int) ((float) resultWidth * ((float) d.getIntrinsicHeight()) / (float) d.getIntrinsicWidth());

        Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        // Centering: on a 1080 px canvas a 540 px image starts at left 270.
        bounds.left = (canvas.getWidth() - resultWidth)/2;
        bounds.right = bounds.left + resultWidth;
        bounds.top = (canvas.getHeight() - resultHeight)/2;
        bounds.bottom = bounds.top + resultHeight;

        d.setBounds(bounds);
        d.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        if (drawable == null) {
            // Copies the placeholder so this alpha stays local to this drawable; draw then uses
            // the copy.
            drawable = placeholderDrawable.getConstantState().newDrawable().mutate();
        }

        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // we don't support color filter
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
