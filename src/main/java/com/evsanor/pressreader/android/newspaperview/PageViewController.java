package com.evsanor.pressreader.android.newspaperview;

/**
 * Contract of a paged, zoomable view: scale and zoom control, page lookup by position, overlays
 * and readiness.
 */
public interface PageViewController {
    abstract  float getScale();
    abstract void resetZoom();
    abstract boolean canScaleTo(float scale);
    abstract boolean isZoomed();
    abstract HighlightOverlay[] getOverlays();
    abstract int getPageCount();
    abstract void stopAnimation();
    abstract float getMinScale();
    abstract int pageAtX(float x);
    abstract boolean hitTest(float x, float y);
    abstract int getCurrentPage();
    abstract boolean isAnimating();
    abstract float getOffset(boolean orientation);
    abstract int indexOfPage(float offset);
    abstract void updateLayout();
    abstract int pageForY(float y);
    abstract int getVisiblePageCount();
    abstract boolean isReady();
}
