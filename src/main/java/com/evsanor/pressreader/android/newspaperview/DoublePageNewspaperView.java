package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;

import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.article.SinglePage;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.tracking.model.IssueEvent;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

import java.lang.ref.WeakReference;

public class DoublePageNewspaperView extends BaseRenderView {
    /**
     * Sibling spreads are anchored this far from the view edge.
     */
    public static final float pageGap = BaseRenderView.EDGE_MARGIN + NewspaperView.sliderWidth();
    /**
     * 5 px at baseScale 1, 10 px at baseScale 2.
     */
    public final static float touchSlop = 5f * DisplayUtils.baseScale;
    private SpreadBox nextSpread, currentSpread, prevSpread;
    private final Drawable shadowDrawable;

    private class SpreadBox implements PageViewController {
        private final HighlightOverlay leftSlot = createPageSlot();
        private final HighlightOverlay rightSlot = createPageSlot();
        private float maxScale, minScale;

        /**
         * isZoomed and isAnimating always inspect currentSpread, not this box. True for a lone
         * left page in right-to-left order or a lone right page in left-to-right order.
         */
        private boolean isLeftAligned() {
            return rightToLeft ? isZoomed() : isAnimating();
        }

        private void setPages(Page leftPage, Page rightPage, boolean animate) {
            // Same pages and no forced refresh means nothing to rebuild; animate doubles as the
            // force flag.
            if (!animate && leftSlot.page == leftPage && rightSlot.page == rightPage) {
                return;
            }
            leftSlot.setPage(leftPage);
            rightSlot.setPage(rightPage);
            // Must run before the tile requests, because getOffset(fitWidth) returns maxScale or
            // minScale as computed here.
            updateLayout();

            // Each page is given half the view width as its tile destination.
            Rect destination = alignToTiles(new Rect(0, 0, getViewWidth() / 2, getViewHeight()));

            if (leftSlot.page != null) {
                leftSlot.attachListener(new TileRequest(leftSlot.page.getNumber(), destination, getOffset(fitWidth)));
            }
            if (rightSlot.page != null) {
                rightSlot.attachListener(new TileRequest(rightSlot.page.getNumber(), destination, getOffset(fitWidth)));
            }
        }

        private float getAnchorX() {
            return rightToLeft ? getRightAlignedOffset() : pageGap;
        }

        public int getSpreadWidth(float scale) {
            return (int) (leftSlot.page != null ? leftSlot.page.getBounds().getScaledRect(scale).width() : 0)
                    + (int) (rightSlot.page != null ? rightSlot.page.getBounds().getScaledRect(scale).width() : 0);
        }

        public float getRightPageWidth() {
            if (rightSlot == null || rightSlot.page == null) {
                return 0;
            }

            if (leftSlot == null || leftSlot.page == null) {
                return rightSlot.page.getBounds().getScaledRect(zoom).width();
            }

            // Right page is scaled to the left page's height: heights 1000 and 800 at zoom 0.5
            // give scale 0.625.
            float rightPageScale = zoom * leftSlot.page.getBounds().height / rightSlot.page.getBounds().height;
            return rightSlot.page.getBounds().getScaledRect(rightPageScale).width();
        }

