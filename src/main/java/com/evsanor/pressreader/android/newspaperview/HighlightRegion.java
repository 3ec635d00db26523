/*
 * Draws one highlighted page rectangle in a style picked by its kind: an underline, a padded
 * nine-patch shadow or gradient frame with animated corner strokes, or a media item. The rect is
 * kept in unscaled page coordinates, and draw scales and offsets it before drawInRect renders it.
 * Paints and drawables are static and shared by every instance, and each draw resets the stroke
 * width, alpha or bounds it uses.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;

import com.evsanor.pressreader.android.core.article.PageMediaItem;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.di.AppContainer;

public class HighlightRegion implements Highlightable {
    private final static Paint strokePaint = new Paint();
    private final static Paint highlightPaint = new Paint();
    private static final Rect framePadding = new Rect();
    private static final Rect shadowPadding = new Rect();
    private static final GradientDrawable frameDrawable;
    private static final NinePatchDrawable shadowDrawable;

    private static final Paint borderPaint;

    static {
        // Needs an AppContainer instance with an app context at the moment the class is first
        // loaded.
        final int highlightColor = AppContainer.peekInstance().getAppContext().getResources().getColor(ColorIds.HIGHLIGHT);
        strokePaint.setColor(AppContainer.peekInstance().getAppContext().getResources().getColor(ColorIds.STROKE));
        highlightPaint.setColor(highlightColor);
        highlightPaint.setStrokeWidth(DisplayUtils.dpToPx(2));

        frameDrawable = ((GradientDrawable) AppContainer.peekInstance().getAppContext().getResources().getDrawable(DrawableIds.FRAME));
        // ANDing with the mask keeps the RGB bytes and can only clear alpha bits, so the frame
        // fill is never more opaque than the highlight color.
        final int mask = 0x17FFFFFF;
        frameDrawable.setColor(highlightColor & mask);
        frameDrawable.getPadding(framePadding);

        shadowDrawable = ((NinePatchDrawable) AppContainer.peekInstance().getAppContext().getResources().getDrawable(DrawableIds.SHADOW));
        shadowDrawable.getPadding(shadowPadding);

        borderPaint = new Paint();
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3.0f);
    }

    /**
     * Kinds tested in drawInRect; any other value falls to the gradient frame branch.
     */
    public static final int SHADOW = 2;
    public static final int MEDIA = 3;
    public static final int FRAME = 1;

    /**
     * Strokes start at the four corners and grow along the edges as alpha rises to 0.5, then fade.
     * At alpha 0.25 each stroke covers half its edge fully opaque, and at 0.75 it covers the full
     * edge with alpha (int)(255 - 127.5) = 127.
     */
    private void drawCorners(Canvas c, RectF rect, float alpha) {
        float corner = Math.min(alpha, .5f) * 2;
        int cornerAlpha = alpha > 0.5 ? (int) (255 - (255 * ((2 * alpha - 1)))) : 255;
        // Nothing is drawn at alpha 1, leaving only the frame.
        if (alpha < 1) {
            highlightPaint.setAlpha(cornerAlpha);
            c.drawLine(rect.left, rect.bottom, rect.left, rect.bottom - (rect.bottom - rect.top) * corner, highlightPaint);
            c.drawLine(rect.right, rect.bottom, rect.right - (rect.right - rect.left) * corner, rect.bottom, highlightPaint);

            c.drawLine(rect.right, rect.top, rect.right, rect.top + (rect.bottom - rect.top) * corner, highlightPaint);
            c.drawLine(rect.left, rect.top, rect.left + (rect.right - rect.left) * corner, rect.top, highlightPaint);
        }
    }

    private Object tag;
    private RectF rect;
    private final int kind;

    @Override
    public RectF getRect() {
        return rect;
    }

    public HighlightRegion(RectF rect, int kind, Object tag) {
        this.rect = rect;
        this.kind = kind;
        this.tag = tag;
    }

    public HighlightRegion(int kind) {
        this.kind = kind;
    }

    @Override
    public RectF draw(android.graphics.Canvas c, float dx, float dy, float scale, float screenScale, boolean inAnimation, float progress) {
        // Each edge is scaled, then shifted by dx or dy. drawInRect may clamp or pad this rect in
        // place, and the returned rect carries those changes.
        RectF rect = new RectF(this.rect.left * scale + dx, this.rect.top * scale + dy, this.rect.right * scale + dx, this.rect.bottom * scale + dy);
        drawInRect(c, rect, scale, progress);
        if (inAnimation) {
            c.drawRect(rect, borderPaint);
        }
        return rect;
    }

    @Override
    public boolean intersects(RectF visibleRects, float scale) {
        // Works in scaled page space without the dx/dy offset; intersect alters only this
        // temporary copy.
        RectF currentRect = new RectF(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
        return currentRect.intersect(visibleRects);
    }

    @Override
    public Object getTag() {
        return tag;
    }

    public void drawInRect(Canvas c, RectF rect, float scale, float alpha) {

        // FRAME draws only a bottom underline whose width follows scale.
        if (kind == FRAME) {

            // At scale 2 the slack is 6, so a left edge at -20 is pulled to -6.
            float correction = 3 * scale;

            if (rect.left < -correction) {
                rect.left = -correction;
            }
            if (rect.top < -correction) {
                rect.top = -correction;
            }
            if (rect.right > c.getWidth() + correction) {
                rect.right = c.getWidth() + correction;
            }
            if (rect.bottom > c.getHeight() + correction) {
                rect.bottom = c.getHeight() + correction;
            }
            if (rect.width() <= 0 || rect.height() <= 0) {
                return;
            }
            strokePaint.setStrokeWidth(scale * 1.0f);
            c.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, strokePaint);
        } else if (kind == MEDIA) {
            ((PageMediaItem) tag).drawWithMargins(c, null, scale, rect, shadowPadding);
        } else {
            Drawable frame = kind == SHADOW ? shadowDrawable : frameDrawable;
            Rect padding = kind == SHADOW ? shadowPadding : framePadding;

            // Grows the rect by the drawable padding, so a left padding of 8 moves a left edge of
            // 100 to 92. The clamps below leave at most that padding off-screen.
            float l = rect.left - padding.left;
            float r = rect.right + padding.right;
            float t = rect.top - padding.top;
            float b = rect.bottom + padding.bottom;

            rect.left = l;
            rect.right = r;
            rect.top = t;
            rect.bottom = b;

            if (l < -padding.left) {
                rect.left = -padding.left;
            }
            if (t < -padding.top) {
                rect.top = -padding.top;
            }
            if (r > c.getWidth() + padding.right) {
                rect.right = c.getWidth() + padding.right;
            }
            if (rect.bottom > c.getHeight() + padding.bottom) {
                rect.bottom = c.getHeight() + padding.bottom;
            }
            // A rect that the clamping collapses is not drawn.
            if (rect.width() <= 0 || rect.height() <= 0) {
                return;
            }
            frame.setAlpha((int) (255 * alpha));
            frame.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
            frame.draw(c);
            drawCorners(c, rect, alpha);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only the rect decides equality, so kind and tag are ignored; objects that are not
        // regions fall back to identity.
        return o instanceof HighlightRegion ? (((HighlightRegion) o).rect.equals(rect)) : super.equals(o);
    }

    @Override
    public int hashCode() {
        return rect.hashCode();
    }

    /**
     * Strict comparisons exclude the edges, and the point must be in scaled page space without any
     * offset.
     */
    public boolean containsPoint(float x, float y, float scale) {
        return x > rect.left * scale
                && x < rect.right * scale
                && y > rect.top * scale
                && y < rect.bottom * scale;
    }

    public int getKind() {
        return kind;
    }
}
