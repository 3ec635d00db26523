/*
 * Draws an article's comment-count badge as a page highlight. draw rebuilds the badge bitmap when
 * needed and centers it on the right edge of the article bounds, resting on the top edge.
 * containsPoint hit-tests the same area. Bounds are in page units and are multiplied by scale to
 * get screen units.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.view.CommentCountBadge;

public class ArticleHighlight extends CommentCountBadge implements Highlightable {
    public ArticleHighlight(Article article) {
        super(article);
    }

    @Override
    public RectF getRect() {
        return bounds;
    }

    @Override
    public RectF draw(Canvas canvas, float originX, float originY,
                      float scale, float density, boolean isSelected, float fade) {
        // A comment count of 0 draws no badge.
        if (commentCount == 0)
            return null;

        // The badge bitmap is rebuilt only when the scale or comment count changes, or when there is
        // no bitmap yet.
        if (badgeScale != scale ||
                cachedNumber != commentCount ||
                badgeBitmap == null) {

            // The badge is rendered at scale divided by density, so the bitmap tracks the zoom and
            // the device density separately.
            renderBadge(scale / density);
        }

        if (badgeBitmap != null && bounds != null)
            canvas.drawBitmap(
                    badgeBitmap,
                    originX + (bounds.right * scale) - badgeBitmap.getWidth() / 2,
                    originY + (bounds.top * scale) - badgeBitmap.getHeight(),
                    null);
        // Returning null means drawRegions never adds a badge to its output list.
        return null;
    }

    @Override
    public boolean intersects(RectF rect, float scale) {
        // Scales the page-unit bounds into the caller's units. RectF.intersect alters only this
        // temporary rect and reports whether the two overlap.
        return new RectF(bounds.left * scale,
                bounds.top * scale,
                bounds.right * scale,
                bounds.bottom * scale)
                .intersect(rect);
    }

    @Override
    public Object getTag() {
        return article;
    }

    /**
     * The bounds are exclusive. For example, with bounds.right 100, scale 2 and a 40 px wide
     * badge, x must lie strictly between 180 and 220.
     */
    public boolean containsPoint(float x, float y, float scale) {
        return badgeBitmap != null
                && x > ((bounds.right * scale) - (badgeBitmap.getWidth() / 2))
                && x < ((bounds.right * scale) + (badgeBitmap.getWidth() / 2))
                && y > ((bounds.top * scale) - badgeBitmap.getHeight())
                && y < (bounds.top * scale);
    }
}
