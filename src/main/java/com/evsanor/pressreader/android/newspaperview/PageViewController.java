/*
 * Declares what a page view exposes for zoom and layout: minimum, fit and fit-width zoom levels,
 * scaled sizes and margins, edge alignment, hit testing, highlight overlay slots, and calls to
 * relayout, redraw or flash articles.
 */
package com.evsanor.pressreader.android.newspaperview;

public interface PageViewController {
    abstract  float getMinZoom();
    abstract void flashArticles();
    abstract boolean isFitWidth(float scale);
    abstract boolean isAlignedRight();
    abstract HighlightOverlay[] getSlots();
    abstract int getOffsetX();
    abstract void invalidateArticles();
    abstract float getFitWidthZoom();
    abstract int getMarginX(float scale);
    abstract boolean contains(float x, float y);
    abstract int getContentWidth();
    abstract boolean isAlignedLeft();
    abstract float getFitZoom(boolean fitWidth);
    abstract int getScaledHeight(float scale);
    abstract void updateLayout();
    abstract int getScaledWidth(float scale);
    abstract int getContentHeight();
    abstract boolean isFitWidthMode();
}
