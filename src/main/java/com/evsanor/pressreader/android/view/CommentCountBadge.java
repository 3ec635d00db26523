/*
 * Draws a comment-count badge, a rounded rectangle with a small tail, into an offscreen bitmap
 * sized by a zoom factor. The constructor captures the article's count and the first rectangle of
 * its lead text block as bounds. renderBadge rebuilds badgeBitmap and records the zoom and count
 * it was drawn for in badgeScale and cachedNumber. The three paints are static and shared by every
 * badge, so renderBadge sets textPaint's size before measuring.
 */
package com.evsanor.pressreader.android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.DimenIds;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.TextBlock;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.di.AppContainer;

public class CommentCountBadge {

    private static final TextPaint textPaint = new TextPaint();
    private static final Paint fillPaint = new Paint();
    private static final Paint accentPaint;
    protected final Article article;
    protected final int commentCount;
    protected RectF bounds;
    protected float badgeScale;
    protected Bitmap badgeBitmap;
    protected int cachedNumber;

    static {
        // Runs once at class load and reads colours through AppContainer, so its app context must
        // be available before the class is first used.
        fillPaint.setColor(AppContainer.peekInstance().getAppContext().getResources().getColor(ColorIds.badgeBackground));
        fillPaint.setAntiAlias(true);

        accentPaint = new Paint();
        accentPaint.setColor(AppContainer.peekInstance().getAppContext().getResources().getColor(ColorIds.badgeHighlight));
        accentPaint.setAntiAlias(true);

        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public CommentCountBadge(Article article) {
        this.article = article;
        this.commentCount = article.getCommentCount();

        // bounds stays null when the lead block has no rectangles; equals then matches only other
        // badges whose bounds are also null.
        TextBlock lead = article.getLeadOrFallback(false);
        if (lead.getRects() != null && lead.getRects().size() > 0) {
            this.bounds = new RectF(lead.getRects().get(0).toRect());
        }
    }

    protected void renderBadge(float zoom) {
        // sz is the padding unit and corner equals sz/√2. For example, zoom 1 and density 2
        // give sz 8 and corner ≈ 5.66.
        float sz = 4 * zoom * DisplayUtils.density;
        float corner = (float) Math.sqrt(sz * sz / 2);

        int fontPx = (int) AppContainer.peekInstance().getAppContext().getResources().getDimension(DimenIds.badgeTextSize);

        float fontSize = fontPx * zoom;

        String commentCountString = String.valueOf(commentCount);
        textPaint.setTextSize(fontSize);

        Rect textBounds = new Rect();
        textPaint.getTextBounds(commentCountString, 0, commentCountString.length(), textBounds);

        // Narrow counts are widened to a square: a 10×14 text box becomes 14×14, so a one-digit
        // badge is never narrower than it is tall.
        if (textBounds.width() < textBounds.height()) {
            //secure square
            textBounds.right = textBounds.left + textBounds.height();
        }

        float desiredWidth = textBounds.width() + sz * 2;

        // Height is the text height plus sz above and below, plus one more sz for the tail. With
        // sz 8 and a 14×14 text box this gives a 30×38 bitmap.
        RectF desiredRect = new RectF(0, 0, desiredWidth, textBounds.height() + sz * 2 + sz);

        // The previous bitmap is recycled before any size check, so an early return or a failed
        // allocation leaves badgeBitmap null.
        if (badgeBitmap != null) {
            badgeBitmap.recycle();
            badgeBitmap = null;
        }

        try {
            int width = (int) Math.ceil(desiredRect.width());
            int height = (int) Math.ceil(desiredRect.height());

            if (width < 1 || height < 1)
                return;

            badgeBitmap = Bitmap.createBitmap(width,
                    height,
                    Bitmap.Config.ARGB_8888);

            // Updated only after the allocation succeeds, so they describe the last bitmap that
            // was actually created.
            badgeScale = zoom;
            cachedNumber = this.commentCount;

        } catch (Throwable t) {
            t.printStackTrace();
            return;
        }
        Canvas c = new Canvas(badgeBitmap);

        // The body is a rounded rectangle over all but the bottom sz; the tail is a triangle from
        // (0, h−2sz) down to (0, h) and back to (sz, h−sz). In the 30×38 example the body is 30×30
        // and the tail spans y 22 to 38.
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, desiredRect.width(), desiredRect.height() - sz),
                corner,
                corner,
                Path.Direction.CCW);
        path.moveTo(0, desiredRect.height() - sz * 2);
        path.lineTo(0, desiredRect.height());
        path.lineTo(sz, desiredRect.height() - sz);
        path.close();
        // accentPaint is used when the article's spanZ is greater than its spanY; otherwise
        // fillPaint.
        c.drawPath(path, article.getSpanZ() > article.getSpanY() ? accentPaint : fillPaint);

        // textPaint aligns CENTER, so x is the badge's middle; the baseline sits sz plus the text
        // height from the top.
        c.drawText(commentCountString, desiredRect.width() / 2, sz + textBounds.height(), textPaint);

        c.save();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CommentCountBadge) {
            RectF other = ((CommentCountBadge) o).bounds;
            return bounds == null ? other == null : bounds.equals(other);
        }
        return false;
    }
}