        /**
         * Draw the spread at its offsets.
         */
        public void drawSpread(Canvas canvas, float x, float y, float scale, boolean isFromUserInput) {
            if (leftSlot.page == null && rightSlot.page == null) {
                return;
            }

            // With a single page, t1 and t2 are the same rect, so verticalRatio equals scale.
            RectF t1 = (leftSlot.page != null ? leftSlot.page : rightSlot.page).getBounds().getScaledRect(scale);
            RectF t2 = (rightSlot.page != null ? rightSlot.page : leftSlot.page).getBounds().getScaledRect(scale);

            if (!(leftSlot.page instanceof SinglePage)) {
                leftSlot.drawContent(canvas, scale, x, y, isFromUserInput);
                if (leftSlot.page != null && leftSlot.canShowOn(pageScale)) {
                    getNewspaperRenderView().showPageOverlay(
                            leftSlot.page.getNumber(), 
                            x + getLeftPageWidth() / 2,
                            leftSlot.getHandleBounds(),
                            leftSlot.matches(pageScale)
                    );
                }
            }
            if (!(rightSlot.page instanceof SinglePage)) {
                // t1 is already scaled, so this equals scale * leftHeight / rightHeight: heights
                // 1000 and 800 at scale 0.5 give t1 500, t2 400, ratio 0.625, and both pages
                // render 500 tall.
                float verticalRatio = t1.height() * scale / t2.height();
                rightSlot.drawContent(canvas, verticalRatio, x + (leftSlot.page != null ? t1.width() : 0), y, isFromUserInput);
                if (rightSlot.page != null && rightSlot.canShowOn(pageScale)) {
                    getNewspaperRenderView().showPageOverlay(
                            rightSlot.page.getNumber(),
                            x + (leftSlot.page != null ? t1.width() : 0) + getRightPageWidth() / 2,
                            rightSlot.getHandleBounds(),
                            rightSlot.matches(pageScale)
                    );
                }
            }

            // The seam shadow is drawn only when both pages exist, centred on the seam within ±173
            // * scale and inset by y at top and bottom.
            if (isPdfMode() && leftSlot.page != null && rightSlot.page != null) {
                shadowDrawable.setBounds(
                        (int) (x + t1.width() - 173 * scale),
                        Math.round(y),
                        (int) (x + t1.width() + 173 * scale),
                        getHeight() - Math.round(y)
                );
                shadowDrawable.draw(canvas);
            }

            // Handles are drawn last so they sit above the shadow; a zero width means the slot is
            // empty.
            int leftWidth = leftSlot.getPageWidth(scale);
            int rightWidth = rightSlot.getPageWidth(scale);
            int totalWidth = leftWidth + rightWidth;
            if (leftWidth > 0) {
                leftSlot.drawHandle(canvas, x, y, leftWidth, totalWidth, false);
            }
            if (rightWidth > 0) {
                rightSlot.drawHandle(canvas, x, y, rightWidth, totalWidth, true);
            }
        }

        public void releasePages() {
            leftSlot.release();
            rightSlot.release();
        }

        @Override
        public float getScale() {
            return minScale;
        }

        @Override
        public void resetZoom() {
            // Weak references let the scheduler hold timers without keeping the view reachable.
            pulseScheduler.schedule(
                    leftSlot.startPulseTimer(new WeakReference<>(DoublePageNewspaperView.this)),
                    rightSlot.startPulseTimer(new WeakReference<>(DoublePageNewspaperView.this))
            );
        }

        @Override
        public boolean canScaleTo(float scale) {
            // False while scale or maxScale is 0, so an unlaid-out spread never counts as
            // over-zoomed.
            return scale != 0 && maxScale != 0 && scale > maxScale;
        }

        @Override
        public boolean isZoomed() {
            return currentSpread.leftSlot.page != null && currentSpread.rightSlot.page == null;
        }

        @Override
        public HighlightOverlay[] getPageSlots() {
            return new HighlightOverlay[] {leftSlot, rightSlot};
        }

        @Override
        public int getPageCount() {
            return pageAtX(zoom);
        }

        @Override
        public void stopAnimation() {
            leftSlot.collectArticles();
            rightSlot.collectArticles();
        }

        @Override
        public float getMinScale() {
            return maxScale;
        }

        @Override
        public int pageAtX(float scale) {
            if (canScaleTo(scale)) {
                return 0;
            }

            // Horizontal margin that centres the spread: view 1000 and spread 800 give 100. It is
            // 0 once the zoom is beyond maxScale.
            return (getViewWidth() - pageForY(scale)) / 2;
        }

        @Override
        public boolean hitTest(float x, float y) {
            if (canScaleTo(zoom)) {
                return true;
            }

            // An aligned spread starts at the anchor; otherwise at the centring margin. touchSlop
            // widens the target on both sides.
            float leftEdgeOffset = isLeftAligned() ? getAnchorX() : getPageCount();

            return x > leftEdgeOffset - touchSlop && x < leftEdgeOffset + getSpreadWidth(zoom) + touchSlop;
        }

        @Override
        public int getCurrentPage() {
            return pageForY(zoom);
        }

        @Override
        public boolean isAnimating() {
            return currentSpread.leftSlot.page == null && currentSpread.rightSlot.page != null;
        }

        @Override
        public float getOffset(boolean fitWidth) {
            // maxScale fits the spread's width, minScale fits the tallest page's height.
            return fitWidth ? maxScale : minScale;
        }

        @Override
        public int indexOfPage(float scale) {
            if (leftSlot.page == null && rightSlot.page == null) {
                return 0;
            }

            return (int) (leftSlot.page == null ? rightSlot.page : leftSlot.page).getBounds().getScaledRect(scale).height();
        }

