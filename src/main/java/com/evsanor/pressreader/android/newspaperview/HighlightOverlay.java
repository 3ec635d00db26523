/*
 * Builds and draws the interactive layer over one newspaper page: word links, article frames,
 * article leads and media become HighlightRegion hotspots, and articles with comments become
 * ArticleHighlight badges. setPage resets all of this through release when the page changes.
 * collectHotspots and collectArticles then rebuild the lists, and drawHotspots and drawArticles
 * paint the on-screen ones with a pulsing alpha taken from five shared animators. startPulseTimer
 * waits for isActive before starting that pulse, and handleKey moves a selection among the
 * hotspots from the keyboard. Subclasses supply content drawing, tile requests, the activity and
 * the active state.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.glide.PageBitmaps;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.Link;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.article.PageMediaItem;
import com.evsanor.pressreader.android.core.article.PageRegion;
import com.evsanor.pressreader.android.core.article.TextBlock;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.util.KeyCodeMap;
import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.permissions.PermissionHelper;
import com.evsanor.pressreader.android.view.CommentCountBadge;
import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.DrawableIds;

import pdf.odyssey.PdfDocumentController;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public abstract class HighlightOverlay {
    private static final int HANDLE_SIZE;
    private static final int HANDLE_MARGIN;
    private static final int OVERLAY_SIZE;
    private static final ValueAnimator[] pulseAnimators;

    static {
        HANDLE_SIZE = DisplayUtils.dpToPx(24);
        // The corner triangle is 2.1 times the handle size. A 48 px handle, for example, gives 100
        // px, since 100.8 is truncated.
        OVERLAY_SIZE = (int) (HANDLE_SIZE * 2.1);
        HANDLE_MARGIN = DisplayUtils.dpToPx(2);
        // Static, so every overlay instance shares these five animators. Each counts 0 to 60, and
        // drawRegions divides by 60 to get an alpha between 0 and 1.
        pulseAnimators = new ValueAnimator[5];
        for (int i = 0, N = pulseAnimators.length; i < N; i++) {
            pulseAnimators[i] = ValueAnimator.ofInt(0, 60);
        }
    }

    /**
     * Holds the non-null bounds returned by the hotspots drawn in the latest drawHotspots pass.
     * getHotspots exposes this same list.
     */
    final private List<RectF> regionRects = new ArrayList<>();
    public Page page;
    /**
     * Stays null until collectHotspots runs. collectHotspots builds it only while it is null, and
     * release sets it back to null.
     */
    List<HighlightRegion> hotspots;
    ConcurrentLinkedQueue<ArticleHighlight> pendingArticles;
    /**
     * setPage treats a null bitmap as a reason to reset, even for the same page.
     */
    volatile Bitmap overlayBitmap;
    WordSearchCache ticker;
    volatile float zoom = 1;
    private Highlightable selected;
    /**
     * True only when the page's service reports itself offline, as set in setPage. canShowOn reads
     * it.
     */
    private boolean canShowHandle;
    private final boolean handleEnabled;
    private RectF handleBounds;
    private Drawable handleDrawable;
    private Bitmap handleBitmap;
    private Bitmap flippedHandleBitmap;

    /**
     * Reads the corner-menu setting and prepares the handle graphics once per instance: a drawable
     * for the handle icon and two translucent triangle bitmaps, one for each page corner.
     */
    HighlightOverlay() {
        AppContainer c = AppContainer.peekInstance();
        Resources r = c.getAppContext().getResources();
        handleEnabled = c.getCoreServices().getReadingSettings().getAddCornerPageMenu();

        int color = r.getColor(ColorIds.page_handle_corner);

        handleBounds = new RectF();
        handleDrawable = r.getDrawable(DrawableIds.page_handle);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        // Alpha 60 of 255 keeps the corner triangle faint.
        paint.setAlpha(60);

        handleBitmap = Bitmap.createBitmap(OVERLAY_SIZE, OVERLAY_SIZE, Bitmap.Config.ARGB_8888);

        // The triangle has its right angle at the top-left corner, with its legs along the top and
        // left edges.
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(0, OVERLAY_SIZE);
        path.lineTo(OVERLAY_SIZE, 0);

        Canvas canvas = new Canvas(handleBitmap);
        canvas.drawPath(path, paint);

        Matrix matrix = new Matrix();
        matrix.postRotate(90);

        // A 90 degree rotation moves the right angle to the top-right corner, so this copy is used
        // when the handle sits on the right.
        flippedHandleBitmap = Bitmap.createBitmap(handleBitmap, 0, 0, handleBitmap.getWidth(), handleBitmap.getHeight(), matrix, true);
    }

    /**
     * Start delays are staggered at 500, 800, 1100, 1400 and 1700 ms, and each animator runs for
     * 1000 ms, so the five alpha values ripple in sequence. cancel comes first so that a pulse
     * already running restarts from 0.
     */
    private void startPulseAnimation(WeakReference <View> weakReference) {
        int delay = 500;
        for (ValueAnimator a : pulseAnimators) {
            a.cancel();
            a.setDuration(1000);
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            a.setStartDelay(delay);
            delay += 300;
            // Earlier listeners are removed and a new one is added on every call. The view is held
            // weakly, so an animator never keeps a detached view alive.
            a.removeAllUpdateListeners();
            a.addUpdateListener(animation -> {
                final View view = weakReference.get();
                if (view != null) {
                    view.postInvalidate();
                }
            });
            a.start();
        }
    }

    /**
     * Returns false only when highlighting is not allowed and the region is a comment badge or a
     * kind-0 lead. A NullPointerException raised during the check, for example from a null
     * activity or action bar, also makes the region unselectable.
     */
    static boolean isSelectable(BaseActivity activity, Highlightable region) {
        try {
            final boolean isAllowedToHighlight = AppContainer.peekInstance().getUserProvider().isShowHighlightFullScreen() || activity.getSupportActionBar().isShowing();

            if (isAllowedToHighlight == false) {
                if (region instanceof CommentCountBadge) {
                    return false;
                }
                // Kind 0 marks the article lead regions created in collectHotspots. Without
                // highlighting permission, those and the comment badges are hidden, while links and
                // media stay drawable.
                if (region instanceof HighlightRegion && ((HighlightRegion) region).getKind() == 0) {
                    return false;
                }
            }
        } catch (NullPointerException e) {
            return false;
        }

        return true;
    }

    /**
     * The output list is cleared first so it reflects only this pass. An empty or null list, or no
     * page, leaves it empty.
     */
    private void drawRegions(Collection<? extends Highlightable> list, Canvas canvas, float originX, float originY, float scale, float density, List<RectF> boundsOutput) {
        if (boundsOutput != null) {
            boundsOutput.clear();
        }

        if (list != null && list.isEmpty() == false && page != null) {
            // The origin is moved to the page's corner, and screenRect becomes the canvas
            // rectangle expressed relative to that origin, which is what intersects compares
            // against. Example: origin (100, 50), page at (10, 0), scale 2 and a 1080x1920 canvas
            // give origin (120, 50) and screenRect (-120, -50, 960, 1870).
            originX += page.getBounds().x * scale;
            originY += page.getBounds().y * scale;
            final RectF screenRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
            screenRect.offset(-originX, -originY);
            int index = 0;
            for (Highlightable region : list) {
                if (HighlightOverlay.isSelectable(getActivity(), region) && region.intersects(screenRect, scale)) {

                    // FRAME and MEDIA regions always use the first animator; the others are spread over all of them
                    final int k;
                    if (region instanceof HighlightRegion == false
                            || ((HighlightRegion) region).getKind() == HighlightRegion.FRAME
                            || ((HighlightRegion) region).getKind() == HighlightRegion.MEDIA) {
                        k = 0;
                    } else {
                        // Groups of five consecutive regions share an animator. Indices 0 to 4 use
                        // animator 0, 5 to 9 use animator 1, 20 to 24 use animator 4, and index 25
                        // wraps back to 0. The index counts only drawn regions that are not FRAME
                        // or MEDIA.
                        k = (index / pulseAnimators.length) % pulseAnimators.length;
                        index++;
                    }

                    // The animators were created with ofInt, so the value is a boxed Integer. A
                    // value of 30, for example, gives alpha 0.5.
                    final float alpha = ((Integer) pulseAnimators[k].getAnimatedValue()).intValue() * 1f / 60f;

                    // Selection is checked with equals against the stored selected region.
                    final RectF bounds = region.draw(
                            canvas,
                            originX,
                            originY,
                            scale,
                            density,
                            region.equals(selected),
                            alpha);

                    if (boundsOutput != null && bounds != null) {
                        boundsOutput.add(bounds);
                    }
                }
            }
        }
    }

    private Drawable getHandleDrawable() {
        return handleDrawable;
    }

    private Bitmap getHandleBitmap(boolean rotated) {
        return rotated ? flippedHandleBitmap : handleBitmap;
    }

    /**
     * True when the library item is thumbnail-only. collectArticles skips the badges in that case.
     */
    private boolean hasPageImage() {
        return page != null
                && page.getIssueLayout() != null
                && page.getIssueLayout().getLibraryItem() != null
                && page.getIssueLayout().getLibraryItem().isThumbnailOnly();
    }

    /**
     * The tick number is ignored. The pulse timer stops as soon as the overlay is active or the
     * view has been garbage-collected.
     */
    private boolean shouldStopPulse(WeakReference <View> weakReference, Long number) {
        return isActive() || weakReference.get() == null;
    }

    private void restartPulse(WeakReference <View> weakReference) {
        startPulseAnimation(weakReference);
    }

    /**
     * Restarting through view.post runs the animators on the view's message queue, and only while
     * the view still exists.
     */
    private void schedulePulse(WeakReference <View> weakReference, Long number) {
        View view = weakReference.get();
        if (view != null) {
            view.post(() -> restartPulse(weakReference));
        }
    }

    /**
     * With no page, or while inactive, this is always true. Otherwise it needs an offline service,
     * a controller, and a page that the controller has not downloaded.
     */
    boolean canShowOn(PdfDocumentController pdfDocumentController) {
        boolean result = true;
        if (page != null && isActive()) {
            result = canShowHandle && pdfDocumentController != null && !pdfDocumentController.isPageDownloaded(page.getNumber());
        }
        return result;
    }

    /**
     * Drops everything built for the current page. Because hotspots and pendingArticles become
     * null, they must be collected again before anything draws. regionRects is left as it is until
     * the next drawHotspots.
     */
    public void release() {
        if (ticker != null) {
            ticker.clear();
        }
        ticker = null;
        selected = null;

        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }

        if (hotspots != null) {
            hotspots.clear();
            hotspots = null;
        }

        if (pendingArticles != null) {
            pendingArticles.clear();
            pendingArticles = null;
        }
        page = null;
    }

    /**
     * Returns true when the key was consumed. Enter or center toggles the selection, escape clears
     * it, and the arrow keys move it. Nothing happens unless a page and a non-empty hotspot list
     * exist.
     */
    boolean handleKey(View view, KeyEvent event, PointF touchDown, float scale) {
        if (page != null && this.hotspots != null && this.hotspots.isEmpty() == false) {
            int keyCode = KeyCodeMap.mapKeyCode(event);
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                RegionNavigator navigator = new RegionNavigator(this.hotspots);
                if (selected == null) {
                    // These regions parallel the hotspots, so that Page.findClosestRegion can pick
                    // one by touch position.
                    List<PageRegion> regions = new ArrayList<>();
                    for (Highlightable highlightable : this.hotspots) {
                        regions.add(new PageRegion(highlightable.getRect()));
                    }

                    PageRegion closest;
                    // A touch point of (0, 0) is treated as no touch, so the region nearest the
                    // origin is chosen instead.
                    if (touchDown.x == 0 && touchDown.y == 0) {
                        closest = new PageRegion(navigator.findClosestToOrigin().getRect());
                    } else {
                        closest = page.findClosestRegion(view, regions, scale, touchDown.x, touchDown.y);
                    }

                    if (closest == null)
                        return false;
                    for (Highlightable highlightable : hotspots) {
                        Rect rect = closest.toRect();
                        RectF rectF = highlightable.getRect();
                        // PageRegion round-trips through an integer Rect, so the match compares
                        // truncated coordinates.
                        if (rect.left == (int) rectF.left
                                && rect.top == (int) rectF.top
                                && rect.right == (int) rectF.right
                                && rect.bottom == (int) rectF.bottom) {
                            selected = highlightable;
                            break;
                        }
                    }
                    // If no truncated rectangle matched, the selection falls back to the region
                    // nearest the origin.
                    if (selected == null) {
                        selected = navigator.findClosestToOrigin();
                    }
                    if (selected != null)
                        setSelected(selected);

                } else {
                    selected = null;
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                if (selected != null) {
                    selected = null;
                    return true;
                } else {
                    return false;
                }
            }

            // Arrow keys move only an existing selection.
            if (selected == null)
                return false;
            Highlightable region = null;
            // Each arrow key sets one of the four findNeighbor direction flags, in the order left,
            // right, up, down.
            switch (KeyCodeMap.mapKeyCode(event)) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    region = new RegionNavigator(this.hotspots)
                            .findNeighbor(selected, false, false, true, false);
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    region = new RegionNavigator(this.hotspots)
                            .findNeighbor(selected, false, true, false, false);
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    region = new RegionNavigator(this.hotspots)
                            .findNeighbor(selected, false, false, false, true);
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    region = new RegionNavigator(this.hotspots)
                            .findNeighbor(selected, true, false, false, false);
                    break;

                default:
                    return false;
            }

            // If there is no neighbor in that direction, the selection stays and false is
            // returned.
            if (region != null) {
                setSelected(region);
                return true;
            }
        }
        return false;
    }

    /**
     * A different page, or a missing overlay bitmap, triggers a full release before the new page
     * is stored. canShowHandle is recomputed only in that case.
     */
    protected void setPage(Page p) {
        if (page != p || overlayBitmap == null) {
            release();
            page = p;
            if (page != null
                    && page.getIssueLayout() != null
                    && page.getIssueLayout().getLibraryItem() != null) {
                Service s = AppContainer.peekInstance().getAccount().getServiceOrDefault(page.getIssueLayout().getLibraryItem().getServiceName());
                canShowHandle = s != null && s.isOffline();
            } else {
                canShowHandle = false;
            }
        }
    }

    void setSelected(Highlightable region) {
        selected = region;
    }

    /**
     * Ticks every 100 ms on the main thread. takeUntil lets through the tick that met the stop
     * condition, and lastElement turns that tick into a single pulse restart. For example, if
     * isActive turns true at about 700 ms, the pulse starts then. The returned Disposable lets the
     * caller cancel the wait.
     */
    Disposable startPulseTimer(WeakReference <View> view) {
        return Observable.interval(0L, 100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil((Long i) -> shouldStopPulse(view, i))
                .lastElement()
                .subscribe(i -> schedulePulse(view, i));
    }

    void collectArticles() {
        // The queue is replaced on every call, so drawArticles never sees badges from an earlier
        // page, even when none qualify now.
        pendingArticles = new ConcurrentLinkedQueue<>();

        // Badges require a page, no thumbnail-only item, and the page-numbers reading setting.
        if (page != null && !hasPageImage() && AppContainer.peekInstance().getCoreServices().getReadingSettings().isPageNumbersEnabled()) {
            if (page.getArticles() != null && page.getArticles().size() > 0) {
                for (Article article : page.getArticles()) {
                    TextBlock lead = article.getLeadOrFallback(false);
                    // Only articles with a positive comment count and a non-null first lead rect get
                    // a badge.
                    if (article.getCommentCount() > 0
                            && lead != null
                            && lead.getRects() != null
                            && !lead.getRects().isEmpty() && lead.getRects().get(0) != null) {
                        pendingArticles.add(new ArticleHighlight(article));
                    }
                }
            }
        }
    }

    /**
     * Builds the list only once per page, because it stays non-null until release. Regions are
     * added in this order: word links, article layout and prev/next frames, lead rects, then
     * media.
     */
    void collectHotspots() {
        if (hotspots == null && page != null) {
            final boolean isNetworkDisconnected = !NetworkMonitor.isNetworkConnected();
            hotspots = new ArrayList<>();
            if (
                    ((page.getArticles() != null && page.getArticles().size() > 0)
                            || (page.getWords() != null && page.getWords().size() > 0)
                            || (page.getAnnotations() != null && page.getAnnotations().size() > 0))
                    ) {
                List<Link> links = page.getWords();

                if (links != null && links.size() > 0) {
                    for (Link link : links) {
                        // && binds tighter than ||, so the rule is: when offline, drop phone,
                        // email and url links; and drop phone links whenever the device lacks
                        // telephony.
                        if (
                                isNetworkDisconnected && (link.getType().equalsIgnoreCase("Phone")
                                        || link.getType().equalsIgnoreCase("Email")
                                        || link.getType().equalsIgnoreCase("Url"))
                                        || link.getType().equalsIgnoreCase("Phone") && !PermissionHelper.INSTANCE.hasTelephony(AppContainer.peekInstance().getAppContext())
                        ) {
                            continue;
                        }

                        List<PageRegion> linkRects = link.getRects();
                        if (linkRects != null && linkRects.size() > 0) {
                            Rect rect = null;
                            // Consecutive rects that share a bottom edge are merged into one frame
                            // per line. Example: (10,100,50,120) and a region x=60, w=30 ending at
                            // y=120 widen the frame to (10,100,90,120). A region ending at 140
                            // then emits that frame and starts a new one. Only the left and right
                            // edges widen; the top keeps its first value.
                            for (PageRegion region : linkRects) {
                                if (rect == null) {
                                    rect = region.toRect();
                                } else if (rect.bottom == region.y + region.height) {
                                    // this is the same line. increase the length of the rect
                                    rect.right = Math.max(rect.right, region.x + region.width);
                                    rect.left = Math.min(rect.left, region.x);
                                } else {
                                    hotspots.add(new HighlightRegion(new RectF(rect), HighlightRegion.FRAME, link));
                                    rect = region.toRect();
                                }
                            }
                            // Emits the last line's frame, which the loop leaves pending.
                            if (rect != null) {
                                hotspots.add(new HighlightRegion(new RectF(rect), HighlightRegion.FRAME, link));
                            }
                        }
                    }
                }

                if (page.getArticles() != null) {
                    for (Article article : page.getArticles()) {
                        if (article.getPageLayout() != null && article.getPageLayout().getRect() != null) {
                            // Each article can add up to three FRAME regions: its page layout and
                            // its previous and next links, each only when a rect exists.
                            hotspots.add(new HighlightRegion(article.getPageLayout().getRect().toRectF(1), HighlightRegion.FRAME, article.getPageLayout()));
                        }
                        if (article.getPrevLink() != null && article.getPrevLink().getRect() != null) {
                            hotspots.add(new HighlightRegion(article.getPrevLink().getRect().toRectF(1), HighlightRegion.FRAME, article.getPrevLink()));
                        }
                        if (article.getNextLink() != null && article.getNextLink().getRect() != null) {
                            hotspots.add(new HighlightRegion(article.getNextLink().getRect().toRectF(1), HighlightRegion.FRAME, article.getNextLink()));
                        }
                        TextBlock lead = article.getLeadOrFallback(false);
                        if (lead != null) {
                            List<PageRegion> regionRects = lead.getRects();
                            if (regionRects != null && regionRects.size() > 0) {
                                for (PageRegion region : regionRects) {
                                    // One region per lead rect, so a multi-line lead yields
                                    // several hotspots, all tagged with the same article.
                                    hotspots.add(new HighlightRegion(new RectF(region.toRect()), 0, article));
                                }
                            }
                        }
                    }
                }

                // Connectivity is checked again here, apart from the earlier snapshot. Media
                // regions are added only while connected.
                if (NetworkMonitor.isNetworkConnected()) {
                    List<PageMediaItem> images = page.getAnnotations();
                    if (images != null) {
                        for (PageMediaItem image : images) {

                            hotspots.add(new HighlightRegion(
                                    new RectF(image.getLayoutRect().toRect()),
                                    HighlightRegion.MEDIA,
                                    image
                            ));
                        }
                    }
                }
            }
        }
    }

    abstract void drawContent(Canvas canvas, float scale, float x, float y, boolean animate);

    void drawArticles(Canvas canvas, float originX, float originY, float scale, float density) {
        // Badges are drawn with the real density and no bounds collected.
        drawRegions(pendingArticles, canvas, originX, originY, scale, density, null);
    }

    void drawHotspots(Canvas canvas, float originX, float originY, float scale) {
        // Hotspots are drawn with density 1, and their returned bounds are kept in regionRects.
        drawRegions(hotspots, canvas, originX, originY, scale, 1, regionRects);
    }

    /**
     * Draws the corner handle only when the corner-menu setting is on. Example: pageX 0, pageWidth
     * 1000, a 48 px handle and a 4 px margin put the icon at x 948 when showRight is set.
     */
    void drawHandle(Canvas canvas, float pageX, float pageY, int boundsWidth, int pageWidth, boolean showRight) {
        if (handleEnabled) {
            final int handleX = (int) pageX + (showRight
                    ? pageWidth - HANDLE_SIZE - HANDLE_MARGIN
                    : HANDLE_MARGIN);

            final int handleY = (int) pageY + HANDLE_MARGIN;

            Drawable handleDrawable = getHandleDrawable();
            handleDrawable.setBounds(handleX, handleY, handleX + HANDLE_SIZE, handleY + HANDLE_SIZE);
            handleDrawable.draw(canvas);

            Bitmap bitmap = getHandleBitmap(showRight);
            if (bitmap != null) {
                canvas.drawBitmap(
                        bitmap,
                        showRight ? pageX + pageWidth - bitmap.getWidth() : pageX,
                        pageY,
                        null
                );
                // handleBounds takes its x from boundsWidth rather than pageWidth. It is updated
                // only when a bitmap exists, otherwise it keeps its last value.
                int _x = (int) (showRight ? pageX + boundsWidth - bitmap.getWidth() : pageX);
                handleBounds.set(_x, pageY, _x + bitmap.getWidth(), pageY + bitmap.getHeight());
            }
        }
    }

    abstract public void requestBitmap(BaseRenderView.TileRequest request);

    abstract public boolean isActive();

    /**
     * Returns the live list, which the next drawHotspots clears and refills.
     */
    public java.util.List<RectF> getHotspots() {
        return regionRects;
    }

    abstract public BaseActivity getActivity();

    RectF getHandleBounds() {
        return handleBounds;
    }

    /**
     * Returns 0 when there is no page.
     */
    int getPageWidth(float zoom) {
        return page == null ? 0 : (int) page.getBounds().toRectF(zoom).width();
    }

    /**
     * Flattens a page's layers into one RGB_565 bitmap. Layer 0 is converted, and layer 1 is drawn
     * over it and scaled to layer 0's width; if only layer 1 exists, it is converted instead. The
     * page, its issue layout and its library item must be set. An OutOfMemoryError returns
     * whatever layer 0 holds at that moment.
     */
    Bitmap loadThumbnail(int page_index) {
        Bitmap[] images = PageBitmaps.loadPageLayers(this.page.getIssueLayout().getLibraryItem().getPagesDir(), page_index);
        if (images == null || images.length == 0)
            return null;

        try { // just in case we run out of memory
            if (images[0] != null)
                images[0] = convert(images[0], Bitmap.Config.RGB_565);

            if (images[0] != null && images[1] != null) {
                Canvas canvas = new Canvas(images[0] != null ? images[0] : images[1]);
                Matrix matrix = new Matrix();
                if (images[0].getWidth() != images[1].getWidth()) {
                    // Example: a 1200 px base layer over a 600 px overlay gives scale 2.0.
                    float scale = ((float) images[0].getWidth()) / images[1].getWidth();
                    matrix.postScale(scale, scale);
                }

                canvas.drawBitmap(images[1], matrix, new Paint());
                // The overlay layer is recycled once it has been composited.
                images[1].recycle();
                images[1] = null;
            } else if (images[1] != null) {
                images[0] = convert(images[1], Bitmap.Config.RGB_565);
                images[1] = null;
            }
        } catch (OutOfMemoryError er) {
        }

        return images[0];
    }

    /**
     * Null input, or a bitmap already in the target config, is returned unchanged. Otherwise the
     * source is drawn into a new bitmap and recycled, so callers must use only the returned
     * bitmap.
     */
    private Bitmap convert(Bitmap b, Bitmap.Config newConfig) {
        if (b == null || b.getConfig() == newConfig)
            return b;

        final Bitmap result = Bitmap.createBitmap(b.getWidth(), b.getHeight(), newConfig);
        Canvas canvas = new Canvas(result);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        canvas.drawBitmap(b, 0, 0, paint);
        b.recycle();
        b = result;
        return b;
    }

    Highlightable getSelected() {
        return selected;
    }

    boolean matches(PdfDocumentController controller) {
        // page must be set, because its number is read without a null check.
        return (controller != null && controller.isPageDownloaded(page.getNumber()));
    }
}
