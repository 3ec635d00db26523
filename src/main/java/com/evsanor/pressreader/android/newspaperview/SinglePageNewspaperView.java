/*
 * Shows one newspaper page at a time, with the pages on either side loaded for swiping. Three
 * PageBox instances hold the previous, current and next pages, and updateSlotPosition rotates them
 * once a horizontal drag passes a threshold. After a turn it loads the side that was emptied and
 * resets zoom to the new page's fit zoom. Zoom, offsets and the current page are fields of the
 * base view, and the boxes read them to size, centre and draw their page. updateView must create
 * the boxes before setCurrentPage or a swipe uses them.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.tracking.model.IssueEvent;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

import java.lang.ref.WeakReference;

public class SinglePageNewspaperView extends BaseRenderView {
    /**
     * A page turn swaps these references rather than copying pages; the box that drops off the far
     * side is recycled.
     */
    private PageBox nextBox;
    private PageBox prevBox;
    private PageBox currentBox;

    public SinglePageNewspaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sets up the gesture, double-tap and scale detectors and the touch listener; the page
        // boxes come later from updateView.
        onZoomFinished();
    }

    /**
     * Runs after a rotation: re-reads the per-issue fit-width choice, resets zoom to the new
     * page's fit zoom, reloads its hotspots and articles, and tells the listener.
     */
    private void updateLayout() {
        fitWidth = isFitWidth2();
        zoom = currentBox.getFitZoom(fitWidth);
        refreshCurrentBox();
        postInvalidate();
        if (getListener() != null)
            getListener().onPageChanged(currentPage);
    }

    @Override
    protected boolean updateSlotPosition() {
        if (isScaling()) {
            return false;
        }
        Page currentRenderedPage = currentBox.renderState.page;
        // A rightward drag turns back once offsetX passes the current margin plus half the
        // previous page's fitted width; with margin 0 and width 1000 that is past 500.
        if (offsetX > 0 && velocityX > 0 && prevBox.getContentWidth() >= 1) {
            if (offsetX >= (currentBox.getOffsetX() + (prevBox.getScaledWidth(prevBox.getFitZoom(fitWidth)) / 2))) {
                currentPage = prevBox.renderState.page;
                nextBox.recycle();
                nextBox = currentBox;
                currentBox = prevBox;
                onBeforePrevPage();
                // Re-bases the origin on the new page so nothing jumps: offsetX 600 with width
                // 1000 becomes -400 minus PAGE_GAP.
                offsetX = offsetX - currentBox.getScaledWidth(currentBox.getFitZoom(fitWidth)) - PAGE_GAP;
                offsetY = 0;
                updateLayout();
                return true;
            }
        }
        if (offsetX < 0 && velocityX < 0 && nextBox.getContentWidth() >= 1) {
            float xrange = Math.abs(offsetX);
            int xoffset;
            // In fit-width mode the drag must exceed the current width less twice the next page's
            // margin; otherwise half the current width less the next page's offset, e.g. 900 / 2 -
            // 90 = 360.
            if (isFitWidth()) {
                xoffset = 2 * nextBox.getMarginX(nextBox.getFitZoom(fitWidth));
                xoffset = currentBox.getContentWidth() - xoffset;
            } else {
                xoffset = (currentBox.getContentWidth() / 2) - nextBox.getOffsetX();
            }
            if (xrange > xoffset) {
                currentPage = nextBox.renderState.page;
                prevBox.recycle();
                prevBox = currentBox;
                currentBox = nextBox;

                onBeforeNextPage();
                // prevBox now holds the old page, so its width re-bases the origin: width 900 and
                // offsetX -400 give 500 plus PAGE_GAP.
                offsetX = prevBox.getContentWidth() + offsetX + PAGE_GAP;
                offsetY = 0;

                updateLayout();

                return true;
            }
        }
        // Without boundary pages the first and last pages cannot be dragged past: an overscroll
        // starts the edge animation and snaps offsetX to the view edge when zoomed past fit width,
        // or to the centring margin otherwise.
        if (currentRenderedPage != null && !hasBoundaryPages()) {
            if (currentRenderedPage.isFirstPage() || currentRenderedPage.isLastPage()) {
                float pageWidth = currentRenderedPage.getBounds().toRectF(zoom).width();
                if (offsetX + pageWidth + currentBox.getOffsetX() < getViewWidth() && currentRenderedPage.isLastPage()) {
                    animateRightEdge();
                    if (currentBox.isFitWidth(zoom)) {
                        offsetX = getViewWidth() - pageWidth;
                    } else {
                        offsetX = currentBox.getOffsetX();
                    }
                } else if (offsetX > currentBox.getOffsetX() && currentRenderedPage.isFirstPage()) {
                    animateLeftEdge();
                    if (currentBox.isFitWidth(zoom)) {
                        offsetX = 0;
                    } else {
                        // On the first page in centred mode, the snap happens only while the drag
                        // is still moving right.
                        if (velocityX > 0)
                            offsetX = currentBox.getOffsetX();
                    }
                }
            }
        }
        return false;
    }

    protected void refreshCurrentBox() {
        currentBox.reset();
        currentBox.invalidateArticles();
    }

    /**
     * The preference is stored per issue and defaults to true. Writes in onFitWidthChanged must
     * use the same key.
     */
    protected boolean isFitWidth2() {
        // With no current page there is no issue to build the key from, so fit-width is off.
        if (currentPage == null) return false;
        final SharedPreferences prefs = AppContainer.peekInstance().getUserProvider().getPreferences();
        return prefs.getBoolean(String.format("Newspaperview_fitwidth_single_%s", currentPage.getIssueLayout().getLibraryItem().getCid()), true);
    }

    @Override
    protected void onLongTap(MotionEvent e) {
        if (currentPage != null && isGestureEnabled() && isShown() && isIdle() && getListener() != null) {
            Page originalPage = currentBox.renderState.page;
            if (originalPage == null) {
                originalPage = currentPage;
            }
            // Maps screen to unscaled page coordinates: rawX 540, offsetX 40 and zoom 2 give x
            // 250; Y also loses the top padding and vertical margin.
            float x = (e.getRawX() - offsetX) / zoom;
            float y = (e.getRawY() - getPaddingTop() - offsetY - verticalMargin(currentPage, zoom)) / zoom;
            dispatchTap(e, originalPage, x, y);
        }
    }

    @Override
    protected void onZoomFinished() {
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                if (currentPage == null) {
                    return false;
                }

                HighlightOverlay originalPage = currentBox.renderState;
                if (originalPage.page == null || originalPage.page.getBounds() == null)
                    return false;

                float pageX = e.getRawX() - offsetX;

                // r1 stays empty, so nothing is subtracted, unless the view does not fit system
                // windows and the decor is not laid out fullscreen; then the visible frame's top
                // is taken off rawY.
                Rect r1 = new Rect();
                if (!getFitsSystemWindows() && (ScreenNavigator.findActivity(getContext()).getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0) {
                    ScreenNavigator.findActivity(getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(r1);
                }
                float pageY = e.getRawY() - r1.top - getPaddingTop();

                // Unlike a long tap, these coordinates are relative to the page origin but not
                // divided by zoom.
                return handleSlotTap(originalPage, pageX, pageY - offsetY - verticalMargin(currentPage, zoom), true, true);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                notifyScroll();

                // Taps in the top padding or margin above the page are ignored, and the margin is
                // removed from Y before zooming.
                float vm = verticalMargin(currentPage, zoom);
                if (e.getRawY() <= getPaddingTop() + vm) return false; // not inside the page

                if (!canZoomToArticle()) {
                    showUnavailableDialog();
                    return false;
                }

                return animateZoom(currentBox, fitWidth, null, e.getRawX(), e.getRawY() - vm, null);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        // An IllegalArgumentException from the framework detector is printed and the event
        // reported as unhandled instead of propagating.
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                try {
                    return super.onTouchEvent(event);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };

        setOnTouchListener(new TouchListener());
    }

    @Override
    public void updateView() {
        currentBox = new PageBox();
        nextBox = new PageBox();
        prevBox = new PageBox();
    }

    @Override
    protected void onBeforeNextPage(boolean onMainThread) {
        // After a rotation in updateSlotPosition, nextBox can alias currentBox. Loading into it without
        // replacing it would overwrite the page on screen.
        if (nextBox == currentBox) {
            nextBox = new PageBox();
        }

        // Loads the page after the current one; the code below handles the last page or no page.
        if (currentPage != null && !currentPage.isLastPage()) {
            if (hasBoundaryPages() && currentPage.isLastPage()) {
                nextBox.setPage(getPageNPlus1(), onMainThread);
                return;
            }
            nextBox.setPage(currentPage.getFollowingPage(), onMainThread);
            return;
        }

        // A fresh box means no trailing page is drawn; only with boundary pages does the last real
        // page get one from getPageNPlus1.
        nextBox = new PageBox();

        if (hasBoundaryPages()) {
            if (currentPage != null && currentPage.isLastPage() && !currentPage.isPlaceholder()) {
                nextBox.setPage(getPageNPlus1(), onMainThread);
            }
        }
    }

    @Override
    protected void onBeforePrevPage(boolean onMainThread) {
        // After a rotation in updateSlotPosition, prevBox can alias currentBox. It needs a fresh box
        // before a page is loaded.
        if (prevBox == currentBox) {
            prevBox = new PageBox();
        }

        // Mirrors onBeforeNextPage: loads the preceding page, or leaves prevBox empty at the first
        // page unless boundary pages supply getPage0.
        if (currentPage != null && !currentPage.isFirstPage()) {
            if (hasBoundaryPages() && currentPage.isFirstPage()) {
                prevBox.setPage(getPage0(), onMainThread);
                return;
            }

            prevBox.setPage(currentPage.getPrecedingPage(), onMainThread);
            return;
        }

        prevBox = new PageBox();

        if (hasBoundaryPages()) {
            if (currentPage != null && currentPage.isFirstPage() && !currentPage.isPlaceholder()) {
                prevBox.setPage(getPage0(), onMainThread);
            }
        }
    }

    @Override
    public PageViewController getDisplayBox() {
        return currentBox;
    }

    @Override
    protected PageViewController getPageDisplayView() {
        return currentBox;
    }

    @Override
    public IssueEvent.PageFrame[] getRenderViewReadingMapData() {
        // Gives the visible area as fractions of the page: offsetX -200 on a 2000-pixel page is a
        // left edge of 0.1, and a 1080-pixel view covers 0.54. Zoom is reported as a percentage of
        // density and relative to fit zoom.
        IssueEvent.PageFrame[] pages = new IssueEvent.PageFrame[1];
        if (currentBox != null) {
            pages[0] = new IssueEvent.PageFrame(
                    -offsetX / currentBox.getContentWidth(),
                    -offsetY / currentBox.getContentHeight(),
                    (float) getViewWidth() / currentBox.getContentWidth(),
                    (float) getViewHeight() / currentBox.getContentHeight(),
                    100 * zoom / DisplayUtils.density,
                    zoom / currentBox.getFitZoom(fitWidth),
                    1,
                    currentPage.getNumber());
        }
        return pages;
    }

    @Override
    protected PageViewController getSiblingBoxNext() {
        return nextBox;
    }

    @Override
    protected PageViewController getSiblingBoxPrev() {
        return prevBox;
    }

    @Override
    public void releaseResources() {
        if (currentBox != null) {
            currentBox.recycle();
        }
        super.releaseResources();
    }

    /**
     * One slot of the three-page strip: wraps a HighlightOverlay and works out the fit-height and
     * fit-width zooms for its page against the view size.
     */
    private class PageBox implements PageViewController {

        private final HighlightOverlay renderState;
        private float maxScale;
        private float scale;

        private PageBox() {
            renderState = createPageSlot();
        }

        /**
         * Off the main thread the page already shown is skipped; on it the page always reloads.
         * Layout is recomputed before a tile-aligned, view-sized bitmap is requested at fit zoom.
         */
        private void setPage(Page page, boolean onMainThread) {
            if (!onMainThread && renderState.page == page) {
                return;
            }
            renderState.setPage(page);

            updateLayout();

            Rect rect = alignToTiles(new Rect(0, 0, getViewWidth(), getViewHeight()));
            if (renderState.page != null) {
                renderState.requestBitmap(new TileRequest(renderState.page.getNumber(), rect, getFitZoom(fitWidth)));
            }
        }

        @Override
        public void updateLayout() {
            // scale is the fit-height zoom and maxScale the fit-width zoom; scale is clamped to
            // maxScale when wider, or in landscape. A 1080x1920 view and a 1000x1500 page give
            // 1.28, clamped to 1.08.
            scale = 0;

            float viewHeight = getViewHeight();
            float viewWidth = getViewWidth();

            if (renderState.page != null) {
                scale = viewHeight / renderState.page.getBounds().height;
            }

            // With no page the width is 0; this is float division, so it does not throw.
            maxScale = viewWidth / getScaledWidth(1);

            if (scale > maxScale || viewHeight < viewWidth) {
                scale = maxScale;
            }
        }

        @Override
        public boolean isFitWidthMode() {
            return fitWidth;
        }

        @Override
        public float getMinZoom() {
            return scale;
        }

        @Override
        public float getFitWidthZoom() {
            return maxScale;
        }

        @Override
        public float getFitZoom(boolean fitWidth) {
            return fitWidth ? maxScale : scale;
        }

        public void reset() {
            renderState.collectHotspots();
            flashArticles();
        }

        @Override
        public void flashArticles() {
            compositeDisposable.add(renderState.startPulseTimer(new WeakReference<>(SinglePageNewspaperView.this)));
        }

        @Override
        public boolean isFitWidth(float scale) {
            // True only when both zooms are non-zero and scale exceeds the fit-width zoom, so the
            // page is wider than the view.
            return (scale == 0 || maxScale == 0 || scale <= maxScale) ? false : true;
        }

        @Override
        public int getScaledHeight(float scale) {
            Page page = renderState.page;
            if (page == null)
                return 0;

            return (int) page.getBounds().toRectF(scale).height();
        }

        @Override
        public int getScaledWidth(float scale) {
            Page page = renderState.page;
            if (page == null)
                return 0;

            return (int) page.getBounds().toRectF(scale).width();
        }

        @Override
        public int getMarginX(float scale) {
            if (!isFitWidth(scale)) {
                // Centres the page: 900 pixels in a 1080-pixel view leaves 90 each side; an
                // overflowing page gets 0.
                return (getViewWidth() - getScaledWidth(scale)) / 2;
            }
            return 0;
        }

        @Override
        public int getContentHeight() {
            // Sizes use the view's live zoom, not this box's fit zoom, so a sibling reports its
            // size at the current page's zoom.
            return getScaledHeight(SinglePageNewspaperView.this.zoom);
        }

        @Override
        public int getContentWidth() {
            return getScaledWidth(SinglePageNewspaperView.this.zoom);
        }

        @Override
        public int getOffsetX() {
            int pageCount;
            pageCount = getMarginX(SinglePageNewspaperView.this.zoom);
            return pageCount;
        }

        public void draw(Canvas canvas, float x, float y, float scale, boolean compensateHightlightOffset) {
            if (renderState.page != null && !renderState.page.isPlaceholder()) {
                renderState.drawContent(canvas, scale, x, y, compensateHightlightOffset);

                if (controller != null && renderState.canShowOn(controller)) {
                    // The logo is centred with the content width at the view's zoom, not the scale
                    // passed in.
                    getNewspaperRenderView().showLogo(
                            renderState.page.getNumber(),
                            x + getContentWidth() / 2.0F, renderState.isActive(),
                            renderState.matches(controller));
                }

                int overlaySize = renderState.getPageWidth(scale);
                renderState.drawHandle(canvas, x, y, overlaySize, overlaySize, true);
            }
        }

        @Override
        public boolean isAlignedRight() {
            // Expects a loaded page; the page is used without a null check.
            return renderState.page.isLastPage();
        }

        @Override
        public boolean contains(float x, float y) {
            return true;
        }

        public void recycle() {
            renderState.release();
        }

        @Override
        public boolean isAlignedLeft() {
            return renderState.page.isFirstPage();
        }

        @Override
        public void invalidateArticles() {
            renderState.collectArticles();
        }

        @Override
        public HighlightOverlay[] getSlots() {
            HighlightOverlay renderState = this.renderState;
            return renderState != null ? new HighlightOverlay[] { renderState } : null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Logos are cleared each frame and added again by the boxes that draw them.
        getNewspaperRenderView().resetLogos();

        if (currentBox == null || currentBox.renderState.page == null)
            return;

        if (highlightedArticle == null) {
            highlightArticle = false;
        }

        // draw the current page
        float vm = verticalMargin(currentBox.renderState.page, zoom);
        // The current page uses the view's zoom and offsets; the siblings below use their own fit
        // zoom and no vertical offset.
        currentBox.draw(canvas, offsetX, offsetY + getPaddingTop() + vm, zoom, true);

        // article highlight rectangles
        if (!isScaling() && highlightArticle) {
            float startY = offsetY + getPaddingTop() + (currentPage.getBounds().y * zoom);
            float highlightScale = zoom;
            if (currentBox.renderState != null && currentBox.renderState.page != null
                    && highlightedArticle != null
                    && highlightedArticle.getAltLayout().getNumber() == currentBox.renderState.page.getNumber()) {
                // When the highlighted article's alternate layout is the rendered page, rectangles
                // scale by currentPage's height over the rendered height: 1500 over 1000 at zoom 1
                // gives 1.5.
                highlightScale = zoom * currentPage.getBounds().height / currentBox.renderState.page.getBounds().height;
                startY = offsetY + getPaddingTop() + (currentBox.renderState.page.getBounds().y * zoom);
            }
            drawHighlightedArticle(canvas, offsetX, startY + vm, highlightScale);
        }

        // draw the next page
        if (nextBox.getContentWidth() > 0) {
            float offset = getSiblingNextX();
            nextBox.draw(canvas, offset, getPaddingTop() + verticalMargin(nextBox.renderState.page, nextBox.getFitZoom(fitWidth)), nextBox.getFitZoom(fitWidth), false);
        }

        // draw the prev page
        if (prevBox.getContentWidth() > 0) {
            float offset = getSiblingPrevX();
            prevBox.draw(canvas, offset, getPaddingTop() + verticalMargin(prevBox.renderState.page, prevBox.getFitZoom(fitWidth)), prevBox.getFitZoom(fitWidth), false);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onFitWidthChanged(boolean fitWidth) {
        // apply saves asynchronously; currentPage must be set to build the key.
        final SharedPreferences prefs = AppContainer.peekInstance().getUserProvider().getPreferences();
        prefs.edit().putBoolean(String.format("Newspaperview_fitwidth_single_%s", currentPage.getIssueLayout().getLibraryItem().getCid()), fitWidth).apply();
    }

    @Override
    public void setCurrentPage(Page page, boolean applyLayout) {
        if (page == null) return;

        highlightedArticle = null;
        currentPage = page;

        // applyLayout is passed as onMainThread, so true makes the box reload even the same page.
        currentBox.setPage(page, applyLayout);
        pageChanged = true;

        // Must follow setting currentPage, which supplies the preference key, and setPage, whose
        // layout gives the fit zoom read next.
        fitWidth = isFitWidth2();

        zoom = currentBox.getFitZoom(fitWidth);
        offsetX = currentBox.getOffsetX();
        offsetY = 0;

        // Neighbours are loaded only when the base class reports fit-width is off.
        if (!isFitWidth()) {
            onBeforeNextPage(applyLayout);
            onBeforePrevPage(applyLayout);
        }

        refreshCurrentBox();
        postInvalidate();

        if (getListener() != null)
            getListener().onPageChanged(page);
    }

    @Override
    public boolean isSinglePageMode() {
        return true;
    }
}