        @Override
        public void updateLayout() {
            // An empty spread or an unsized view leaves minScale at 0 and maxScale unchanged;
            // canScaleTo treats a zero maxScale as "cannot scale".
            minScale = 0;
            float canvasHeight = getViewHeight();
            float canvasWidth = getViewWidth();
            if (canvasHeight > 0 && canvasWidth > 0) {
                if (leftSlot.page != null) {
                    minScale = Math.max(minScale, canvasHeight / leftSlot.page.getBounds().height);
                }
                if (rightSlot.page != null) {
                    minScale = Math.max(minScale, canvasHeight / rightSlot.page.getBounds().height);
                }

                float referenceWidth = pageForY(1);
                // A lone page is measured as half of a full spread.
                if (leftSlot.page == null
                        || rightSlot.page == null && DoublePageNewspaperView.this.isRightToLeft()) {
                    referenceWidth *= 2;
                }
                maxScale = canvasWidth / referenceWidth;
                // Keeps minScale <= maxScale, so fitting the height never zooms past fitting the
                // width.
                if (minScale > maxScale) {
                    minScale = maxScale;
                }
            }
        }

        @Override
        public int pageForY(float scale) {
            if (leftSlot.page == null && rightSlot.page == null) {
                return 0;
            }

            Page firstPage = leftSlot.page != null ? leftSlot.page : rightSlot.page;
            float firstPageWidth = leftSlot.page != null ? firstPage.getBounds().getScaledRect(scale).width() : 0;
            Page lastPage = rightSlot.page != null ? rightSlot.page : leftSlot.page;
            // In right-to-left order a missing right page adds no width. Otherwise the last page
            // is scaled to the first page's height, and a lone left page is counted as both first
            // and last.
            float lastPageWidth = isRightToLeft() && rightSlot.page == null ? 0 :
                    lastPage.getBounds().getScaledRect(scale * firstPage.getBounds().height / lastPage.getBounds().height).width();

            return (int) (firstPageWidth + lastPageWidth);
        }

        @Override
        public int getVisiblePageCount() {
            return indexOfPage(zoom);
        }

        @Override
        public boolean isReady() {
            return fitWidth;
        }

        public void reloadPages() {
            leftSlot.collectHotspots();
            rightSlot.collectHotspots();
            resetZoom();
        }

        public float getLeftPageWidth() {
            if (leftSlot != null && leftSlot.page != null) {
                return leftSlot.page.getBounds().getScaledRect(zoom).width();
            }
            return 0;
        }

        public Page getDisplayedPage() {
            return leftSlot.page != null ? leftSlot.page : rightSlot.page;
        }
    }

