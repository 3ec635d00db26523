/*
 * Lays out an issue two pages at a time as spreads and lets the user pan, zoom and tap across
 * them. Three SpreadBox instances hold the previous, visible and next spread. setCurrentPage snaps
 * the requested page to the start of its spread, fills the visible box, and picks fitWidth and
 * zoom. It then fills the neighbouring boxes through onBeforeNextPage and onBeforePrevPage. When
 * panning passes a threshold, updateSlotPosition rotates the three boxes and shifts offsetX. Taps
 * are mapped into page coordinates by subtracting offsetX and splitting at the left page's width,
 * with the right page rescaled to the left page's height.
 */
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
     * Inset kept between a spread pinned to one side and the view edge. It is the base page gap
     * plus the navigation bar offset, read once when the class loads.
     */
    public static final float PAGE_SIDE_OFFSET = BaseRenderView.PAGE_GAP + NewspaperView.getNavigationBarOffset();
    /**
     * Five density-independent pixels converted to pixels. Hit tests in contains and
     * onSingleTapConfirmed add it around the spread's edges, so a touch just outside a page still
     * counts.
     */
    public final static float touchSlop = 5f * DisplayUtils.density;
    /**
     * updateView creates all three boxes. updateSlotPosition rotates them, so two fields can
     * briefly point at the same box until onBeforeNextPage or onBeforePrevPage replaces the alias.
     */
    private SpreadBox nextSpread, currentSpread, prevSpread;
    /**
     * Drawn over the seam between the two pages in PDF mode; the constructor loads it and sets its
     * alpha.
     */
    private final Drawable shadowDrawable;

    /**
     * One spread with a left and a right slot, either of which may hold a null page. Zoom limits
     * are cached in maxScale and minScale by updateLayout, and most size methods read the outer
     * view's zoom.
     */
    private class SpreadBox implements PageViewController {
        private final HighlightOverlay leftSlot = createPageSlot();
        private final HighlightOverlay rightSlot = createPageSlot();
        /**
         * maxScale is the scale at which the spread fills the view width. minScale is the larger
         * of the per-page fit-height scales, clamped so it never exceeds maxScale.
         */
        private float maxScale, minScale;

        /**
         * In right-to-left mode the sides swap, so a spread pinned toward the reading start counts
         * as left-aligned through isAlignedRight.
         */
        private boolean isLeftAligned() {
            return rightToLeft ? isAlignedRight() : isAlignedLeft();
        }

        /**
         * Skips all work when both pages are unchanged and animate is false. Callers pass
         * forceRefresh as animate, so a forced refresh always re-requests the bitmaps.
         */
        private void setPages(Page leftPage, Page rightPage, boolean animate) {
            if (!animate && leftSlot.page == leftPage && rightSlot.page == rightPage) {
                return;
            }
            leftSlot.setPage(leftPage);
            rightSlot.setPage(rightPage);
            // Must run before the tile requests, because getFitZoom(fitWidth) returns maxScale or
            // minScale as computed here.
            updateLayout();

            // Both slots request into the same destination: half the view width by the full
            // height, snapped by alignToTiles.
            Rect destination = alignToTiles(new Rect(0, 0, getViewWidth() / 2, getViewHeight()));

            if (leftSlot.page != null) {
                leftSlot.requestBitmap(new TileRequest(leftSlot.page.getNumber(), destination, getFitZoom(fitWidth)));
            }
            if (rightSlot.page != null) {
                rightSlot.requestBitmap(new TileRequest(rightSlot.page.getNumber(), destination, getFitZoom(fitWidth)));
            }
        }

        /**
         * x of the spread's left edge when it is pinned to a side: PAGE_SIDE_OFFSET from the left,
         * or from the right in right-to-left mode.
         */
        private float getAnchorX() {
            return rightToLeft ? getRightAlignedOffset() : PAGE_SIDE_OFFSET;
        }

        /**
         * Sums each page's own width at the same scale, truncating each part to int. Unlike
         * getScaledWidth, the right page is not rescaled to the left page's height, so the two can
         * differ for pages of unequal height.
         */
        public int getSpreadWidth(float scale) {
            return (int) (leftSlot.page != null ? leftSlot.page.getBounds().toRectF(scale).width() : 0)
                    + (int) (rightSlot.page != null ? rightSlot.page.getBounds().toRectF(scale).width() : 0);
        }

        /**
         * Width the right page occupies at the current zoom once it is rescaled to the left page's
         * height; with no left page it uses zoom directly.
         */
        public float getRightPageWidth() {
            if (rightSlot == null || rightSlot.page == null) {
                return 0;
            }

            if (leftSlot == null || leftSlot.page == null) {
                return rightSlot.page.getBounds().toRectF(zoom).width();
            }

            // With left height 1000, right height 800 and zoom 0.5, the right page scale is 0.5 ×
            // 1000 / 800 = 0.625, so both pages render 500 tall.
            float rightPageScale = zoom * leftSlot.page.getBounds().height / rightSlot.page.getBounds().height;
            return rightSlot.page.getBounds().toRectF(rightPageScale).width();
        }

        /**
         * Draw the spread at its offsets.
         */
        public void drawSpread(Canvas canvas, float x, float y, float scale, boolean isFromUserInput) {
            // An empty spread draws nothing and adds no logos.
            if (leftSlot.page == null && rightSlot.page == null) {
                return;
            }

            // With a single page, leftRect and rightRect are the same rect, so verticalRatio equals scale.
            RectF leftRect = (leftSlot.page != null ? leftSlot.page : rightSlot.page).getBounds().toRectF(scale);
            RectF rightRect = (rightSlot.page != null ? rightSlot.page : leftSlot.page).getBounds().toRectF(scale);

            // Slots holding a SinglePage skip both content drawing and the logo.
            if (!(leftSlot.page instanceof SinglePage)) {
                leftSlot.drawContent(canvas, scale, x, y, isFromUserInput);
                if (leftSlot.page != null && leftSlot.canShowOn(controller)) {
                    // The logo is centred over the left page using getLeftPageWidth, which
                    // measures at the outer zoom.
                    getNewspaperRenderView().showLogo(
                            leftSlot.page.getNumber(), 
                            x + getLeftPageWidth() / 2,
                            leftSlot.isActive(),
                            leftSlot.matches(controller)
                    );
                }
            }
            if (!(rightSlot.page instanceof SinglePage)) {
                // leftRect is already scaled, so this equals scale * leftHeight / rightHeight: heights
                // 1000 and 800 at scale 0.5 give leftRect 500, rightRect 400, ratio 0.625, and both pages
                // render 500 tall.
                float verticalRatio = leftRect.height() * scale / rightRect.height();
                // The right page starts where the scaled left page ends, or at x itself when there
                // is no left page.
                rightSlot.drawContent(canvas, verticalRatio, x + (leftSlot.page != null ? leftRect.width() : 0), y, isFromUserInput);
                if (rightSlot.page != null && rightSlot.canShowOn(controller)) {
                    getNewspaperRenderView().showLogo(
                            rightSlot.page.getNumber(),
                            x + (leftSlot.page != null ? leftRect.width() : 0) + getRightPageWidth() / 2,
                            rightSlot.isActive(),
                            rightSlot.matches(controller)
                    );
                }
            }

            // The shadow is drawn only when both pages are present. It is centred horizontally on
            // the seam at x + leftRect.width(), spans 173 × scale on each side, and runs from y
            // down to the view height minus y.
            if (isPdfMode() && leftSlot.page != null && rightSlot.page != null) {
                shadowDrawable.setBounds(
                        (int) (x + leftRect.width() - 173 * scale),
                        Math.round(y),
                        (int) (x + leftRect.width() + 173 * scale),
                        getHeight() - Math.round(y)
                );
                shadowDrawable.draw(canvas);
            }

            // Each handle gets its own page width and the spread total; the last argument is true
            // for the right side. A zero width means an empty slot, which gets no handle.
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
        public float getMinZoom() {
            return minScale;
        }

        @Override
        public void flashArticles() {
            // Both pulse timers' disposables join compositeDisposable, so they are disposed with
            // it. The view is passed as a weak reference.
            compositeDisposable.addAll(
                    leftSlot.startPulseTimer(new WeakReference<>(DoublePageNewspaperView.this)),
                    rightSlot.startPulseTimer(new WeakReference<>(DoublePageNewspaperView.this))
            );
        }

        @Override
        public boolean isFitWidth(float scale) {
            // The scale must be strictly above maxScale: with maxScale 0.8, a scale of 0.8 is not
            // fit-width but 0.81 is. The zero checks keep this false before updateLayout has
            // measured a non-empty view.
            return scale != 0 && maxScale != 0 && scale > maxScale;
        }

        @Override
        public boolean isAlignedRight() {
            // True when the visible spread has a left page and no right page.
            return currentSpread.leftSlot.page != null && currentSpread.rightSlot.page == null;
        }

        @Override
        public HighlightOverlay[] getSlots() {
            // Returns a new array on each call, always with the left slot first.
            return new HighlightOverlay[] {leftSlot, rightSlot};
        }

        @Override
        public int getOffsetX() {
            // Uses the outer view's current zoom, whatever scale the box was last drawn at.
            return getMarginX(zoom);
        }

        @Override
        public void invalidateArticles() {
            leftSlot.collectArticles();
            rightSlot.collectArticles();
        }

        @Override
        public float getFitWidthZoom() {
            return maxScale;
        }

        @Override
        public int getMarginX(float scale) {
            // Returns the margin that centres the spread. With a view 1080 wide and a scaled width
            // of 900, it gives 90. In fit-width the spread fills the view, so the margin is 0.
            if (isFitWidth(scale)) {
                return 0;
            }

            return (getViewWidth() - getScaledWidth(scale)) / 2;
        }

        @Override
        public boolean contains(float x, float y) {
            // Only x is tested; in fit-width the spread covers the whole view, so every point is
            // inside.
            if (isFitWidth(zoom)) {
                return true;
            }

            // A pinned spread starts at its anchor; any other spread starts at the centring
            // margin.
            float leftEdgeOffset = isLeftAligned() ? getAnchorX() : getOffsetX();

            return x > leftEdgeOffset - touchSlop && x < leftEdgeOffset + getSpreadWidth(zoom) + touchSlop;
        }

        @Override
        public int getContentWidth() {
            return getScaledWidth(zoom);
        }

        @Override
        public boolean isAlignedLeft() {
            // True when the visible spread has a right page and no left page.
            return currentSpread.leftSlot.page == null && currentSpread.rightSlot.page != null;
        }

        @Override
        public float getFitZoom(boolean fitWidth) {
            // setPages calls updateLayout first, so this reads limits computed for the current
            // pages.
            return fitWidth ? maxScale : minScale;
        }

        @Override
        public int getScaledHeight(float scale) {
            if (leftSlot.page == null && rightSlot.page == null) {
                return 0;
            }

            // Height comes from the left page, or the right page when the left is missing. Because
            // the right page is drawn rescaled to the left page's height, one page gives the
            // spread's height.
            return (int) (leftSlot.page == null ? rightSlot.page : leftSlot.page).getBounds().toRectF(scale).height();
        }

        @Override
        public void updateLayout() {
            // Reset to 0 so an unmeasured view leaves minScale at 0. maxScale keeps its previous
            // value in that case.
            minScale = 0;
            float canvasHeight = getViewHeight();
            float canvasWidth = getViewWidth();
            if (canvasHeight > 0 && canvasWidth > 0) {
                if (leftSlot.page != null) {
                    // Each page's fit-height scale is taken and the larger kept. With a view 1600
                    // tall and pages 2000 and 1600 tall, this gives 0.8 and 1.0, so minScale is
                    // 1.0.
                    minScale = Math.max(minScale, canvasHeight / leftSlot.page.getBounds().height);
                }
                if (rightSlot.page != null) {
                    minScale = Math.max(minScale, canvasHeight / rightSlot.page.getBounds().height);
                }

                // Width of the spread at scale 1, with the right page rescaled to the left page's
                // height.
                float referenceWidth = getScaledWidth(1);
                // A lone page is measured as half of a full spread.
                if (leftSlot.page == null
                        || rightSlot.page == null && DoublePageNewspaperView.this.isRightToLeft()) {
                    referenceWidth *= 2;
                }
                maxScale = canvasWidth / referenceWidth;
                // Fit-height may never zoom in further than fit-width.
                if (minScale > maxScale) {
                    minScale = maxScale;
                }
            }
        }

        @Override
        public int getScaledWidth(float scale) {
            if (leftSlot.page == null && rightSlot.page == null) {
                return 0;
            }

            // When the left page is missing, firstPage is the right page but its width counts as
            // 0. Only the lastPage term then contributes.
            Page firstPage = leftSlot.page != null ? leftSlot.page : rightSlot.page;
            float firstPageWidth = leftSlot.page != null ? firstPage.getBounds().toRectF(scale).width() : 0;
            Page lastPage = rightSlot.page != null ? rightSlot.page : leftSlot.page;
            // The last page is rescaled to the first page's height. It counts as zero only for a
            // missing right page in right-to-left mode. In left-to-right mode a lone left page is
            // therefore counted twice.
            float lastPageWidth = isRightToLeft() && rightSlot.page == null ? 0 :
                    lastPage.getBounds().toRectF(scale * firstPage.getBounds().height / lastPage.getBounds().height).width();

            return (int) (firstPageWidth + lastPageWidth);
        }

        @Override
        public int getContentHeight() {
            return getScaledHeight(zoom);
        }

        @Override
        public boolean isFitWidthMode() {
            return fitWidth;
        }

        /**
         * Hotspots are collected again before the articles pulse, so flashArticles works on the
         * fresh set.
         */
        public void reloadPages() {
            leftSlot.collectHotspots();
            rightSlot.collectHotspots();
            flashArticles();
        }

        /**
         * Measured at the outer zoom, not at any scale passed to drawSpread; 0 for an empty left
         * slot.
         */
        public float getLeftPageWidth() {
            if (leftSlot != null && leftSlot.page != null) {
                return leftSlot.page.getBounds().toRectF(zoom).width();
            }
            return 0;
        }

        /**
         * Prefers the left page and falls back to the right, which may also be null.
         */
        public Page getDisplayedPage() {
            return leftSlot.page != null ? leftSlot.page : rightSlot.page;
        }
    }

    public DoublePageNewspaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha is on the 0–255 Drawable scale, so 180 leaves the shadow partly transparent.
        shadowDrawable = getResources().getDrawable(DrawableIds.shadow);
        shadowDrawable.setAlpha(180);
        // Installs the gesture detectors and the touch listener at construction, before any zoom
        // has happened.
        onZoomFinished();
    }

    /**
     * Cancels only an animation that is attached and still running; otherwise does nothing.
     */
    private void cancelAnimation() {
        Animation animation = getAnimation();
        if (animation != null && !animation.hasEnded()) {
            animation.cancel();
        }        
    }

    /**
     * The first spread, or the last one in right-to-left mode, is pinned to the side where reading
     * starts. Every other spread uses prefOffset, the centring margin.
     */
    protected float computeInitialOffset(float prefOffset) {
        if (rightToLeft ? currentPage.isLastPage() : currentPage.isFirstPage()) {
            return isRightToLeft() ? getRightAlignedOffset() : PAGE_SIDE_OFFSET;
        }

        return prefOffset;
    }

    /**
     * Depends on currentSpread and the current zoom, so it is valid only after both are set.
     */
    public float getRightAlignedOffset() {
        // Places the spread's right edge PAGE_SIDE_OFFSET from the view's right edge at the current zoom.
        return getViewWidth() - PAGE_SIDE_OFFSET - currentSpread.getContentWidth();
    }

    protected boolean isFitWidthEnabled() {
        // This key must stay identical to the one written in onFitWidthChanged; defaults to
        // fit-height.
        return currentPage != null && AppContainer.peekInstance().getUserProvider().getPreferences()
                .getBoolean(String.format("Newspaperview_fitwidth_%s", currentPage.getIssueLayout().getLibraryItem().getCid()), false);
    }

    @Override
    protected void onLongTap(MotionEvent e) {
        // Long taps are ignored while gestures are disabled, the view is hidden or not idle, or no
        // page is set.
        if (currentPage != null
            && isGestureEnabled()
            && isShown() && isIdle()) {
            float verticalMargin = verticalMargin(currentPage, zoom);
            // y is shifted by the vertical margin so the hit test uses the same origin as drawing.
            if (!currentSpread.contains(e.getX(), e.getY() - verticalMargin)) {
                return;
            }
            if (getListener() != null) {
                Page reference = currentSpread.leftSlot.page != null ?
                        currentSpread.leftSlot.page : currentPage;
                // Maps the touch into page coordinates. With zoom 0.5 and a left page 1000 wide,
                // the split is at 500. A touch at relativeX 700 lands on the right page at 200.
                // With heights 1000 and 800 the scale becomes 0.625, so the page x is 320.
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
                // y subtracts top padding, the pan offset and the vertical margin before dividing
                // by the chosen page's scale.
                dispatchTap(e, reference, relativeX / relativeScale, (e.getRawY() - getPaddingTop() - offsetY - verticalMargin) / relativeScale);
            }
        }
    }

    /**
     * Returns true only when the boxes were rotated to another spread. Otherwise it clamps offsetX
     * at pinned edges and returns false.
     */
    @Override
    protected boolean updateSlotPosition() {
        // If a pinch gesture is active, don't change pages.
        if (isScaling()) {
            return false;
        }

        // Flips back only while panned right and moving right, and only when a previous spread
        // exists. The offset must pass the current margin plus half the previous spread's width at
        // its fit zoom: a margin of 90 and a width of 1000 flip at 590.
        if (offsetX > 0 && velocityX > 0 && prevSpread.getContentWidth() > 0 && (offsetX >=
                currentSpread.getOffsetX() + prevSpread.getScaledWidth(prevSpread.getFitZoom(fitWidth)) / 2)) {
            // currentPage becomes the previous spread's reading-start page: the right slot in
            // right-to-left mode, the left slot otherwise, each falling back to the other slot.
            currentPage = isRightToLeft() ?
                    (prevSpread.rightSlot.page != null ? prevSpread.rightSlot : prevSpread.leftSlot).page :
                    (prevSpread.leftSlot.page != null ? prevSpread.leftSlot : prevSpread.rightSlot).page;
            // Rotate backwards. After this, prevSpread and currentSpread are the same box;
            // onBeforePrevPage sees that alias and allocates a fresh box instead of
            // overwriting the visible spread.
            nextSpread.releasePages();
            nextSpread = currentSpread;
            currentSpread = prevSpread;
            onBeforePrevPage();
            // Moves offsetX back by the new spread's width at its fit zoom plus the gap, so
            // offsetX is measured from the new spread's origin.
            offsetX -= currentSpread.getScaledWidth(currentSpread.getFitZoom(fitWidth));
            offsetX -= BaseRenderView.PAGE_GAP;
            offsetY = 0.f;
            refreshAfterPageChange();
            return true;
        }

        // Flips forward only while panned left, moving left, and with a next spread present.
        if (offsetX < 0 && velocityX < 0 && nextSpread.getContentWidth() > 0) {
            // Outside fit-width, a current width of 1000 and a next offset of 90 flip once offsetX
            // drops below -410. In fit-width the cutoff is the current width minus twice the next
            // spread's margin.
            boolean cutoffOffset = -offsetX > ((isFitWidth() ? currentSpread.getContentWidth() - nextSpread.getMarginX(nextSpread.getFitZoom(fitWidth)) * 2 :
                    (currentSpread).getContentWidth() / 2  - nextSpread.getOffsetX()));

            if (cutoffOffset) {
                // In left-to-right mode the new page is the next spread's left slot, which may be
                // null for a spread with only a right page.
                currentPage = isRightToLeft() ?
                        (nextSpread.rightSlot.page != null ? nextSpread.rightSlot : nextSpread.leftSlot).page :
                        nextSpread.leftSlot.page;
                // Rotate forwards; prevSpread now aliases currentSpread until
                // onBeforeNextPage or onBeforePrevPage replaces the alias.
                prevSpread.releasePages();
                prevSpread = currentSpread;
                currentSpread = nextSpread;
                onBeforeNextPage();
                // prevSpread.getContentWidth() is the old spread's width at the current zoom, so
                // adding it keeps the new spread where it was drawn.
                offsetX += prevSpread.getContentWidth();
                offsetX += BaseRenderView.PAGE_GAP;
                offsetY = 0.f;
                refreshAfterPageChange();
                return true;
            }
        }

        // No flip happened, so the pinned edges are clamped here.
        if (isFitWidth()) {
            // A lone right page in fit-width may not move right past the view's left edge.
            if (offsetX >= 0 && currentSpread.isAlignedLeft()) {
                animateLeftEdge();
                offsetX = 0;
            }

            if (currentSpread.isAlignedRight()) {
                float zoomedWidth = currentSpread.leftSlot.page.getBounds().toRectF(zoom).width();
                // A lone left page wider than the view may not show empty space on the right. With
                // a width of 1500, a view 1080 wide and offsetX -500, 1580 exceeds 1500, so
                // offsetX becomes -420.
                if (zoomedWidth > getViewWidth() && -offsetX + getViewWidth() > zoomedWidth) {
                    animateRightEdge();
                    offsetX = getViewWidth() - zoomedWidth;
                }
            }
        } else {
            if (currentSpread.isAlignedLeft()) {
                // A lone right page may not drift further right than PAGE_SIDE_OFFSET.
                if (offsetX - PAGE_SIDE_OFFSET > 0) {
                    offsetX = PAGE_SIDE_OFFSET;
                }
            } else {
                if (currentSpread.isAlignedRight()) {
                    // A lone left page may not sit further left than its pinned position. In
                    // right-to-left mode that is PAGE_SIDE_OFFSET from the right edge; otherwise
                    // it is the centring margin.
                    float xOffset = rightToLeft ? (getViewWidth() - currentSpread.getContentWidth() - PAGE_SIDE_OFFSET) : currentSpread.getOffsetX();
                    if (offsetX - xOffset < 0) {
                        offsetX = xOffset;
                    }                                
                }
            }            
        }
        return false;
    }
    
    /**
     * Only the visible spread reloads hotspots and articles; the neighbours are left as they are.
     */
    protected void refreshSpreads() {
        currentSpread.reloadPages();
        currentSpread.invalidateArticles();
    }

    /**
     * After a flip the zoom snaps back to the new spread's fit zoom. This uses the stored
     * preference, not the zoom the user had pinched to.
     */
    private void refreshAfterPageChange() {
        fitWidth = isFitWidthEnabled();
        zoom = currentSpread.getFitZoom(fitWidth);

        refreshSpreads();
        postInvalidate();
        if (getListener() != null) {
            getListener().onPageChanged(currentPage);
        }
    }

    @Override
    protected void onZoomFinished() {
        // Creates new detectors on each call, replacing the previous ones.
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Check if the current page is valid.
                if (currentPage == null) {
                    return false;
                }
                float x = e.getX();
                // A tap left of the spread's start goes to the previous spread, unless the spread
                // is pinned left. The tap is consumed without reaching hotspots.
                if (!currentSpread.isAlignedLeft() && x < currentSpread.getOffsetX() - touchSlop) {
                    cancelAnimation();
                    scrollToPrev();
                    return false;
                } else {
                    // The spread's right edge is its content width past its start:
                    // PAGE_SIDE_OFFSET when pinned left, otherwise the centring margin.
                    if (!currentSpread.isAlignedRight() && x > currentSpread.getContentWidth() + (currentSpread.isAlignedLeft() ? PAGE_SIDE_OFFSET :
                            currentSpread.getOffsetX()) + touchSlop) {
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
                // Taps are split at the first page's scaled width; only a right page receives taps
                // past the split.
                float relativeX = e.getRawX() - offsetX;
                float splitValue = targetSlot.page.getBounds().width * zoom;
                if (currentSpread.rightSlot.page != null && relativeX > splitValue) {
                    relativeX -= splitValue;
                    targetSlot = currentSpread.rightSlot;
                } else if (currentSpread.leftSlot.page == null || currentSpread.rightSlot.page == null) {
                    // Check if the tap falls within TapZones.
                    HighlightOverlay page = currentSpread.leftSlot.page != null ?
                            currentSpread.leftSlot : currentSpread.rightSlot;
                    RectF frame = page.page.getBounds().toRectF(zoom);
                    if (currentSpread.leftSlot.page != null && !frame.contains(relativeX, frame.top)) {
                        allowZoneTap = false;
                    }
                    if (currentSpread.rightSlot.page != null
                            && !frame.contains(relativeX - splitValue + currentSpread.getContentWidth(), frame.top)) {
                        allowZoneTap = false;
                    }
                }

                // Stays an empty rect, so nothing is subtracted, unless the view doesn't fit
                // system windows and the layout is not fullscreen. Only then is the visible
                // frame's top used as the y origin.
                Rect displayFrame = new Rect();

                if (!getFitsSystemWindows() && (ScreenNavigator.findActivity(getContext()).getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0) {
                    ScreenNavigator.findActivity(getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
                }

                float relativeY = e.getRawY() - displayFrame.top - getPaddingTop();
                // handleSlotTap gets the x relative to the page and the y with the pan offset and
                // vertical margin removed, plus the user's tap-zone setting.
                return handleSlotTap(targetSlot, relativeX, relativeY - offsetY - verticalMargin(currentPage, zoom), AppContainer.peekInstance().getUserProvider().isTapZoneEnabled(), allowZoneTap);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float verticalMargin = verticalMargin(currentPage, zoom);
                // A double tap outside the spread is ignored, with y shifted by the vertical
                // margin as in onLongTap.
                if (!currentSpread.contains(e.getX(), e.getY() - verticalMargin)) {
                    return false;
                }
                notifyScroll();
                // Only taps below the top padding zoom. When zoom-to-article is unavailable, a
                // dialog is shown instead.
                if (e.getRawY() > getPaddingTop()) {
                    if (!canZoomToArticle()) {
                        showUnavailableDialog();
                        return false;
                    }

                    return animateZoom(currentSpread, fitWidth, null, e.getRawX(), e.getRawY() - verticalMargin, null);
                }
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        // An IllegalArgumentException from the platform detector is printed and swallowed, and the
        // event is reported as unhandled instead of propagating.
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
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
    public void updateView() {
        // Creates three fresh boxes; setCurrentPage then fills them.
        currentSpread = new SpreadBox();
        nextSpread = new SpreadBox();
        prevSpread = new SpreadBox();
    }

    @Override
    protected void onBeforeNextPage(boolean resetPage) {
        // After a backward rotation nextSpread may alias the visible box. Filling that alias would
        // overwrite what is on screen, so a fresh box is used.
        if (nextSpread == currentSpread) {
            nextSpread = new SpreadBox();
        }

        // With no following spread, an empty box is kept; its getContentWidth() is 0, so onDraw
        // skips it and updateSlotPosition never flips to it.
        if (currentPage == null || currentPage.getFollowingPage() == null || currentPage.isLastPage()) {
            nextSpread = new SpreadBox();
            return;
        }

        if (isRightToLeft()) {
            // In right-to-left mode page 2 is followed by a spread holding a single left page.
            if (currentPage.getNumber() == 2) {
                nextSpread.setPages(currentPage.getFollowingPage(), null, resetPage);
            } else {
                nextSpread.setPages(currentPage.getFollowingPage(), currentPage.getFollowingPage().getFollowingPage(), resetPage);
            }
        } else {
            // A first page that is not a SinglePage is followed by the next two pages.
            if (currentPage.isFirstPage() && !(currentPage instanceof SinglePage)) {
                nextSpread.setPages(currentPage.getFollowingPage(), currentPage.getFollowingPage().getFollowingPage(), resetPage);
            } else {
                // Otherwise the partner page is skipped. If nothing follows, the right slot falls
                // back to getPageNPlus1.
                Page leftSlot = currentPage.getFollowingPage().getFollowingPage();
                if (leftSlot != null) {
                    Page rightSlot = leftSlot.getFollowingPage() == null ? getPageNPlus1() : leftSlot.getFollowingPage();
                    nextSpread.setPages(leftSlot, rightSlot, resetPage);
                }
            }
        }
    }

    @Override
    protected void onBeforePrevPage(boolean resetPage) {
        // Same alias guard as onBeforeNextPage, for the backward direction.
        if (prevSpread == currentSpread) {
            prevSpread = new SpreadBox();
        }

        // There is no previous spread at the first page, or in right-to-left mode when fewer than
        // two pages precede. The empty box has a content width of 0, so it is never drawn or
        // flipped to.
        if (currentPage == null || currentPage.isFirstPage() ||
                (isRightToLeft() && currentPage.getPrecedingPage().getPrecedingPage() == null)) {
            prevSpread = new SpreadBox();
            return;
        }

        if (isRightToLeft()) {
            // From the last page in right-to-left mode, the previous spread is the two pages just
            // before it.
            if (currentPage.isLastPage()) {
                prevSpread.setPages(
                        currentPage.getPrecedingPage().getPrecedingPage(),
                        currentPage.getPrecedingPage(),
                        resetPage
                );
            } else {
                prevSpread.setPages(
                        currentPage.getPrecedingPage().getPrecedingPage().getPrecedingPage(),
                        currentPage.getPrecedingPage().getPrecedingPage(),
                        resetPage
                );
            }
        } else {
            // In left-to-right mode page 2's previous spread pairs getPage0 with the page before
            // it. Other pages take the two pages before them.
            if (currentPage.getNumber() == 2) {
                prevSpread.setPages(getPage0(), currentPage.getPrecedingPage(), resetPage);
            } else {
                prevSpread.setPages(currentPage.getPrecedingPage().getPrecedingPage(), currentPage.getPrecedingPage(), resetPage);
            }
        }
    }

    //region coordinate space methods
    @Override
    public PageViewController getDisplayBox() {
        // The display box and the page display view are always the visible spread.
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
    public void releaseResources() {
        // currentSpread stays null until updateView has run.
        if (currentSpread != null) {
            // currentSpread stays null until updateView has run.
            currentSpread.releasePages();
        }
        super.releaseResources();
    }

    @Override
    public boolean isSinglePageMode() {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Logos are cleared on each frame; drawSpread adds back the ones that are on screen.
        getNewspaperRenderView().resetLogos();

        if (currentSpread.leftSlot.page == null && currentSpread.rightSlot.page == null) {
            return;
        }

        if (highlightedArticle == null) {
            // The highlight flag is cleared whenever no article is highlighted.
            highlightArticle = false;
        }

        float verticalMargin = verticalMargin(currentSpread.getDisplayedPage(), zoom);

        currentSpread.drawSpread(
                canvas,
                offsetX,
                offsetY + getPaddingTop() + verticalMargin, zoom, true
        );

        if (!isScaling() && highlightArticle) {
            // The highlight defaults to the left page's coordinates at zoom.
            float x = offsetX + currentPage.getBounds().x * zoom;
            float y = offsetY + getPaddingTop() + currentPage.getBounds().y * zoom;
            float scale = zoom;

            if (currentSpread.rightSlot != null && currentSpread.rightSlot.page != null) {

                if (highlightedArticle != null && highlightedArticle.getAltLayout().getNumber() ==
                        currentSpread.rightSlot.page.getNumber()) {
                    // An article on the right page uses the right page's scale matched to the left
                    // page's height. Its x starts after the left page's scaled width.
                    scale = zoom * currentPage.getBounds().height / currentSpread.rightSlot.page.getBounds().height;
                    x = offsetX + currentPage.getBounds().width * zoom + currentSpread.rightSlot.page.getBounds().x * scale;
                    y = offsetY + getPaddingTop() + currentSpread.rightSlot.page.getBounds().y * zoom;
                }

            }

            drawHighlightedArticle(canvas, x, y + verticalMargin, scale);
        }

        // Neighbours are drawn at their own fit zoom without offsetY. Empty boxes have a content
        // width of 0 and are skipped.
        if (nextSpread.getContentWidth() > 0) {
            float shiftX = getSiblingNextX();
            nextSpread.drawSpread(
                    canvas,
                    shiftX,
                    getPaddingTop() + verticalMargin(
                            nextSpread.getDisplayedPage(),
                            nextSpread.getFitZoom(fitWidth)
                    ),
                    nextSpread.getFitZoom(fitWidth),
                    false
            );
        }

        if (prevSpread.getContentWidth() > 0) {
            float shiftX = getSiblingPrevX();
            prevSpread.drawSpread(
                    canvas,
                    shiftX,
                    getPaddingTop() + verticalMargin(
                            prevSpread.getDisplayedPage(),
                            prevSpread.getFitZoom(fitWidth)
                    ),
                    prevSpread.getFitZoom(fitWidth),
                    false
            );

        }

        // The base class draws after the spreads, so anything it paints lands on top.
        super.onDraw(canvas);
    }

    @Override
    protected void onFitWidthChanged(boolean isFitWidthEnabled) {
        // Uses the same key as isFitWidthEnabled. currentPage must be set, since the key is built
        // from it.
        AppContainer.peekInstance().getUserProvider().getPreferences().edit()
                .putBoolean(String.format("Newspaperview_fitwidth_%s", currentPage.getIssueLayout().getLibraryItem().getCid()),
                        isFitWidthEnabled).apply();
    }

    @Override
    public void setCurrentPage(Page currentPage, boolean forceRefresh) {
        if (currentPage == null) {
            return;
        }

        highlightedArticle = null;

        // Redirect page setting based on page parity to corresponding left-alignment (cache spread coherency)
        int leftOrdinalNumber = (currentPage.getNumber() >> 1) << 1;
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
                    // In right-to-left mode a spread-edge page pairs with getPageNPlus1; other
                    // pages sit on the right with their preceding page.
                    currentSpread.setPages(currentPage, getPageNPlus1(), forceRefresh);
                } else {
                    currentSpread.setPages(currentPage.getPrecedingPage(), currentPage, forceRefresh);
                }
            } else {
                if (currentPage.isFirstPage()) {
                    // The first page in left-to-right mode sits on the right with getPage0 on the
                    // left.
                    currentSpread.setPages(getPage0(), currentPage, forceRefresh);
                } else {
                    // All consequent pages render 2 by 2.
                    currentSpread.setPages(currentPage, currentPage.getFollowingPage(), forceRefresh);
                }
            }
        }

        pageChanged = true;

        // Order matters: fitWidth picks which scale getFitZoom returns, and getOffsetX (via
        // getMarginX(zoom)) reads the new zoom, so zoom must be set before offsetX is computed.
        fitWidth = isFitWidthEnabled();
        zoom = currentSpread.getFitZoom(fitWidth);
        offsetX = computeInitialOffset(currentSpread.getOffsetX());
        offsetY = 0;

        // Neighbours are filled only after zoom and offset are set; forceRefresh makes their
        // bitmaps reload too.
        onBeforeNextPage(forceRefresh);

        onBeforePrevPage(forceRefresh);

        refreshSpreads();
        postInvalidate();
        if (getListener() != null) {
            getListener().onPageChanged(currentPage);
        }
    }

    @Override
    public IssueEvent.PageFrame[] getRenderViewReadingMapData() {
        // Produces one frame per visible page for reading tracking, with positions as fractions of
        // page size and a zoom relative to minScale.
        if (currentSpread.leftSlot.page != null && currentSpread.rightSlot.page != null) {
            IssueEvent.PageFrame[] frames = new IssueEvent.PageFrame[2];
            if (this.isFitWidth()) {
                float leftPageWidth = currentSpread.getLeftPageWidth();
                float rightPageWidth = currentSpread.getRightPageWidth();
                // In fit-width each page's visibility is its share of the view width. With a view
                // 1080 wide, a left width of 1200 and offsetX -300, the left page gets 900/1080 ≈
                // 0.83 and the right page 180/1080 ≈ 0.17.
                float widthRatio = (offsetX + leftPageWidth) / leftPageWidth;
                float normalizedOffset = getViewWidth() - leftPageWidth - offsetX;
                frames[0] = new IssueEvent.PageFrame(-offsetX / leftPageWidth,
                        -offsetY / currentSpread.getContentHeight(), widthRatio,
                        1.0f * getViewHeight() / currentSpread.getContentHeight(),
                        100.0f * zoom / DisplayUtils.density,
                        zoom / currentSpread.minScale,
                        Math.min(1, Math.max(0, offsetX + leftPageWidth) / getViewWidth()),
                        currentSpread.leftSlot.page.getNumber()
                );
                frames[1] = new IssueEvent.PageFrame(Math.max(0, -(offsetX + leftPageWidth) / rightPageWidth),
                        -offsetY / currentSpread.getContentHeight(), normalizedOffset / rightPageWidth,
                        1.0f * getViewHeight() / currentSpread.getContentHeight(),
                        100.0f * zoom / DisplayUtils.density,
                        zoom / currentSpread.minScale,
                        Math.min(1, Math.max(0, getViewWidth() - leftPageWidth - offsetX) / getViewWidth()),
                        currentSpread.rightSlot.page.getNumber()
                );
                // Frames below 1e-5 visibility are replaced by null, so the returned array may
                // hold nulls.
                if (frames[0].visibilityRate < 1e-05f) {
                    frames[0] = null;
                }
                if (frames[1].visibilityRate < 1e-05f) {
                    frames[1] = null;
                }
            } else {
                // Outside fit-width both pages are fully shown across their width and each counts
                // for half the visibility.
                frames[0] = new IssueEvent.PageFrame(0.0f,
                        -offsetY / currentSpread.getContentHeight(), 1.0f,
                        1.0f * getViewHeight() / currentSpread.getContentHeight(),
                        100.0f * zoom / DisplayUtils.density,
                        zoom / currentSpread.minScale,
                        0.5f,
                        currentSpread.leftSlot.page.getNumber()
                );
                frames[1] = new IssueEvent.PageFrame(0.0f,
                        -offsetY / currentSpread.getContentHeight(), 1.0f,
                        1.0f * getViewHeight() / currentSpread.getContentHeight(),
                        100.0f * zoom / DisplayUtils.density,
                        zoom / currentSpread.minScale,
                        0.5f,
                        currentSpread.rightSlot.page.getNumber()
                );
            }
            return frames;
        } else {
            IssueEvent.PageFrame[] frames = new IssueEvent.PageFrame[1];
            // With a single page, x and width are fractions of the whole spread, and visibility is
            // 1.
            if (this.isFitWidth()) {
                frames[0] = new IssueEvent.PageFrame(-offsetX / currentSpread.getContentWidth(),
                        -offsetY / currentSpread.getContentHeight(),
                        1.0f * getViewWidth() / currentSpread.getContentWidth(),
                        1.0f * getViewHeight() / currentSpread.getContentHeight(),
                        100.0f * zoom / DisplayUtils.density,
                        zoom / currentSpread.minScale,
                        1.0f,
                        currentPage.getNumber()
                );
            } else {
                frames[0] = new IssueEvent.PageFrame(0.0f, -offsetY / currentSpread.getContentHeight(), 1.0f,
                        1.0f * getViewHeight() / currentSpread.getContentHeight(),
                        100.0f * zoom / DisplayUtils.density,
                        zoom / currentSpread.minScale,
                        1.0f,
                        currentPage.getNumber()
                );
            }
            return frames;
        }
    }
}