    public DoublePageNewspaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadowDrawable = getResources().getDrawable(DrawableIds.shadow);
        // Drawable alpha runs 0–255, so 180 is about 70% opacity.
        shadowDrawable.setAlpha(180);
        // Installs the gesture and scale detectors and the touch listener.
        onZoomFinished();
    }

    private void cancelAnimation() {
        Animation animation = getAnimation();
        if (animation != null && !animation.hasEnded()) {
            animation.cancel();
        }        
    }

    protected float computeInitialOffset(float prefOffset) {
        // The outer edge page (first in left-to-right, last in right-to-left order) is pinned to
        // the anchor instead of centred.
        if (rightToLeft ? currentPage.isLastPage() : currentPage.isFirstPage()) {
            return isRightToLeft() ? getRightAlignedOffset() : pageGap;
        }

        return prefOffset;
    }

    public float getRightAlignedOffset() {
        // Places the spread's right edge pageGap from the view's right edge at the current zoom.
        return getViewWidth() - pageGap - currentSpread.getCurrentPage();
    }

    protected boolean isFitWidthEnabled() {
        // This key must stay identical to the one written in onSwipeModeChanged; defaults to
        // fit-height.
        return currentPage != null && AppContainer.peekInstance().getUserProvider().getPreferences()
                .getBoolean(String.format("Newspaperview_fitwidth_%s", currentPage.getIssueLayout().getIssue().getCid()), false);
    }

    @Override
    protected void onLongTap(MotionEvent e) {
        if (currentPage != null
            && isGestureEnabled()
            && isShown() && isAnimating()) {
            float verticalMargin = verticalMargin(currentPage, zoom);
            if (!currentSpread.hitTest(e.getX(), e.getY() - verticalMargin)) {
                return;
            }
            if (getListener() != null) {
                Page reference = currentSpread.leftSlot.page != null ?
                        currentSpread.leftSlot.page : currentPage;
                // Converts raw x into page units. At zoom 0.5 a left page 1200 wide splits at 600;
                // raw x 700 becomes 100 on the right page, which with heights 1000 and 800 is
                // scaled by 0.625, giving 160.
                float relativeX = e.getRawX() - offsetX;
                float relativeScale = zoom;
                float splitValue = reference.getBounds().width * zoom;
                if (currentSpread.rightSlot.page != null && relativeX > splitValue) {
                    relativeX -= splitValue;
                    if (currentSpread.leftSlot.page != null) {
                        relativeScale *= 1f * currentSpread.leftSlot.page.getBounds().height / currentSpread.rightSlot.page.getBounds().height;
                    }
                    reference = currentSpread.rightSlot.page;
                }
                dispatchTap(e, reference, relativeX / relativeScale, (e.getRawY() - getPaddingTop() - offsetY - verticalMargin) / relativeScale);
            }
        }
    }

    @Override
    protected boolean isFlinging() {
        // If a pinch gesture is active, don't change pages.
        if (isScaling()) {
            return false;
        }

        // Flip back once the drag passes the centring margin plus half of the previous spread's
        // resting width, and only if a previous spread exists.
        if (offsetX > 0 && velocityX > 0 && prevSpread.getCurrentPage() > 0 && (offsetX >=
                currentSpread.getPageCount() + prevSpread.pageForY(prevSpread.getOffset(fitWidth)) / 2)) {
            currentPage = isRightToLeft() ?
                    (prevSpread.rightSlot.page != null ? prevSpread.rightSlot : prevSpread.leftSlot).page :
                    (prevSpread.leftSlot.page != null ? prevSpread.leftSlot : prevSpread.rightSlot).page;
            // Rotate backwards. After this, prevSpread and currentSpread are the same box;
            // animatePrevPageInternal sees that alias and allocates a fresh box instead of
            // overwriting the visible spread.
            nextSpread.releasePages();
            nextSpread = currentSpread;
            currentSpread = prevSpread;
            animatePrevPage();
            // Shift by the new spread's width at its resting scale plus the edge margin, so the
            // content does not jump when the spreads swap roles.
            offsetX -= currentSpread.pageForY(currentSpread.getOffset(fitWidth));
            offsetX -= BaseRenderView.EDGE_MARGIN;
            offsetY = 0.f;
            refreshAfterPageChange();
            return true;
        }

        // Forward flip needs a non-empty next spread; the cutoff depends on whether fit-width is
        // on.
        if (offsetX < 0 && velocityX < 0 && nextSpread.getCurrentPage() > 0) {
            boolean cutoffOffset = -offsetX > ((isFitWidth() ? currentSpread.getCurrentPage() - nextSpread.pageAtX(nextSpread.getOffset(fitWidth)) * 2 :
                    (currentSpread).getCurrentPage() / 2  - nextSpread.getPageCount()));

            if (cutoffOffset) {
                currentPage = isRightToLeft() ?
                        (nextSpread.rightSlot.page != null ? nextSpread.rightSlot : nextSpread.leftSlot).page :
                        nextSpread.leftSlot.page;
                // Rotate forwards; prevSpread now aliases currentSpread until
                // animateNextPageInternal or animatePrevPageInternal replaces the alias.
                prevSpread.releasePages();
                prevSpread = currentSpread;
                currentSpread = nextSpread;
                animateNextPage();
                // prevSpread.getCurrentPage() is the old spread's width at the current zoom, so
                // adding it keeps the new spread where it was drawn.
                offsetX += prevSpread.getCurrentPage();
                offsetX += BaseRenderView.EDGE_MARGIN;
                offsetY = 0.f;
                refreshAfterPageChange();
                return true;
            }
        }

        // No flip happened, so clamp the offset instead.
        if (isFitWidth()) {
            if (offsetX >= 0 && currentSpread.isAnimating()) {
                animateBounceLeft();
                offsetX = 0;
            }

            if (currentSpread.isZoomed()) {
                float zoomedWidth = currentSpread.leftSlot.page.getBounds().getScaledRect(zoom).width();
                // Stops scrolling past the page's right edge: page 1200 and view 800 keep offsetX
                // at -400 or more.
                if (zoomedWidth > getViewWidth() && -offsetX + getViewWidth() > zoomedWidth) {
                    animateBounceTop();
                    offsetX = getViewWidth() - zoomedWidth;
                }
            }
        } else {
            if (currentSpread.isAnimating()) {
                // A lone right page may not drift further right than pageGap.
                if (offsetX - pageGap > 0) {
                    offsetX = pageGap;
                }
            } else {
                if (currentSpread.isZoomed()) {
                    float xOffset = rightToLeft ? (getViewWidth() - currentSpread.getCurrentPage() - pageGap) : currentSpread.getPageCount();
                    // A lone left page may not drift left of its resting offset.
                    if (offsetX - xOffset < 0) {
                        offsetX = xOffset;
                    }                                
                }
            }            
        }
        return false;
    }
    
    protected void refreshSpreads() {
        currentSpread.reloadPages();
        currentSpread.stopAnimation();
    }

    private void refreshAfterPageChange() {
        fitWidth = isFitWidthEnabled();
        zoom = currentSpread.getOffset(fitWidth);

        refreshSpreads();
        postInvalidate();
        if (getListener() != null) {
            getListener().onPageChanged(currentPage);
        }
    }

    @Override
    protected void onZoomFinished() {
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Check if the current page is valid.
                if (currentPage == null) {
                    return false;
                }
                float x = e.getX();
                // Taps outside the spread turn pages instead of reaching hotspots; touchSlop keeps
                // taps on the page edge on the page.
                if (!currentSpread.isAnimating() && x < currentSpread.getPageCount() - touchSlop) {
                    cancelAnimation();
                    scrollToPrev();
                    return false;
                } else {
                    if (!currentSpread.isZoomed() && x > currentSpread.getCurrentPage() + (currentSpread.isAnimating() ? pageGap :
                            currentSpread.getPageCount()) + touchSlop) {
                        cancelAnimation();
                        scrollToNext();
                        return false;
                    }
                }

                HighlightOverlay targetSlot = currentSpread.leftSlot.page != null ?
                        currentSpread.leftSlot : currentSpread.rightSlot;

                // This is a failsafe.
                if (targetSlot.page == null || targetSlot.page.getBounds() == null) {
                    return false;
                }

                // Dispatch the event to the hotspots.
                boolean allowZoneTap = true;
                float relativeX = e.getRawX() - offsetX;
                float splitValue = targetSlot.page.getBounds().width * zoom;
                // Taps past the left page's scaled width belong to the right page.
                if (currentSpread.rightSlot.page != null && relativeX > splitValue) {
                    relativeX -= splitValue;
                    targetSlot = currentSpread.rightSlot;
                } else if (currentSpread.leftSlot.page == null || currentSpread.rightSlot.page == null) {
                    // Check if the tap falls within TapZones.
                    HighlightOverlay page = currentSpread.leftSlot.page != null ?
                            currentSpread.leftSlot : currentSpread.rightSlot;
                    RectF frame = page.page.getBounds().getScaledRect(zoom);
                    // With one page, a tap outside its frame still reaches hotspots but not tap
                    // zones.
                    if (currentSpread.leftSlot.page != null && !frame.contains(relativeX, frame.top)) {
                        allowZoneTap = false;
                    }
                    if (currentSpread.rightSlot.page != null
                            && !frame.contains(relativeX - splitValue + currentSpread.getCurrentPage(), frame.top)) {
                        allowZoneTap = false;
                    }
                }

                // Stays all zeros unless the window is laid out below system bars; then its top
                // offsets raw y.
                Rect displayFrame = new Rect();

                if (!fullscreen && (ScreenNavigator.findActivity(getContext()).getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0) {
                    ScreenNavigator.findActivity(getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
                }

                float relativeY = e.getRawY() - displayFrame.top - getPaddingTop();
                return handleSlotTap(targetSlot, relativeX, relativeY - offsetY - verticalMargin(currentPage, zoom), AppContainer.peekInstance().getUserProvider().isTapZoneEnabled(), allowZoneTap);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float verticalMargin = verticalMargin(currentPage, zoom);
                if (!currentSpread.hitTest(e.getX(), e.getY() - verticalMargin)) {
                    return false;
                }
                notifyScroll();
                if (e.getRawY() > getPaddingTop()) {
                    if (!hasPageContent()) {
                        showErrorDialog();
                        return false;
                    }

                    return zoomAt(currentSpread, fitWidth, null, e.getRawX(), e.getRawY() - verticalMargin, null);
                }
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Errors the detector raises on an invalid event cancel only that event.
                try {
                    return super.onTouchEvent(event);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };
        setOnTouchListener(new BaseRenderView.TouchListener());
    }

    @Override
    public void onPageChanged() {
        // Fresh boxes drop any aliasing left over from flips.
        currentSpread = new SpreadBox();
        nextSpread = new SpreadBox();
        prevSpread = new SpreadBox();
    }

    @Override
    protected void animateNextPageInternal(boolean resetPage) {
        // nextSpread can still be the current box after a backward flip; writing pages into it
        // would change the spread on screen.
        if (nextSpread == currentSpread) {
            nextSpread = new SpreadBox();
        }

        // With no following spread, an empty box is kept; its getCurrentPage() is 0, so onDraw
        // skips it and isFlinging never flips to it.
        if (currentPage == null || currentPage.getPrevPage() == null || currentPage.isLastPage()) {
            nextSpread = new SpreadBox();
            return;
        }

        if (isRightToLeft()) {
            // In right-to-left order page 2 forms a spread with a single page.
            if (currentPage.getNumber() == 2) {
                nextSpread.setPages(currentPage.getPrevPage(), null, resetPage);
            } else {
                nextSpread.setPages(currentPage.getPrevPage(), currentPage.getPrevPage().getPrevPage(), resetPage);
            }
        } else {
            if (currentPage.isFirstPage() && !(currentPage instanceof SinglePage)) {
                nextSpread.setPages(currentPage.getPrevPage(), currentPage.getPrevPage().getPrevPage(), resetPage);
            } else {
                Page leftSlot = currentPage.getPrevPage().getPrevPage();
                if (leftSlot != null) {
                    // When the pair has no partner page, getPageNPlus1 fills the right slot.
                    Page rightSlot = leftSlot.getPrevPage() == null ? getPageNPlus1() : leftSlot.getPrevPage();
                    nextSpread.setPages(leftSlot, rightSlot, resetPage);
                }
            }
        }
    }

    @Override
    protected void animatePrevPageInternal(boolean resetPage) {
        // Same aliasing guard as for nextSpread, after a forward flip.
        if (prevSpread == currentSpread) {
            prevSpread = new SpreadBox();
        }

        if (currentPage == null || currentPage.isFirstPage() ||
                (isRightToLeft() && currentPage.getNextPage().getNextPage() == null)) {
            prevSpread = new SpreadBox();
            return;
        }

        if (isRightToLeft()) {
            if (currentPage.isLastPage()) {
                prevSpread.setPages(
                        currentPage.getNextPage().getNextPage(),
                        currentPage.getNextPage(),
                        resetPage
                );
            } else {
                prevSpread.setPages(
                        currentPage.getNextPage().getNextPage().getNextPage(),
                        currentPage.getNextPage().getNextPage(),
                        resetPage
                );
            }
        } else {
            // Page 2 pairs with getPage0 on its left.
            if (currentPage.getNumber() == 2) {
                prevSpread.setPages(getPage0(), currentPage.getNextPage(), resetPage);
            } else {
                prevSpread.setPages(currentPage.getNextPage().getNextPage(), currentPage.getNextPage(), resetPage);
            }
        }
    }

    //region coordinate space methods
    @Override
    public PageViewController getDisplayBox() {
        return currentSpread;
    }

    @Override
    protected PageViewController getPageDisplayView() {
        return currentSpread;
    }

    @Override
    protected PageViewController getSiblingBoxNext() {
        return nextSpread;
    }

    @Override
    protected PageViewController getSiblingBoxPrev() {
        return prevSpread;
    }
    //endregion

    @Override
    public void resetState() {
        // currentSpread stays null until onPageChanged has run.
        if (currentSpread != null) {
            currentSpread.releasePages();
        }
        super.resetState();
    }

    @Override
    public boolean isSinglePageMode() {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getNewspaperRenderView().isDocumentReady();

        if (currentSpread.leftSlot.page == null && currentSpread.rightSlot.page == null) {
            return;
        }

        if (highlightArticle == null) {
            showHighlight = false;
        }

        float verticalMargin = verticalMargin(currentSpread.getDisplayedPage(), zoom);

        currentSpread.drawSpread(
                canvas,
                offsetX,
                offsetY + getPaddingTop() + verticalMargin, zoom, true
        );

        if (!isScaling() && showHighlight) {
            float x = offsetX + currentPage.getBounds().left * zoom;
            float y = offsetY + getPaddingTop() + currentPage.getBounds().top * zoom;
            float scale = zoom;

            if (currentSpread.rightSlot != null && currentSpread.rightSlot.page != null) {

                // An article on the right page is drawn at the right page's height-matched scale,
                // shifted past the left page's width.
                if (highlightArticle != null && highlightArticle.getAltLayout().getNumber() ==
                        currentSpread.rightSlot.page.getNumber()) {
                    scale = zoom * currentPage.getBounds().height / currentSpread.rightSlot.page.getBounds().height;
                    x = offsetX + currentPage.getBounds().width * zoom + currentSpread.rightSlot.page.getBounds().left * scale;
                    y = offsetY + getPaddingTop() + currentSpread.rightSlot.page.getBounds().top * zoom;
                }

            }

            drawHighlights(canvas, x, y + verticalMargin, scale);
        }

        // Siblings render at their own resting scale, not the current zoom, and only when
        // non-empty.
        if (nextSpread.getCurrentPage() > 0) {
            float shiftX = getSiblingNextX();
            nextSpread.drawSpread(
                    canvas,
                    shiftX,
                    getPaddingTop() + verticalMargin(
                            nextSpread.getDisplayedPage(),
                            nextSpread.getOffset(fitWidth)
                    ),
                    nextSpread.getOffset(fitWidth),
                    false
            );
        }

        if (prevSpread.getCurrentPage() > 0) {
            float shiftX = getSiblingPrevX();
            prevSpread.drawSpread(
                    canvas,
                    shiftX,
                    getPaddingTop() + verticalMargin(
                            prevSpread.getDisplayedPage(),
                            prevSpread.getOffset(fitWidth)
                    ),
                    prevSpread.getOffset(fitWidth),
                    false
            );

        }

        // The base class draws after the spreads, on top of them.
        super.onDraw(canvas);
    }

    @Override
    protected void onSwipeModeChanged(boolean isFitWidthEnabled) {
        AppContainer.peekInstance().getUserProvider().getPreferences().edit()
                .putBoolean(String.format("Newspaperview_fitwidth_%s", currentPage.getIssueLayout().getIssue().getCid()),
                        isFitWidthEnabled).apply();
    }

    @Override
    public void setCurrentPage(Page currentPage, boolean forceRefresh) {
        if (currentPage == null) {
            return;
        }

        highlightArticle = null;

        // Redirect page setting based on page parity to corresponding left-alignment (cache spread coherency)
        int leftOrdinalNumber = (currentPage.getNumber() >> 1) << 1;
        // Snaps odd page numbers to their even partner by clearing the low bit, so the spread
        // cache is always keyed by one page per pair. Page 5 gives leftOrdinalNumber 4 and list
        // index 3 is used; page 4 passes unchanged. For page 1 the index would be -1, and that
        // redirect is skipped for the first page in left-to-right order and for spread edges in
        // right-to-left order.
        if (currentPage.getNumber() != leftOrdinalNumber) {
            if (isRightToLeft()) {
                if (!currentPage.isSpreadEdge()) {
                    currentPage = (Page) currentPage.getIssueLayout().getPages().get(leftOrdinalNumber - 1);
                }
            } else {
                if (!currentPage.isFirstPage()) {
                    currentPage = (Page) currentPage.getIssueLayout().getPages().get(leftOrdinalNumber - 1);
                }
            }
        }

        this.currentPage = currentPage;

        if (currentPage != null) {
            // Set page slots
            if (isRightToLeft()) {
                if (currentPage.isSpreadEdge()) {
                    currentSpread.setPages(currentPage, getPageNPlus1(), forceRefresh);
                } else {
                    currentSpread.setPages(currentPage.getNextPage(), currentPage, forceRefresh);
                }
            } else {
                if (currentPage.isFirstPage()) {
                    currentSpread.setPages(getPage0(), currentPage, forceRefresh);
                } else {
                    // All consequent pages render 2 by 2.
                    currentSpread.setPages(currentPage, currentPage.getPrevPage(), forceRefresh);
                }
            }
        }

        needsLayout = true;

        // Order matters: fitWidth picks which scale getOffset returns, and getPageCount (via
        // pageAtX(zoom)) reads the new zoom, so zoom must be set before offsetX is computed.
        fitWidth = isFitWidthEnabled();
        zoom = currentSpread.getOffset(fitWidth);
        offsetX = computeInitialOffset(currentSpread.getPageCount());
        offsetY = 0;

        if (!isFitWidth()) {
            animateNextPageInternal(forceRefresh);

            animatePrevPageInternal(forceRefresh);
        }

        refreshSpreads();
        postInvalidate();
        if (getListener() != null) {
            getListener().onPageChanged(currentPage);
        }
    }

    @Override
    public IssueEvent.PageFrame[] getRenderViewReadingMapData() {
        if (currentSpread.leftSlot.page != null && currentSpread.rightSlot.page != null) {
            IssueEvent.PageFrame[] frames = new IssueEvent.PageFrame[2];
            if (this.isFitWidth()) {
                float leftPageWidth = currentSpread.getLeftPageWidth();
                float rightPageWidth = currentSpread.getRightPageWidth();
                // Visibility is each page's share of the view width, clamped to 0..1: view 800,
                // left page 600 and offsetX -300 give 0.375 left and 0.625 right.
                float widthRatio = (offsetX + leftPageWidth) / leftPageWidth;
                float normalizedOffset = getViewWidth() - leftPageWidth - offsetX;
                frames[0] = new IssueEvent.PageFrame(-offsetX / leftPageWidth,
                        -offsetY / currentSpread.getVisiblePageCount(), widthRatio,
                        1.0f * getViewHeight() / currentSpread.getVisiblePageCount(),
                        100.0f * zoom / DisplayUtils.baseScale,
                        zoom / currentSpread.minScale,
                        Math.min(1, Math.max(0, offsetX + leftPageWidth) / getViewWidth()),
                        currentSpread.leftSlot.page.getNumber()
                );
                frames[1] = new IssueEvent.PageFrame(Math.max(0, -(offsetX + leftPageWidth) / rightPageWidth),
                        -offsetY / currentSpread.getVisiblePageCount(), normalizedOffset / rightPageWidth,
                        1.0f * getViewHeight() / currentSpread.getVisiblePageCount(),
                        100.0f * zoom / DisplayUtils.baseScale,
                        zoom / currentSpread.minScale,
                        Math.min(1, Math.max(0, getViewWidth() - leftPageWidth - offsetX) / getViewWidth()),
                        currentSpread.rightSlot.page.getNumber()
                );
                // Frames that are practically off-screen are dropped, so the array can hold nulls.
                if (frames[0].visibilityRate < 1e-05f) {
                    frames[0] = null;
                }
                if (frames[1].visibilityRate < 1e-05f) {
                    frames[1] = null;
                }
            } else {
                // Without fit-width both pages are wholly shown, so each counts for half.
                frames[0] = new IssueEvent.PageFrame(0.0f,
                        -offsetY / currentSpread.getVisiblePageCount(), 1.0f,
                        1.0f * getViewHeight() / currentSpread.getVisiblePageCount(),
                        100.0f * zoom / DisplayUtils.baseScale,
                        zoom / currentSpread.minScale,
                        0.5f,
                        currentSpread.leftSlot.page.getNumber()
                );
                frames[1] = new IssueEvent.PageFrame(0.0f,
                        -offsetY / currentSpread.getVisiblePageCount(), 1.0f,
                        1.0f * getViewHeight() / currentSpread.getVisiblePageCount(),
                        100.0f * zoom / DisplayUtils.baseScale,
                        zoom / currentSpread.minScale,
                        0.5f,
                        currentSpread.rightSlot.page.getNumber()
                );
            }
            return frames;
        } else {
            IssueEvent.PageFrame[] frames = new IssueEvent.PageFrame[1];
            if (this.isFitWidth()) {
                frames[0] = new IssueEvent.PageFrame(-offsetX / currentSpread.getCurrentPage(),
                        -offsetY / currentSpread.getVisiblePageCount(),
                        1.0f * getViewWidth() / currentSpread.getCurrentPage(),
                        1.0f * getViewHeight() / currentSpread.getVisiblePageCount(),
                        100.0f * zoom / DisplayUtils.baseScale,
                        zoom / currentSpread.minScale,
                        1.0f,
                        currentPage.getNumber()
                );
            } else {
                frames[0] = new IssueEvent.PageFrame(0.0f, -offsetY / currentSpread.getVisiblePageCount(), 1.0f,
                        1.0f * getViewHeight() / currentSpread.getVisiblePageCount(),
                        100.0f * zoom / DisplayUtils.baseScale,
                        zoom / currentSpread.minScale,
                        1.0f,
                        currentPage.getNumber()
                );
            }
            return frames;
        }
    }
}
