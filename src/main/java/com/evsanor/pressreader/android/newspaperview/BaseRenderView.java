/*
 * Shows one page or a two-page spread inside a display box supplied by subclasses, turning touch,
 * pinch, fling and key input into changes of the shared offsetX, offsetY and zoom. Gestures call
 * scrollBy directly or start inner Animation classes whose frames feed scrollBy or set those
 * values, and scrollOrAnimate then snaps the box back or switches pages. Per-page slots draw the
 * content: PdfPageSlot from a preview, a 3x3 background grid and TileCache tiles, TiledPageSlot
 * from PDF renders cut into 256 pixel tiles off the UI thread. setListener must come before
 * scrolling or taps, since notifyScroll and dispatchTap call the listener without a null check.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.article.PageRegion;
import com.evsanor.pressreader.android.core.article.SinglePage;
import com.evsanor.pressreader.android.core.article.TextBlock;
import com.evsanor.pressreader.android.core.labels.LabelRenderer;
import com.evsanor.pressreader.android.core.labels.PageLabel;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.PageBitmaps;
import com.evsanor.pressreader.android.core.glide.TileCache;
import com.evsanor.pressreader.android.core.tracking.model.IssueEvent;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.view.MemoryCallbacks;
import com.evsanor.pressreader.android.util.FileHelper;
import com.evsanor.pressreader.android.util.KeyCodeMap;
import com.evsanor.pressreader.android.view.ViewUtils;

import pdf.odyssey.PdfDocument;
import pdf.odyssey.PdfDocumentController;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class BaseRenderView extends View {

    /**
     * Upper bound for the drag distance that triggers a page switch in scrollOrAnimate; the
     * threshold used there is the smaller of this and a quarter of the view width.
     */
    protected static final int PAGE_MARGIN = DisplayUtils.dpToPx(200);
    /**
     * Ceiling for pinch zoom in ScaleListener.onScale and for the "in" direction of animateZoom;
     * it is computed through dpToPx, so the limit grows with screen density.
     */
    protected static final float MAX_ZOOM = DisplayUtils.dpToPx(10);
    /**
     * Horizontal gap between the display box and its siblings; it is part of the sibling
     * positions, the page swipe distance and the page width used by PageSwipeAnimation.
     */
    public static final int PAGE_GAP = DisplayUtils.dpToPx(12);
    /**
     * Static, so every instance shares this one thread: tile requests of all TiledPageSlot
     * instances are subscribed and debounced on it, which serializes slice rendering.
     */
    private static Scheduler renderScheduler = Schedulers.from(Executors.newSingleThreadExecutor());

    /**
     * Set through setPdf; it makes createPageSlot build TiledPageSlot instances and lets
     * canZoomToArticle return true even without a zooms file.
     */
    protected boolean pdfMode;
    protected PdfDocumentController controller;
    /**
     * Stamped by notifyScroll; isIdle reports busy for 600 ms after it.
     */
    protected long lastScrollTime;
    /**
     * Most positioning methods return early or fall back to zero while this is null, so it must be
     * set before zoom or scroll snapping has any effect.
     */
    protected Page currentPage;
    /**
     * Set each time setIsScaling(true) runs; isIdle stays false until 600 ms after it.
     */
    protected long scaleStartTime;
    protected boolean scaling;
    /**
     * zoom status
     */
    protected float zoom;
    /**
     * Chooses which edge an aligned box rests against: getEdgeOffsetX puts the box
     * PAGE_SIDE_OFFSET from the left edge when false and from the right edge when true.
     */
    protected boolean rightToLeft;
    /**
     * drawHighlightedArticle draws only when this flag is true and highlightedArticle is non-null;
     * every place that clears a slot selection resets both together.
     */
    protected boolean highlightArticle;
    protected Article highlightedArticle;
    /**
     * view was dragged so far that it displays shadows at its edges
     */
    protected boolean edgeLeft;
    /**
     * Like edgeLeft, raised and lowered by the listeners that startEdgeAnimation attaches; onDraw
     * draws at most one of left and right and at most one of top and bottom.
     */
    protected boolean edgeTop;
    protected boolean edgeBottom;
    protected boolean edgeRight;
    /**
     * Holds the last scrollBy step, not a fling speed in pixels per second; scrollOrAnimate uses
     * its sign to pick the page-switch direction and the edge animations compare its size with
     * velocityY.
     */
    protected float velocityX;
    protected float velocityY;
    /**
     * strength of the shadows displayed when the view was dragged too far
     */
    protected float shadowWidth;
    /**
     * Set to plus or minus 100 by the ShadowAnimation constructor and shrunk every frame; onDraw
     * uses half of it as the shadow depth.
     */
    protected float shadowHeight;
    /**
     * current horizontal offset of the view
     */
    protected float offsetX;
    /**
     * current vertical offset of the view
     */
    protected float offsetY;
    /**
     * gesture detector. handles double taps, long press etc
     */
    protected GestureDetector gestureDetector;
    /**
     * ScaleGestureDetector handles pinch zoom gestures
     */
    protected ScaleGestureDetector scaleDetector;
    /**
     * boolean indicates if view is in fit to width mode
     */
    protected boolean fitWidth;
    protected boolean pageChanged;
    /**
     * Interpolated by ZoomAnimation toward 10 when zooming out and toward 0 otherwise.
     */
    protected float shadowStrength;
    /**
     * drawWordSearch ignores it while it is empty or shorter than three characters after trimming.
     */
    private String searchText;
    private RenderListener listener;
    private ReadingMapListener readingMapListener;
    /**
     * Throttles onReadingPositionChanged to at most one call every two seconds, while onScroll
     * still fires on each step.
     */
    private long lastNotifyTime;
    /**
     * Resolved lazily by getPdfCacheDir; it stays null when the lookup throws, so the next call
     * tries again.
     */
    private File pdfCacheDir;
    /**
     * Last key that passed the gesture lock; used for double-press detection in onKeyDown and read
     * again by the delayed item click in handleSlotKey to skip clicks that turned into long
     * presses.
     */
    private KeyEvent lastKeyEvent;
    protected final Paint tilePaint = new Paint();
    protected final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Used as the text paint for the watermark text in renderFullPage and renderSlice; its size
     * also offsets the first text row.
     */
    protected final Paint labelPaint = new Paint();
    /**
     * With alpha 3 out of 255 the overlay bitmap holding the watermark text is blended in almost
     * transparently.
     */
    protected final Paint overlayPaint = new Paint();
    private final Paint regionPaint = new Paint();
    private final Paint backgroundPaint = new Paint();
    private final Paint tileBackgroundPaint = new Paint();
    /**
     * False from startAnimation or onAnimationStart until clearAnimation or onAnimationEnd;
     * TiledPageSlot only requests new tiles while it is true.
     */
    private boolean animationIdle = true;
    /**
     * Passed to the PDF renderer as the page background and used by backgroundPaint for slots
     * whose document is open but not yet drawn.
     */
    private int backgroundColor = -1;
    private int shadowColor = -3355444;
    /**
     * Fills a TiledPageSlot page rectangle while no document can be opened for that page.
     */
    private Paint shadowPaint = new Paint();
    private String viewTag = getClass().getSimpleName();
    /**
     * Pending disk writes from cachePageBitmap; all access is synchronized on the list itself
     * because renders call in from background threads.
     */
    private final List<CacheEntry> cachedBitmaps = new ArrayList<>();
    protected Boolean tabletMode = getContext().getResources().getBoolean(BoolIds.isTablet);

    /**
     * Registered in onAttachedToWindow and removed in onDetachedFromWindow; any trim level,
     * whatever its value, cancels rendering and disposes the pending disk writes.
     */
    private final MemoryCallbacks memoryCallbacks = new MemoryCallbacks() {
        @Override
        public void onTrimMemory(int level) {
            cancelRendering();
            clearCache();
        }
    };

    /**
     * Gate for gestures and keys: isGestureEnabled reads it, zoom animations lock it for 600 ms
     * and unlock it when they end, and blockScrollFor extends it.
     */
    private final DelayTimer zoomLock = new DelayTimer();
    /**
     * cancelRendering calls clear(), which disposes what it holds and leaves the container usable,
     * unlike dispose().
     */
    protected CompositeDisposable compositeDisposable;
    protected final Drawable topShadow;
    protected final Drawable bottomShadow;
    /**
     * Builds the text drawn as watermark by renderFullPage and renderSlice from the reading
     * settings.
     */
    private WatermarkUrlBuilder urlBuilder;

    public BaseRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Focusable in touch mode as well, so onKeyDown keeps receiving D-pad and page keys after
        // the user has touched the screen.
        setFocusable(true);
        setFocusableInTouchMode(true);

        compositeDisposable = new CompositeDisposable();

        this.topShadow = getResources().getDrawable(DrawableIds.pageShadowLine);
        this.bottomShadow = getResources().getDrawable(DrawableIds.pageShadow);
        // Reads the app-wide container, so AppContainer must already hold an instance when this
        // view is inflated.
        regionPaint.setColor(AppContainer.peekInstance().getAppContext().getResources().getColor(ColorIds.articleHighlight));

        backgroundPaint.setColor(backgroundColor);
        shadowPaint.setColor(shadowColor);
        tileBackgroundPaint.setColor(Color.WHITE);

        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(50f);

        // Only the alpha of this paint matters: it is used when the watermark overlay bitmap is
        // drawn onto the page.
        overlayPaint.setAlpha(3);
        urlBuilder = new WatermarkUrlBuilder(AppContainer.peekInstance().getCoreServices().getReadingSettings());
    }

    /**
     * Stretches bottomShadow over the given rectangle and lays a 10 pixel strip of topShadow along
     * its upper edge; onDraw rotates the canvas first, so the same call serves all four edges.
     */
    private void drawShadow(Canvas canvas, int left, int top, int right, int bottom) {
        // The shadow starts above the given top by the view's top margin; the cast requires the
        // parent to give MarginLayoutParams, or it throws ClassCastException.
        int shadowTop = top - ((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin;
        bottomShadow.setBounds(left, shadowTop, right, bottom);
        topShadow.setBounds(left, shadowTop, right, shadowTop + 10);
        bottomShadow.draw(canvas);
        topShadow.draw(canvas);
    }

    /**
     * Runs a one second decelerating ShadowAnimation on the parent view, not on this one, so it
     * does not replace a zoom or pan animation running here; the listener flips one of the edge
     * flags at start and end.
     */
    private void startEdgeAnimation(Animation.AnimationListener animationListener) {
        View parent = (View) getParent();
        parent.clearAnimation();
        Animation animation = new ShadowAnimation(velocityX, velocityY);
        animation.setDuration(1000L);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(animationListener);
        parent.startAnimation(animation);
    }

    /**
     * Picks the page a saved state should point at. In single page mode it is the first slot; with
     * one empty slot it is the other one; outside fit width it is the right page for right-to-left
     * issues and the left page otherwise.
     */
    private Page resolveCurrentPage(RenderViewState state) {
        HighlightOverlay[] slots = state.displayBox.getSlots();
        HighlightOverlay leftSlot = slots[0];
        HighlightOverlay rightSlot;
        if (slots.length > 1) {
            rightSlot = slots[1];
        } else {
            rightSlot = null;
        }
        if (isSinglePageMode()) {
            return leftSlot.page;
        }
        Page leftPage = leftSlot.page;
        if (leftPage == null && rightSlot != null) {
            return rightSlot.page;
        }
        if (rightSlot != null && rightSlot.page == null) {
            return leftPage;
        }
        boolean rtl = leftPage.getIssueLayout().isRightToLeft();
        // In fit width the page under the view decides. With left page width 1000, zoom 1 and
        // measured width 800: |offsetX| 820 reaches 1000 - 200 and returns the right page;
        // |offsetX| 900 also reaches 1000 - 133 and moves state.offsetX to -1000 so the right page
        // starts at the view edge.
        if (isFitWidth()) {
            if (Math.abs(offsetX) >= leftSlot.page.getBounds().width * zoom) {
                return rightSlot.page;
            }
            if (Math.abs(offsetX) >= leftSlot.page.getBounds().width * zoom - getMeasuredWidth() / 4.0F) {
                if (Math.abs(offsetX) >= leftSlot.page.getBounds().width * zoom - getMeasuredWidth() / 6.0F) {
                    state.offsetX = leftSlot.page.getBounds().width * -1 * zoom;
                }
                return rightSlot.page;
            }
            return leftSlot.page;
        }
        if (rtl) {
            return rightSlot.page;
        }
        return leftSlot.page;
    }

    /**
     * True when the box rests against the edge that reading starts from, the right edge for
     * right-to-left and the left edge otherwise.
     */
    private boolean canUseBox(PageViewController box) {
        return rightToLeft ? box.isAlignedRight() : box.isAlignedLeft();
    }

    /**
     * Only spreads shown outside fit width and aligned to the reading edge use getEdgeOffsetX as
     * their rest position; everything else uses box.getOffsetX().
     */
    private boolean needsEdgeOffset(PageViewController box) {
        return !isSinglePageMode() && canUseBox(box) && !isFitWidth();
    }

    /**
     * Lazily asks the controller's source for a "pdfcache" subdirectory; any failure is printed
     * and null is returned, so the controller must be set before the first render.
     */
    private File getPdfCacheDir() {
        if (pdfCacheDir == null) {
            try {
                pdfCacheDir = controller.getSource().getSubDir("pdfcache");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return pdfCacheDir;
    }

    /**
     * Writes a copy of the rendered bitmap to the disk cache in the background.
     */
    private void cachePageBitmap(Bitmap bitmap, final File file) {
        // A file that does not exist has length 0, so only missing or empty cache files are
        // written; an existing cache file is never rewritten.
        if (bitmap != null && file.length() <= 0L) {
            synchronized (cachedBitmaps) {
                // A write already queued for the same path, compared case-insensitively, makes
                // this call a no-op.
                for (CacheEntry entry : cachedBitmaps) {
                    if (entry.matches(file)) {
                        return;
                    }
                }
                // Keeps the queue short: when more than five entries exist the oldest are
                // disposed, which may cancel their writes, so at most six entries remain after the
                // add below.
                while (cachedBitmaps.size() > 5) {
                    CacheEntry oldest = cachedBitmaps.remove(0);
                    try {
                        oldest.dispose();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                final Bitmap copy;
                try {
                    // The caller keeps and may recycle the original bitmap, so an RGB_565 copy,
                    // half the size of ARGB_8888, is written instead; if copying fails, for
                    // example from lack of memory, nothing is cached.
                    copy = bitmap.copy(Bitmap.Config.RGB_565, false);
                } catch (Throwable e) {
                    return;
                }
                if (copy == null) {
                    return;
                }
                CacheEntry entry = new CacheEntry();
                entry.file = file;
                // Writes the copy as PNG on the io scheduler; the disposed checks skip the write
                // when the entry was evicted, and the copy is recycled in the finally block on
                // every path, including failures.
                entry.disposable = Completable.create(new CompletableOnSubscribe() {
                    @Override
                    public void subscribe(CompletableEmitter emitter) {
                        try {
                            file.getParentFile().mkdirs();
                            if (emitter.isDisposed()) {
                                return;
                            }
                            FileOutputStream stream = new FileOutputStream(file);
                            try {
                                if (emitter.isDisposed()) {
                                    return;
                                }
                                copy.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            } finally {
                                FileHelper.closeQuietly(stream);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                copy.recycle();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).subscribeOn(Schedulers.io()).onErrorComplete().subscribe();
                // The entry is added while the lock is still held, so a second render of the same
                // file arriving now sees it and returns early.
                cachedBitmaps.add(entry);
            }
        }
    }

    /**
     * Rest x of an aligned box: PAGE_SIDE_OFFSET from the left for left-to-right, otherwise the
     * position that leaves PAGE_SIDE_OFFSET on the right, e.g. view 1080, side offset 40, box
     * width 800 gives 240.
     */
    private float getEdgeOffsetX(PageViewController box) {
        return rightToLeft ? getRightEdgeOffset(box) : DoublePageNewspaperView.PAGE_SIDE_OFFSET;
    }

    private float getRightEdgeOffset(PageViewController box) {
        // Uses the box width at its fit zoom, not the current zoom, so the rest position does not
        // move while the user zooms.
        return getViewWidth() - DoublePageNewspaperView.PAGE_SIDE_OFFSET - box.getScaledWidth(box.getFitZoom(fitWidth));
    }

    /**
     * How far the view was dragged away from the box's rest position; zero means the box sits
     * exactly where it belongs.
     */
    private float getOffsetFromEdge(PageViewController box) {
        return offsetX - (needsEdgeOffset(box) ? getEdgeOffsetX(box) : box.getOffsetX());
    }

    private void clearCache() {
        synchronized (cachedBitmaps) {
            for (CacheEntry entry : cachedBitmaps) {
                entry.dispose();
            }
            cachedBitmaps.clear();
        }
    }

    /**
     * Disposes the subscriptions held in compositeDisposable; the slots' own render subscriptions
     * are disposed separately in their release methods.
     */
    private void cancelRendering() {
        compositeDisposable.clear();
    }

    /**
     * Expands the rectangle to the 256 pixel tile grid.
     */
    protected Rect alignToTiles(Rect rect) {
        Rect aligned = new Rect();
        // Integer division rounds left and top down to a multiple of 256 and clamps them at 0,
        // while right and bottom round up; e.g. (300, 10, 700, 512) becomes (256, 0, 768, 512).
        aligned.left = Math.max(0, rect.left / 256 * 256);
        int right = rect.right;
        aligned.right = right / 256 * 256 + (right % 256 != 0 ? 256 : 0);
        aligned.top = Math.max(0, rect.top / 256 * 256);
        int bottom = rect.bottom;
        aligned.bottom = bottom / 256 * 256 + (bottom % 256 == 0 ? 0 : 256);
        return aligned;
    }

    /**
     * Extends the shared gesture lock; a later lockFor replaces the deadline rather than adding to
     * it.
     */
    protected void blockScrollFor(long duration) {
        zoomLock.lockFor(duration);
    }

    protected void clampVertical() {
        // The viewport excludes the margin that verticalMargin adds to centre a short page, so the
        // box may move only inside the remaining height.
        float viewportHeight = getViewHeight() - verticalMargin(currentPage, zoom);
        int contentHeight = getDisplayBox().getScaledHeight(zoom);
        // Content shorter than the viewport, or dragged down past the top, snaps back to 0; e.g.
        // viewport 1000 and content 1500 allow offsetY between 0 and -500, so -600 becomes -500 in
        // the branch below.
        if (offsetY > 0.0F || contentHeight < viewportHeight) {
            animateTopEdge();
            offsetY = 0.0F;
        } else if (offsetY < viewportHeight - getDisplayBox().getScaledHeight(zoom)) {
            animateBottomEdge();
            offsetY = viewportHeight - getDisplayBox().getScaledHeight(zoom);
        }
    }

    /**
     * Plays the bottom overscroll shadow only when no pinch is active, the last step was mostly
     * vertical and the view is in fit width; animateTopEdge follows the same rule.
     */
    protected void animateBottomEdge() {
        if (!scaling && Math.abs(velocityY) > Math.abs(velocityX) && isFitWidth()) {
            startEdgeAnimation(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    edgeBottom = false;
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    edgeBottom = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * The dialog appears whenever neither PDF mode nor a zooms file is available, even for a null
     * article; a null article is ignored only after that check.
     */
    public void zoomToArticle(Article article) {
        if (!canZoomToArticle()) {
            showUnavailableDialog();
            return;
        }
        if (article != null) {
            // No focus point and no direction: animateZoom takes the article's point as its target
            // and uses the saved or fit zoom.
            animateZoom(getDisplayBox(), getDisplayBox().isFitWidthMode(), article, 0.0F, 0.0F, null);
        }
    }

    /**
     * Draws the article's own regions and then its header regions in regionPaint; regions are in
     * page units, so each is scaled and then moved by the page origin x, y.
     */
    protected void drawHighlightedArticle(Canvas canvas, float x, float y, float scale) {
        if (highlightArticle) {
            Article article = highlightedArticle;
            if (article != null) {
                if (article.getRects() != null && article.getRects().size() > 0) {
                    List<PageRegion> regions = article.getRects();
                    if (regions.size() > 0) {
                        for (PageRegion region : regions) {
                            RectF rect = region.toRectF(scale);
                            rect.offset(x, y);
                            canvas.drawRect(rect, regionPaint);
                        }
                    }
                }
                if (article.getHeader() != null && article.getHeader().getRects() != null) {
                    for (PageRegion region : article.getHeader().getRects()) {
                        RectF rect = region.toRectF(scale);
                        rect.offset(x, y);
                        canvas.drawRect(rect, regionPaint);
                    }
                }
            }
        }
    }

    /**
     * Horizontal shadows need only a mostly horizontal last step and no active pinch; unlike the
     * top and bottom edges they are not limited to fit width.
     */
    protected void animateLeftEdge() {
        if (!scaling && Math.abs(velocityX) > Math.abs(velocityY)) {
            startEdgeAnimation(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    edgeLeft = false;
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    edgeLeft = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    protected void animateRightEdge() {
        if (!scaling && Math.abs(velocityX) > Math.abs(velocityY)) {
            startEdgeAnimation(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    edgeRight = false;
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    edgeRight = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    protected void animateTopEdge() {
        if (!scaling && Math.abs(velocityY) > Math.abs(velocityX) && isFitWidth()) {
            startEdgeAnimation(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    edgeTop = false;
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    edgeTop = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Skipped while pinching; the slot lazily gets a WordSearchCache, which finds the matches for
     * the page, and each match is mapped from page units to view pixels before HighlightRegion
     * draws it.
     */
    protected void drawWordSearch(HighlightOverlay slot, Canvas canvas, Page page, float x, float y, float scale) {
        if (!isScaling() && page != null && !TextUtils.isEmpty(searchText)) {
            String text = searchText.trim();
            // Search terms shorter than three characters after trimming highlight nothing.
            if (text.length() < 3) {
                return;
            }
            if (slot.ticker == null) {
                slot.ticker = new WordSearchCache();
            }
            List<RectF> matches = slot.ticker.findMatches(this, page, text);
            if (matches != null && !matches.isEmpty()) {
                HighlightRegion highlight = new HighlightRegion(HighlightRegion.SHADOW);
                for (RectF match : matches) {
                    highlight.drawInRect(canvas,
                            new RectF(match.left * scale + x, match.top * scale + y, match.right * scale + x, match.bottom * scale + y),
                            scale, 1.0F);
                }
            }
        }
    }

    /**
     * Clears any selection in every slot, blocks scrolling for 1.5 seconds so the release of the
     * key does not scroll, then handles a tap at -1, -1 on the key's slot with both page
     * notification and highlight checks enabled.
     */
    public void handleKeyLongPress(KeyState state) {
        for (HighlightOverlay slot : getDisplayBox().getSlots()) {
            if (slot.getSelected() != null) {
                slot.setSelected(null);
                highlightArticle = false;
                highlightedArticle = null;
                invalidate();
            }
        }
        blockScrollFor(1500L);
        handleSlotTap(state.slot, -1.0F, -1.0F, true, true);
    }

    /**
     * Calculates how far the view should be scrolled for the page to fit the screen.
     */
    protected float computeScrollTarget(PageViewController box, Page targetPage, PageRegion targetRegion) {
        float target = 0.0F;
        if (currentPage == null) {
            return 0.0F;
        }
        int viewWidth = getViewWidth();
        float edgeOffset = getOffsetFromEdge(box);
        // Region snapping is tried only when the view is away from the rest position and not
        // resting exactly at the far end of the content.
        if (targetPage != null && targetRegion != null && edgeOffset != 0.0F
                && Math.abs(edgeOffset) != Math.abs(box.getScaledWidth(zoom) - getWidth())) {
            float regionX = targetRegion.x;
            float rightShift;
            if (targetPage.getIssueLayout().isRightToLeft()) {
                rightShift = getWidth() / zoom - targetRegion.width - 15.0F;
            } else {
                rightShift = 0.0F;
            }
            float delta;
            // For the right-hand page of a spread that is not edge-aligned, the left page's width
            // is added so the region's x, given in page units, becomes a position inside the whole
            // spread.
            if (!targetPage.isLeftPage() && !isSinglePageMode() && !canUseBox(box)) {
                delta = ((currentPage.getBounds().width + regionX - 10.0F) * zoom + edgeOffset + 10.0F) * -1.0F + rightShift * zoom;
            } else {
                delta = ((regionX - 5.0F) * zoom + edgeOffset) * -1.0F + rightShift * zoom;
            }
            float shifted = delta + edgeOffset;
            // the article area has to stay on the screen
            boolean visible = Math.abs(shifted) + getWidth() + 10.0F * zoom <= box.getScaledWidth(zoom);
            // The region shift is used only when it moves left, does not push the box past its
            // rest position, and keeps a full view width of content on screen.
            if (delta != 0.0F && shifted <= 0.0F && visible) {
                return delta;
            }
        }
        int contentWidth = box.getContentWidth();
        boolean fit = isFitWidth();
        int boxOffsetX = box.getOffsetX();
        float edgeX = getEdgeOffsetX(box);
        // Edge-aligned spreads: right-to-left boxes dragged right snap back by -offsetX, and
        // left-to-right boxes are pulled so no gap shows on the right.
        if (!isSinglePageMode() && canUseBox(box)) {
            if (rightToLeft) {
                if (!fit) {
                    if (offsetX > 0.0F) {
                        target = -offsetX;
                    } else if (!(edgeX + contentWidth > viewWidth)) {
                        target = -boxOffsetX;
                    }
                    return target;
                }
                return offsetX > 0.0F ? -offsetX : target;
            }
            if (!fit) {
                // Gap left of the view's right edge; e.g. view 1080, content 900, edge 40 and
                // edgeOffset -100 give 240, a positive move that closes the gap.
                float scroll = viewWidth - contentWidth - edgeX - edgeOffset;
                return scroll > 0.0F ? scroll : target;
            }
            float scroll = viewWidth - contentWidth;
            // In fit width the right edge of the content must not pass the view's right edge: view
            // 1080, content 2000 and edgeOffset -1200 give scroll -920, so 280 is returned.
            return edgeOffset < scroll ? scroll - edgeOffset : target;
        }
        // Other boxes: in fit width and dragged left, clamp at the right edge as above; in every
        // other case -edgeOffset returns the box to its rest position, e.g. edgeOffset 150 gives
        // -150.
        if (!(edgeOffset > 0.0F) && fit) {
            float scroll = viewWidth - contentWidth;
            if (edgeOffset < scroll) {
                return scroll - edgeOffset;
            }
            return boxOffsetX;
        }
        return -edgeOffset;
    }

    /**
     * Centres a page shorter than the view: measured height 2000, padding 200 and page height 1200
     * at scale 1 give (1800 - 1200) / 2 = 300; a page taller than the space gives 0.
     */
    protected float verticalMargin(Page page, float scale) {
        if (page != null) {
            float pageHeight = page.getBounds().height * scale;
            return Math.max(0.0F, (getMeasuredHeight() - (getPaddingTop() + getPaddingBottom()) - pageHeight) / 2.0F);
        }
        return 0.0F;
    }

    /**
     * Returns the view's top-left corner in page units; for a spread whose second slot holds the
     * target page, x is measured from that page's left edge, e.g. offsetX -1300, zoom 1 and left
     * width 1000 give x 300.
     */
    protected PointF computeFocusPoint(Page targetPage) {
        HighlightOverlay[] slots = getDisplayBox().getSlots();
        // While the box sits at or right of the view's left edge, the focus starts at page x 0.
        if (offsetX >= 0.0F) {
            return new PointF(0.0F, Math.abs(offsetY / zoom));
        }
        HighlightOverlay mirrorSlot;
        if (slots.length > 1 && slots[0].page != null) {
            mirrorSlot = slots[1];
        } else {
            mirrorSlot = null;
        }
        if (targetPage != null && mirrorSlot != null && mirrorSlot.page == targetPage) {
            return new PointF(Math.abs((offsetX + currentPage.getBounds().width * zoom) / zoom), Math.abs(offsetY / zoom));
        }
        return new PointF(Math.abs(offsetX / zoom), Math.abs(offsetY / zoom));
    }

    /**
     * Picks the page that a fit-width spread should snap to; outside fit width or without a
     * current page the current page is returned unchanged.
     */
    protected Page findSnapPage(PageViewController box) {
        if (currentPage != null && isFitWidth()) {
            int relativeX = (int) (offsetX - box.getOffsetX());
            HighlightOverlay[] slots = box.getSlots();
            HighlightOverlay leftSlot = slots[0];
            HighlightOverlay rightSlot = slots.length > 1 ? slots[1] : null;
            if (isSinglePageMode()) {
                return leftSlot.page;
            }
            // The left page counts as visible while the drag has not passed its full width; it
            // loses once less than max(100, 40 % of the view width) of it remains. With width
            // 1000, zoom 1 and view 1080 that margin is 432, so relativeX -600 picks the right
            // page and -500 the left.
            boolean leftPageVisible = leftSlot.page != null && Math.abs(relativeX) <= leftSlot.page.getBounds().width * zoom;
            boolean rightPageDominant = leftSlot.page == null || !leftPageVisible
                    || Math.abs(relativeX) + Math.max(100.0F, getWidth() * 0.4F) >= leftSlot.page.getBounds().width * zoom;
            if (leftSlot.page != null && !rightPageDominant && (leftPageVisible
                    || Math.abs(Math.abs(offsetX) - leftSlot.page.getBounds().width * zoom) < zoom * 75.0F)) {
                return leftSlot.page;
            }
            return rightSlot.page;
        }
        return currentPage;
    }

    /**
     * Animates to a new zoom around the focus point, which is given in view pixels; it returns
     * false only for an unknown direction and true otherwise, including when no page is set and
     * nothing happens.
     */
    public boolean animateZoom(PageViewController box, boolean fitWidthMode, Article article, float focusX, float focusY,
            String direction) {
        if (currentPage == null) {
            return true;
        }
        // Converts the focus point to page units at the current zoom, so the same page point can
        // be placed after the zoom change.
        float pageX = (focusX - offsetX) / zoom;
        float pageY = (focusY - offsetY - getPaddingTop()) / zoom;
        if (isFitWidth()) {
            getDisplayBox().updateLayout();
            float fitZoom = box.getFitZoom(fitWidthMode);
            float currentZoom = zoom;
            // A zoom more than 1.7 times the fit zoom is stored first, so a later toggle can
            // return to it through getSavedZoom.
            if (currentZoom / fitZoom > 1.7F) {
                saveZoom(currentZoom);
            }
        }
        boolean empty = TextUtils.isEmpty(direction);
        float alignedX = 0.0F;
        float targetZoom;
        // An empty direction toggles: getSavedZoom when isFitWidth() is false, otherwise the box's
        // fit zoom for the requested mode.
        if (empty) {
            if (!isFitWidth()) {
                targetZoom = getSavedZoom();
            } else {
                targetZoom = box.getFitZoom(fitWidthMode);
            }
        } else if ("in".equals(direction)) {
            // "in" first jumps to the fit-width zoom and then doubles, capped at MAX_ZOOM; e.g.
            // zoom 1.5 with fit 1.2 gives 3.0.
            if (zoom < box.getFitZoom(true)) {
                targetZoom = box.getFitZoom(true);
            } else {
                targetZoom = Math.min(MAX_ZOOM, zoom * 2.0F);
            }
        } else if ("out".equals(direction)) {
            // "out" drops to the minimum zoom once within 0.001 of fit width, otherwise halves
            // without going below fit width.
            if (zoom < box.getFitZoom(true) + 0.001F) {
                targetZoom = box.getMinZoom();
            } else {
                targetZoom = Math.max(box.getFitZoom(true), zoom / 2.0F);
            }
        } else {
            targetZoom = 0.0F;
        }
        boolean defaultY = false;
        if (targetZoom == 0.0F) {
            return false;
        }
        // Default target keeps the focus point at the view centre after the zoom.
        float targetX = getViewWidth() / 2 - pageX * targetZoom;
        float targetY = getViewHeight() / 2 - pageY * targetZoom;
        boolean defaultX;
        // An article, or smart zoom while isFitWidth() is false, lets the page compute a better
        // target point; the page is chosen from the article, the single slot or the side of the
        // spread that holds the focus.
        if (article != null || !isFitWidth() && AppContainer.peekInstance().getUserProvider().isSmartZoom()) {
            HighlightOverlay[] slots = box.getSlots();
            HighlightOverlay leftSlot = slots[0];
            HighlightOverlay rightSlot = slots.length > 1 ? slots[1] : null;
            Page page;
            if (article != null) {
                page = article.getPage();
            } else if (isSinglePageMode()) {
                page = leftSlot.page;
            } else {
                Page leftPage = leftSlot.page;
                if (leftPage != null && pageX <= leftPage.getBounds().width) {
                    page = leftSlot.page;
                } else {
                    page = rightSlot.page;
                }
            }
            if (page != null) {
                float pageShift;
                // Right-hand pages of a spread are shifted by the left page's width, or by the
                // current page's width when the left slot is empty, so localX is in that page's
                // own units.
                if (!isSinglePageMode() && page.isRightPage() && !page.isFirstPage()) {
                    Page leftPage = leftSlot.page;
                    pageShift = (leftPage == null ? currentPage : leftPage).getBounds().width;
                } else {
                    pageShift = 0.0F;
                }
                float localX = pageX - pageShift;
                PointF point = page.computeArticlePoint(article, new PointF(localX, pageY));
                // computeArticlePoint returning the input point unchanged means it found nothing
                // to aim at, so the centred default stays and defaultX is set instead.
                if (Math.abs(localX - point.x) > 1e-07) {
                    if (!isSinglePageMode() && page.isRightPage()) {
                        point.x += pageShift;
                    }
                    float pointX = point.x;
                    // For right-to-left issues the point is aligned with the view's right edge
                    // rather than its left edge.
                    targetX = -(page.getIssueLayout().isRightToLeft() ? pointX - getWidth() / targetZoom : pointX) * targetZoom;
                    defaultX = false;
                } else {
                    defaultX = true;
                }
                if (Math.abs(pageY - point.y) > 1e-07) {
                    targetY = -point.y * targetZoom;
                } else {
                    defaultY = true;
                }
            } else {
                defaultX = true;
                defaultY = true;
            }
        } else {
            defaultX = true;
            defaultY = true;
        }
        int contentWidth = box.getScaledWidth(targetZoom);
        int contentHeight = box.getScaledHeight(targetZoom);
        // Content taller than the view is kept from showing space below its bottom; a default
        // target above the top snaps to 0, and shorter content always gets 0.
        if (getViewHeight() < contentHeight) {
            if (!(targetY > 0.0F)) {
                if (getViewHeight() - targetY > contentHeight) {
                    targetY = -(contentHeight - getViewHeight());
                }
            } else if (defaultY) {
                targetY = 0.0F;
            }
        } else {
            targetY = 0.0F;
        }
        // Outside fit width a box wider than the view is aligned: past the left margin it snaps to
        // the margin, past the right side it is pulled in, and for spreads near the first or last
        // page alignedX stays 0.
        if (getViewWidth() < contentWidth && !isFitWidth()) {
            int viewWidth = getViewWidth();
            int halfWidth = box.getScaledWidth(targetZoom) / 2;
            if (targetX >= box.getMarginX(zoom)) {
                alignedX = box.getMarginX(targetZoom);
            } else {
                float right = viewWidth - targetX;
                if (!(right > contentWidth)) {
                    if (!isSinglePageMode()) {
                        if ((!isRightToLeft() || !currentPage.isLastPage() || !(targetX - getEdgeOffsetX(box) < 0.0F))
                                && (!currentPage.isFirstPage() || !(targetX - box.getMarginX(zoom) < 0.0F))
                                && (!currentPage.isFirstPage() || !(targetX - DoublePageNewspaperView.PAGE_SIDE_OFFSET < 0.0F))) {
                            // On the last spread with more than half the box still to the right,
                            // the box's middle is placed at the view's right edge.
                            if (currentPage.isLastPage() && right > halfWidth) {
                                alignedX = viewWidth - halfWidth;
                            } else {
                                alignedX = targetX;
                            }
                        }
                    } else {
                        alignedX = targetX;
                    }
                } else {
                    alignedX = -(contentWidth - viewWidth);
                }
            }
            targetX = alignedX;
        } else if (defaultX) {
            // Default x: the reading-edge offset for the first or last spread of a double page
            // layout, otherwise the box's margin at the target zoom.
            targetX = !isSinglePageMode() && (rightToLeft ? currentPage.isLastPage() : currentPage.isFirstPage())
                    ? getEdgeOffsetX(box) : box.getMarginX(targetZoom);
        }
        setIsScaling(true);
        // The 600 ms lock outlasts the 500 ms animation; onAnimationEnd releases it early, so it
        // only matters if the end callback never runs.
        zoomLock.lockFor(600L);
        clearAnimation();
        Animation animation = new ZoomAnimation(targetX, targetY, targetZoom);
        animation.setDuration(500L);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                setIsScaling(false);
                zoomLock.unlock();
                onZoomFinished();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        startAnimation(animation);
        return true;
    }

    /**
     * Default fling used by the gesture listener.
     */
    public boolean flingPageDefault(float velocityX, float velocityY) {
        return flingPage(velocityX, velocityY, true);
    }

    /**
     * Animated fling; switches the page when the view cannot scroll further in the fling direction.
     */
    public boolean flingPage(float velocityX, float velocityY, boolean checkSlot) {
        float density = getContext().getResources().getDisplayMetrics().density;
        float vX = velocityX / density;
        float vY = velocityY / density;

        // a mostly horizontal or mostly vertical fling is treated as purely one-directional
        if (vY != 0.0 && vX != 0.0 && isFitWidth()) {
            float ratio = Math.abs(vX / vY);
            float threshold = 3;
            if (ratio >= threshold) {
                vY = 0.0F;
            } else if (Math.abs(vY / vX) >= threshold) {
                vX = 0.0F;
            }
        }

        // Speeds are in dp per second after dividing by density, e.g. 3000 px/s at density 2 is
        // 1500; flings under 200 on both axes are ignored.
        if (Math.max(Math.abs(vX), Math.abs(vY)) < 200.0F) {
            return false;
        }
        clearAnimation();

        // Both axes are clamped to 2000 dp/s, which also limits how far PanAnimation can travel.
        if (vX > 2000.0F) {
            vX = 2000.0F;
        } else if (vX < -2000.0F) {
            vX = -2000.0F;
        }
        if (vY > 2000.0F) {
            vY = 2000.0F;
        } else if (vY < -2000.0F) {
            vY = -2000.0F;
        }

        // A fit-width horizontal fling while the box already shows a gap on the side it moves away
        // from only snaps back, without panning further.
        if (isFitWidth() && Math.abs(vX) >= Math.abs(vY)) {
            if (offsetX > 0.0F & vX > 0.0F) {
                scrollOrAnimate(getDisplayBox(), new ScrollOptions(false, false));
                return true;
            }
            if (offsetX + getDisplayBox().getContentWidth() < getViewWidth() & vX < 0.0F) {
                scrollOrAnimate(getDisplayBox(), new ScrollOptions(false, false));
                return true;
            }
        }
        // Outside fit width a horizontal fling switches pages; the raw pixel velocity is passed so
        // very fast flings can skip several pages in PageSwipeAnimation.
        if (!isFitWidth() && Math.abs(vX) >= Math.abs(vY)) {
            if (vX > 0.0F && scrollToPrev((int) velocityX)) {
                return true;
            }
            if (vX < 0.0F && scrollToNext((int) velocityX)) {
                return true;
            }
        }
        if (!isSinglePageMode()) {
            int width = getWidth();
            // A spread that fits in the view has nothing to pan, so it just snaps with region
            // snapping on.
            if (getDisplayBoxWidth() <= width) {
                scrollOrAnimate(getDisplayBox(), new ScrollOptions(true, false));
                return true;
            }
        }

        // The fling speed is kept in the options so scrollOrAnimate can drop a snap region lying
        // against the fling direction.
        final ScrollOptions options = new ScrollOptions(checkSlot, false);
        options.velocityX = vX;
        options.velocityY = vY;

        // The pan covers the clamped speed as a distance in pixels over 1.5 s, then
        // scrollOrAnimate snaps or switches pages.
        Animation panAnimation = new PanAnimation(vX, vY);
        panAnimation.setDuration(1500L);
        panAnimation.setInterpolator(new DecelerateInterpolator());
        panAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                scrollOrAnimate(getDisplayBox(), options);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        startAnimation(panAnimation);
        return true;
    }

    public boolean handleKeyNavigation(KeyState state) {
        // With a selection active, a double press or a zoom or page key returns false without
        // setting handled, so onKeyDown passes the key to the default View handling.
        if (state.slot.getSelected() != null) {
            if (state.doublePress) {
                return false;
            }
            int keyCode = KeyCodeMap.mapKeyCode(state.event);
            if (keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_PAGE_DOWN
                    || keyCode == KeyEvent.KEYCODE_ZOOM_IN || keyCode == KeyEvent.KEYCODE_ZOOM_OUT) {
                return false;
            }
        }
        int keyCode = KeyCodeMap.mapKeyCode(state.event);
        if (keyCode != KeyEvent.KEYCODE_ENTER) {
            // Page up and page down zoom in and out around the view centre, the same as the
            // dedicated zoom keys.
            if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                state.handled = true;
                return animateZoom(getDisplayBox(), true, null, getWidth() / 2, getHeight() / 2, "in");
            }
            if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                state.handled = true;
                return animateZoom(getDisplayBox(), true, null, getWidth() / 2, getHeight() / 2, "out");
            }
            if (keyCode == KeyEvent.KEYCODE_ZOOM_IN) {
                state.handled = true;
                return animateZoom(getDisplayBox(), true, null, getWidth() / 2, getHeight() / 2, "in");
            }
            if (keyCode == KeyEvent.KEYCODE_ZOOM_OUT) {
                state.handled = true;
                return animateZoom(getDisplayBox(), true, null, getWidth() / 2, getHeight() / 2, "out");
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    state.handled = true;
                    // A double press of up or down zooms; single presses pan with a fixed velocity
                    // of 240 and checkSlot false, so no article snapping follows.
                    if (state.doublePress) {
                        return animateZoom(getDisplayBox(), true, null, getWidth() / 2, getHeight() / 2, "in");
                    }
                    return flingPage(0.0F, 240.0F, false);
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    state.handled = true;
                    if (state.doublePress) {
                        return animateZoom(getDisplayBox(), true, null, getWidth() / 2, getHeight() / 2, "out");
                    }
                    return flingPage(0.0F, -240.0F, false);
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    state.handled = true;
                    return flingPage(240.0F, 0.0F, false);
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    state.handled = true;
                    return flingPage(-240.0F, 0.0F, false);
                // Centre falls through to the end together with Enter, both reported as handled
                // without any action here.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    break;
                default:
                    return false;
            }
        }
        state.handled = true;
        return true;
    }

    /**
     * Hit tests a tap given in page units: for each article in order its lead text block, its
     * header and its own regions are checked, then the image blocks of all articles; the first hit
     * reports the article and a miss reports null, always with the raw event position.
     */
    protected void dispatchTap(MotionEvent event, Page page, float xOffset, float yOffset) {
        List<Article> articles = page.getArticles();

        if (articles != null && articles.size() > 0) {
            for (Article article : articles) {
                TextBlock textBlock = article.getLeadOrFallback(false);

                if (textBlock != null && textBlock.getRects() != null) {
                    for (PageRegion region : textBlock.getRects()) {
                        // Bounds are inclusive on both sides, so a tap on the shared edge of two
                        // regions goes to the one checked first.
                        if (xOffset < region.x || xOffset > region.x + region.width) {
                            continue;
                        }
                        if (yOffset < region.y || yOffset > region.y + region.height) {
                            continue;
                        }
                        listener.onTap(article, new PointF(event.getX(), event.getY()), page.getNumber());
                        return;
                    }
                }

                if (article.getHeader() != null && article.getHeader().getRects() != null) {
                    for (PageRegion region : article.getHeader().getRects()) {
                        if (xOffset < region.x || xOffset > region.x + region.width) {
                            continue;
                        }
                        if (yOffset < region.y || yOffset > region.y + region.height) {
                            continue;
                        }
                        listener.onTap(article, new PointF(event.getX(), event.getY()), page.getNumber());
                        return;
                    }
                }

                for (PageRegion region : article.getRects()) {
                    if (xOffset < region.x || xOffset > region.x + region.width) {
                        continue;
                    }
                    if (yOffset < region.y || yOffset > region.y + region.height) {
                        continue;
                    }
                    listener.onTap(article, new PointF(event.getX(), event.getY()), page.getNumber());
                    return;
                }
            }

            for (Article article : articles) {
                for (ImageBlock image : article.getBlocks()) {
                    if (image.getRect() != null) {
                        PageRegion region = image.getRect();
                        if (xOffset < region.x || xOffset > region.x + region.width) {
                            continue;
                        }
                        if (yOffset < region.y || yOffset > region.y + region.height) {
                            continue;
                        }
                        listener.onTap(article, new PointF(event.getX(), event.getY()), page.getNumber());
                        return;
                    }
                }
            }
        }

        listener.onTap(null, new PointF(event.getX(), event.getY()), page.getNumber());
    }

    /**
     * Resolves a tap on a slot, with x and y relative to the slot: selectable pending articles
     * first, then selectable hotspots, then the page's handle area, then a plain page click;
     * returns true when something handled it.
     */
    protected boolean handleSlotTap(HighlightOverlay slot, float x, float y, boolean notifyPageTap, boolean checkHighlights) {
        // Article and hotspot hits are only checked while the slot has a bitmap to show and the
        // caller asks for them.
        if (checkHighlights && slot.isActive()) {
            if (listener != null) {
                ConcurrentLinkedQueue<ArticleHighlight> articles = slot.pendingArticles;
                if (articles != null) {
                    for (ArticleHighlight article : articles) {
                        if (!HighlightOverlay.isSelectable((BaseActivity) ScreenNavigator.findActivity(getContext()), article)
                                || !article.containsPoint(x, y, zoom)) {
                            continue;
                        }
                        listener.onArticleClick((Article) article.getTag());
                        return true;
                    }
                }
            }
            if (listener != null) {
                List<HighlightRegion> regions = slot.hotspots;
                if (regions != null) {
                    for (HighlightRegion region : regions) {
                        if (!HighlightOverlay.isSelectable((BaseActivity) ScreenNavigator.findActivity(getContext()), region)
                                || !region.containsPoint(x, y, zoom)) {
                            continue;
                        }
                        listener.onItemClick(region.getTag());
                        return true;
                    }
                }
            }
        }

        // The handle bounds are in view coordinates, so the slot-relative tap is moved back by the
        // offset, the vertical centring margin and the top padding.
        float absoluteX = x + offsetX;
        float absoluteY = y + verticalMargin(currentPage, zoom) + getPaddingTop();

        if (listener != null && slot.getHandleBounds().contains(absoluteX, absoluteY)) {
            listener.onTap(null, new PointF(absoluteX, absoluteY), slot.page.getNumber());
            return true;
        }

        RenderListener currentListener = listener;
        if (currentListener != null && notifyPageTap) {
            currentListener.onPageClick(slot.page);
            return true;
        }

        return false;
    }

    /**
     * Page switching always reaches the subclass hook with false through these wrappers.
     */
    protected final void onBeforeNextPage() {
        onBeforeNextPage(false);
    }

    protected final void onBeforePrevPage() {
        onBeforePrevPage(false);
    }

    @Override
    public void clearAnimation() {
        // Marks the view idle before the framework cancels the running animation, so TiledPageSlot
        // can request tiles on the next draw.
        animationIdle = true;
        super.clearAnimation();
    }

    public boolean isFitWidth() {
        return getDisplayBox().isFitWidth(zoom);
    }

    protected boolean isPdfMode() {
        return pdfMode;
    }

    /**
     * Returns the vertical move that puts the current page back in view: above the top returns
     * -offsetY; with view height 1800 and page height 2400 the lowest offset is -600, so -700
     * returns 100.
     */
    protected float getAdjustmentY() {
        if (currentPage == null) {
            return 0.0F;
        }

        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (offsetY > 0.0F) {
            return -offsetY;
        }
        if (offsetY < viewHeight - currentPage.getBounds().height * zoom) {
            return viewHeight - currentPage.getBounds().height * zoom - offsetY;
        }
        return 0.0F;
    }

    public Page getCurrentPage() {
        return currentPage;
    }

    public float getDisplayBoxHeight() {
        return getDisplayBox().getContentHeight();
    }

    public float getDisplayBoxWidth() {
        return getDisplayBox().getContentWidth();
    }

    public float getDisplayBoxXRight() {
        return offsetX + PAGE_GAP + getDisplayBox().getScaledWidth(zoom);
    }

    public RenderListener getListener() {
        return listener;
    }

    protected NewspaperRenderView getNewspaperRenderView() {
        return (NewspaperRenderView) getParent();
    }

    /**
     * A blank page numbered 0 sharing the current page's layout and bounds, created only when the
     * reading settings ask for boundary pages; currentPage must be set.
     */
    protected SinglePage getPage0() {
        if (hasBoundaryPages()) {
            return new SinglePage(0, currentPage.getIssueLayout(), currentPage.getBounds());
        }
        return null;
    }

    /**
     * Like getPage0 but numbered one past the last page of the issue layout.
     */
    protected SinglePage getPageNPlus1() {
        if (hasBoundaryPages()) {
            return new SinglePage(currentPage.getIssueLayout().getPages().size() + 1, currentPage.getIssueLayout(), currentPage.getBounds());
        }
        return null;
    }

    /**
     * Snapshots position, zoom, modes and the padded view width so a rebuilt view can restore the
     * same place; resolveCurrentPage may move state.offsetX to the start of the right page.
     */
    public RenderViewState getRenderViewState() {
        RenderViewState state = new RenderViewState();
        state.offsetX = offsetX;
        state.offsetY = offsetY;
        state.zoom = zoom;
        state.fitWidth = isFitWidth();
        state.singlePageMode = isSinglePageMode();
        state.displayBoxWidth = getDisplayBoxWidth();
        state.displayBox = getDisplayBox();
        state.viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (state.displayBox == null) {
            return null;
        }
        state.page = resolveCurrentPage(state);
        return state;
    }

    /**
     * Returns the zoom saved for this view class and issue, or a default based on the page zoom level.
     */
    public float getSavedZoom() {
        // Default zoom is the page's first index as a percentage times the display density; stored
        // values are keyed by class name and issue id, so each subclass and issue remembers its
        // own zoom.
        float savedZoom = DisplayUtils.density * currentPage.getIndexes()[0] / 100.0F;
        if (currentPage != null) {
            float storedZoom = AppContainer.peekInstance().getUserProvider().getPreferences()
                    .getFloat("Zoom" + getClass().getName() + currentPage.getIssueLayout().getLibraryItem().getCid(), savedZoom);
            if (storedZoom > 0.0F) {
                savedZoom = storedZoom;
            }
        }
        double value = savedZoom;
        float current = zoom;
        // The result is at least 10 % above the current zoom, so a zoom toggle always zooms in:
        // stored 1.0 at zoom 2 returns 2.2.
        return value < current * 1.1 ? 1.1F * current : savedZoom;
    }

    /**
     * Width of the next sibling at its fit zoom, or 0 when there is no sibling or it has no
     * content.
     */
    public float getSiblingNextWidth() {
        if (getSiblingBoxNext() != null && getSiblingBoxNext().getContentWidth() > 0) {
            return getSiblingBoxNext().getScaledWidth(getSiblingBoxNext().getFitZoom(fitWidth));
        }
        return 0.0F;
    }

    /**
     * The next sibling starts one gap past the right edge of this box at the current zoom.
     */
    public float getSiblingNextX() {
        if (getSiblingBoxNext() != null && getSiblingBoxNext().getContentWidth() > 0) {
            return offsetX + PAGE_GAP + getDisplayBox().getScaledWidth(zoom);
        }
        return 0.0F;
    }

    /**
     * The previous sibling ends one gap before this box, its width taken at its own fit zoom.
     */
    public float getSiblingPrevX() {
        if (getSiblingBoxPrev() != null && getSiblingBoxPrev().getContentWidth() > 0) {
            return offsetX - PAGE_GAP - getSiblingBoxPrev().getScaledWidth(getSiblingBoxPrev().getFitZoom(fitWidth));
        }
        return 0.0F;
    }

    /**
     * Height available for content. On phones the measured size stands in before layout; if width
     * and height contradict the orientation, the display size is used instead; the result is the
     * shorter side in landscape and the longer in portrait, minus vertical padding.
     */
    protected int getViewHeight() {
        int w;
        if (DisplayUtils.isTablet() || getWidth() != 0) {
            w = getWidth();
        } else {
            w = getMeasuredWidth();
        }

        int h;
        if (DisplayUtils.isTablet() || getHeight() != 0) {
            h = getHeight();
        } else {
            h = getMeasuredHeight();
        }

        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE && w < h
                || orientation == Configuration.ORIENTATION_PORTRAIT && w > h) {
            h = 0;
        }

        if (h == 0) {
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            w = display.getWidth();
            h = display.getHeight();
        }

        if (h == 0) {
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            try {
                // Last fallback through reflection when the display reports zero; any failure
                // leaves the values as they are.
                Method getRawWidth = Display.class.getMethod("getRawWidth");
                w = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                h = (Integer) getRawWidth.invoke(display);
            } catch (Exception e) {
            }
        }

        return (orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(w, h) : Math.max(w, h))
                - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Width counterpart of getViewHeight; a phone in landscape reporting a portrait shape takes
     * the height as its width, while a tablet falls back to the display size.
     */
    public int getViewWidth() {
        int w;
        if (DisplayUtils.isTablet() || getWidth() != 0) {
            w = getWidth();
        } else {
            w = getMeasuredWidth();
        }

        int h;
        if (DisplayUtils.isTablet() || getHeight() != 0) {
            h = getHeight();
        } else {
            h = getMeasuredHeight();
        }

        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE && w < h) {
            if (!DisplayUtils.isTablet()) {
                w = h;
            } else {
                w = 0;
            }
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT && w > h) {
            w = 0;
        }

        if (w == 0) {
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            w = display.getWidth();
            h = display.getHeight();
        }

        if (w == 0) {
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            try {
                Method getRawWidth = Display.class.getMethod("getRawWidth");
                w = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                h = (Integer) getRawWidth.invoke(display);
            } catch (Exception e) {
            }
        }

        return (orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(w, h) : Math.min(w, h))
                - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Returns the content offset instead of the View's own position, so any caller of getX on this
     * view receives offsetX.
     */
    @Override
    public float getX() {
        return offsetX;
    }

    public boolean isRightToLeft() {
        return rightToLeft;
    }

    protected boolean isScaling() {
        return scaling;
    }

    /**
     * False while a zoom animation, a snap or blockScrollFor holds the lock; touch and keys are
     * ignored then.
     */
    protected boolean isGestureEnabled() {
        return zoomLock.isUnlocked();
    }

    /**
     * Lets code holding a KeyState reach View's default key handling and bypass this class's
     * override.
     */
    public final boolean superOnKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called for every scroll step and zoom frame; the reading-map listener is told at most every
     * two seconds, while listener, which must be set, is told every time.
     */
    public void notifyScroll() {
        lastScrollTime = System.currentTimeMillis();
        if (System.currentTimeMillis() - lastNotifyTime > 2000L) {
            ReadingMapListener mapListener = readingMapListener;
            if (mapListener != null) {
                mapListener.onReadingPositionChanged();
            }
            lastNotifyTime = System.currentTimeMillis();
        }
        listener.onScroll(offsetX);
    }

    /**
     * Cancels renders and drops the highlighted article; slot bitmaps are freed by the slots'
     * release methods.
     */
    public void releaseResources() {
        cancelRendering();
        highlightedArticle = null;
    }

    /**
     * Ends a gesture: first a possible page switch, then a possible snap to an article region,
     * then an animated move of the distance from computeScrollTarget plus the vertical correction
     * from getAdjustmentY; returns false when nothing had to move.
     */
    protected boolean scrollOrAnimate(PageViewController box, ScrollOptions options) {
        boolean checkSlot = options.checkSlot;
        boolean skipPageSwitch = options.skipPageSwitch;
        int edgeOffset = (int) getOffsetFromEdge(box);
        if (!skipPageSwitch) {
            // Page switches need a drag beyond this threshold: with view width 1080 it is
            // min(PAGE_MARGIN, 270), so a box pulled 300 pixels right of its rest with a positive
            // last step goes to the previous page.
            int threshold = Math.min(PAGE_MARGIN, getViewWidth() / 4);
            if (needsEdgeOffset(box)) {
                edgeOffset = (int) (edgeOffset + getEdgeOffsetX(box));
            }
            float directionX = velocityX;
            if (directionX > 0.0F && edgeOffset > threshold) {
                if (scrollToPrev()) {
                    return true;
                }
            } else if (directionX < 0.0F && getViewWidth() - (edgeOffset + box.getContentWidth() + box.getOffsetX() * 2) > threshold
                    && scrollToNext()) {
                return true;
            }
        }
        Page snapPage = null;
        PageRegion region;
        // Region snapping needs a current page, checkSlot, smart zoom and fit width; the region
        // under the focus point is dropped when the fling runs against it.
        if (currentPage != null && checkSlot && AppContainer.peekInstance().getUserProvider().isSmartZoom() && isFitWidth()) {
            snapPage = findSnapPage(box);
            PointF focusPoint = computeFocusPoint(snapPage);
            if (snapPage != null) {
                region = snapPage.findRegion(this, zoom, focusPoint.x, focusPoint.y);
                if (region != null) {
                    Float flingX = options.velocityX;
                    if (flingX != null && (flingX < 0.0F && region.toRect().left < focusPoint.x
                            || options.velocityX > 0.0F && region.toRect().left > focusPoint.x)) {
                        region = null;
                    }
                }
            } else {
                region = null;
            }
        } else {
            region = null;
        }
        float scrollX = computeScrollTarget(box, snapPage, region);
        float adjustmentY = getAdjustmentY();
        if ((int) scrollX == 0 && (int) adjustmentY == 0) {
            invalidate();
            return false;
        }
        clearAnimation();
        Animation animation = new OffsetAnimation(scrollX, adjustmentY);
        // Region snaps run 650 ms, plain snaps 500 ms.
        int duration = 0;
        if (region != null) {
            duration = 150;
        }
        duration += 500;
        animation.setDuration(duration);
        animation.setInterpolator(new DecelerateInterpolator());
        // Non-interruptible snaps, as after a pinch, block further scrolling for the whole
        // animation.
        if (!options.interruptible) {
            blockScrollFor(animation.getDuration());
        }
        startAnimation(animation);
        return true;
    }

    /**
     * The highlight follows the slot selection, so both are cleared together and the view redraws.
     */
    public void clearSlotSelection(HighlightOverlay slot) {
        if (slot.getSelected() != null) {
            slot.setSelected(null);
            highlightArticle = false;
            highlightedArticle = null;
            invalidate();
        }
    }

    @Override
    protected void onAnimationEnd() {
        // Marks the view idle again and redraws, which lets TiledPageSlot request sharper tiles
        // once the motion has stopped.
        animationIdle = true;
        super.onAnimationEnd();
        invalidate();
    }

    @Override
    protected void onAnimationStart() {
        animationIdle = false;
        super.onAnimationStart();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Padding becomes the system insets plus the header offset on top and the header height at
        // the bottom, replacing any earlier padding; the insets are still passed on unchanged.
        int extraTop = ViewUtils.getHeaderOffset();
        int extraBottom = ViewUtils.getHeaderHeight();
        WindowInsets result = super.onApplyWindowInsets(insets);
        setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop() + extraTop,
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom() + extraBottom);
        return result;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().registerComponentCallbacks(memoryCallbacks);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending disk writes and renders are stopped before the view leaves the window, and the
        // memory callbacks are removed so the context no longer refers to this view.
        clearCache();
        cancelRendering();
        getContext().unregisterComponentCallbacks(memoryCallbacks);
        super.onDetachedFromWindow();
    }

    /**
     * Draws only the overscroll shadows; the canvas is rotated so drawShadow, which draws a top
     * edge, can serve the left, right and bottom edges too.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (edgeLeft) {
            canvas.save();
            canvas.translate(0.0F, getHeight());
            canvas.rotate(-90.0F);
            drawShadow(canvas, getPaddingTop(), 0, getHeight() - getPaddingTop() - getPaddingBottom(), (int) shadowWidth / 2);
            canvas.restore();
        } else if (edgeRight) {
            canvas.save();
            canvas.translate(getWidth() + (int) shadowWidth / 2, 0.0F);
            canvas.rotate(90.0F);
            drawShadow(canvas, getPaddingTop(), (int) shadowWidth / 2, getHeight() - getPaddingTop() - getPaddingBottom(), 0);
            canvas.restore();
        }
        if (edgeTop) {
            drawShadow(canvas, 0, getPaddingTop(), getWidth(), getPaddingTop() + (int) shadowHeight);
        } else if (edgeBottom) {
            canvas.save();
            canvas.translate(getWidth(), getHeight() + (int) shadowHeight);
            canvas.rotate(-180.0F);
            drawShadow(canvas, 0, getPaddingBottom() + (int) shadowHeight, getWidth(), getPaddingBottom());
            canvas.restore();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the gesture lock holds, keys go straight to the default handling and the
        // double-press history is cleared.
        if (!isGestureEnabled()) {
            lastKeyEvent = null;
            return super.onKeyDown(keyCode, event);
        }
        KeyState state = new KeyState();
        state.view = this;
        state.event = event;
        state.keyCode = KeyCodeMap.mapKeyCode(event);
        state.originalKeyCode = keyCode;
        KeyEvent previous = lastKeyEvent;
        // two quick presses of the same vertical key count as a double press
        if (previous != null && Math.abs(previous.getEventTime() - event.getEventTime()) <= 250L) {
            int mappedCode = KeyCodeMap.mapKeyCode(event);
            if (mappedCode == KeyEvent.KEYCODE_DPAD_UP || mappedCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                state.doublePress = event.getKeyCode() == lastKeyEvent.getKeyCode() && event.getRepeatCount() == 0
                        && lastKeyEvent.getRepeatCount() == event.getRepeatCount();
            }
        }
        lastKeyEvent = event;
        HighlightOverlay selectedSlot = null;
        // The slot with a selection receives the key; without one it is the first slot, or the
        // second when that slot's page is the one findSnapPage would snap to.
        for (HighlightOverlay slot : getDisplayBox().getSlots()) {
            if (slot.getSelected() != null) {
                selectedSlot = slot;
                break;
            }
        }
        if (selectedSlot == null) {
            selectedSlot = getDisplayBox().getSlots()[0];
            HighlightOverlay secondSlot;
            if (getDisplayBox().getSlots().length > 1) {
                secondSlot = getDisplayBox().getSlots()[1];
            } else {
                secondSlot = null;
            }
            if (secondSlot != null) {
                Page secondPage = secondSlot.page;
                if (secondPage != null && secondPage == findSnapPage(getDisplayBox())) {
                    selectedSlot = secondSlot;
                }
            }
        }
        // Only the receiving slot may keep a selection, so any other slot's selection and the
        // article highlight are cleared.
        for (HighlightOverlay slot : getDisplayBox().getSlots()) {
            if (selectedSlot != slot && slot.getSelected() != null) {
                slot.setSelected(null);
                highlightArticle = false;
                highlightedArticle = null;
                invalidate();
            }
        }
        state.slot = selectedSlot;
        if (state.handled) {
            return false;
        }
        // A long press of centre or Enter clears selections and acts as a tap on the receiving
        // slot.
        if (state.event.isLongPress()) {
            int mappedCode = KeyCodeMap.mapKeyCode(state.event);
            if (mappedCode == KeyEvent.KEYCODE_DPAD_CENTER || mappedCode == KeyEvent.KEYCODE_ENTER) {
                handleKeyLongPress(state);
                return true;
            }
        }
        // Slot navigation moves between hotspots first; only keys it does not use reach the zoom
        // and pan handling.
        if (!state.doublePress && handleSlotKey(state)) {
            return true;
        }
        boolean result = handleKeyNavigation(state);
        if (state.handled) {
            return result;
        }
        return superOnKeyDown(state.keyCode, state.event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps the parent from taking over the touch sequence, so horizontal drags reach this
        // view's gesture handling.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }

    /**
     * Restores a snapshot from getRenderViewState: the page is put back into a slot if no slot
     * shows it, and fit-width snapshots also restore offset and zoom, adjusted for a changed view
     * width or page mode.
     */
    public void restoreRenderViewState(RenderViewState state) {
        if (state != null && state.page != null) {
            boolean pageVisible = false;
            for (HighlightOverlay slot : getDisplayBox().getSlots()) {
                if (slot.page != null && state.page.getNumber() == slot.page.getNumber()) {
                    pageVisible = true;
                    break;
                }
            }
            if (!pageVisible) {
                setCurrentPage(state.page);
            }
            if (state.fitWidth && state.page != null && state.displayBox != null) {
                ScaleState scale = new ScaleState();
                scale.offsetX = state.offsetX;
                scale.offsetY = state.offsetY;
                scale.zoom = state.zoom;
                if (state.page.getIssueLayout().isRightToLeft()) {
                    // For right-to-left issues the offset moves by the change in view width, so
                    // the same page content stays at the right edge.
                    scale.offsetX -= state.viewWidth - getViewWidth();
                    if (Math.abs(offsetX) + getViewWidth() > getDisplayBoxWidth()) {
                        offsetX = (getDisplayBoxWidth() - getViewWidth()) * -1.0F;
                    }
                }
                if (state.page.isRightPage()) {
                    boolean singlePage = isSinglePageMode();
                    boolean wasSinglePage = state.singlePageMode;
                    // Switching between single and double page mode changes where a right page
                    // starts: coming from single mode the old box width is added, otherwise the
                    // left page width at the old zoom, or half the old box width, is removed.
                    if (singlePage != wasSinglePage) {
                        if (wasSinglePage) {
                            scale.offsetX = Math.abs(state.offsetX - state.displayBoxWidth) * -1.0F;
                        } else {
                            HighlightOverlay[] slots = state.displayBox.getSlots();
                            if (slots[0] != null && slots[0].page != null) {
                                scale.offsetX = Math.abs(state.offsetX + slots[0].page.getBounds().width * state.zoom) * -1.0F;
                            } else {
                                scale.offsetX = Math.abs(state.offsetX + state.displayBoxWidth / 2.0F) * -1.0F;
                            }
                        }
                    }
                }
                offsetX = scale.offsetX;
                offsetY = scale.offsetY;
                zoom = scale.zoom;
                // Final clamps keep the restored position inside the box for the current view
                // size.
                if (Math.abs(offsetX) + getViewWidth() > getDisplayBoxWidth()) {
                    offsetX = (getDisplayBoxWidth() - getViewWidth()) * -1.0F;
                }
                if (Math.abs(offsetY) + getViewHeight() > getDisplayBoxHeight()) {
                    offsetY = (getDisplayBoxHeight() - getViewHeight()) * -1.0F;
                }
                invalidate();
            }
        }
    }

    /**
     * Distance for a one-page swipe. With true the box moves left until the next sibling, less its
     * margin, lands at the left edge: content 1000, offsetX -50, gap 36, sibling margin 40 give
     * -946; false moves right to bring in the previous sibling.
     */
    protected float getScrollEdgeOffset(boolean scrollLeft) {
        if (scrollLeft) {
            return -getDisplayBox().getContentWidth() - offsetX - PAGE_GAP + getSiblingGap(true);
        } else {
            return getViewWidth() - offsetX + PAGE_GAP - getSiblingGap(false);
        }
    }

    /**
     * Stores the zoom for this view class and issue in the app settings; a non-positive value removes it.
     */
    public void saveZoom(float value) {
        // Only zooms at or above the box's fit-width zoom are stored; a non-positive value removes the entry.
        if (currentPage != null && (value <= 0.0F || !(value < getDisplayBox().getFitWidthZoom()))) {
            SharedPreferences preferences = AppContainer.peekInstance().getUserProvider().getPreferences();
            // Must stay identical to the key in getSavedZoom, or stored zooms are no longer found.
            String key = "Zoom" + getClass().getName() + currentPage.getIssueLayout().getLibraryItem().getCid();
            if (value <= 0.0F) {
                preferences.edit().remove(key).apply();
            } else {
                preferences.edit().putFloat(key, value).apply();
            }
        }
    }

    /**
     * Applies a step in a fixed order: move, remember the step as velocity, let the subclass
     * update the slot layout, clamp vertically, which may start an edge shadow, then notify and
     * redraw; returns whether the visible slot changed.
     */
    public boolean scrollBy(float xDiff, float yDiff) {
        offsetX += xDiff;
        offsetY += yDiff;
        velocityX = xDiff;
        velocityY = yDiff;
        boolean slotChanged = updateSlotPosition();
        clampVertical();
        notifyScroll();
        invalidate();
        return slotChanged;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Values of zero or below leave the paint unchanged, and View's own background is never
        // set, since super is not called.
        if (color > 0) {
            // makes the color opaque
            int opaqueColor = backgroundColor = color - 16777216;
            backgroundPaint.setColor(opaqueColor);
        }
    }

    public void setController(PdfDocumentController controller) {
        this.controller = controller;
    }

    public final void setCurrentPage(Page page) {
        setCurrentPage(page, false);
    }

    /**
     * PageSwipeAnimation interprets the sign: below zero moves toward later pages; when it ends,
     * the box snaps into place without a further page switch.
     */
    protected void setCurrentPageAnimated(float velocity) {
        clearAnimation();
        Animation animation = new PageSwipeAnimation(velocity);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                scrollOrAnimate(getDisplayBox(), new ScrollOptions(false, false));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        startAnimation(animation);
    }

    public void setHighlightCurrentArticle(boolean highlight, Article article) {
        highlightArticle = highlight;
        highlightedArticle = article;
        invalidate();
    }

    protected void setIsScaling(boolean scaling) {
        this.scaling = scaling;
        if (scaling) {
            scaleStartTime = System.currentTimeMillis();
        }
    }

    public void setListener(RenderListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the padding with the given top and bottom and zeroes left and right; the content is
     * shifted by the change in top padding once it has been scrolled past the old top padding.
     */
    public void setPaddingTop(int top, int bottom) {
        int delta = getPaddingTop() - top;
        setPadding(0, top, 0, bottom);
        if (Math.abs(offsetY) > Math.abs(getPaddingTop())) {
            offsetY += (float) delta;
        }
        getDisplayBox().updateLayout();
        // When isFitWidth() is false the zoom and x offset are reset to the box's fit values,
        // since the layout may have changed.
        if (!isFitWidth()) {
            zoom = getDisplayBox().getFitZoom(getDisplayBox().isFitWidthMode());
            offsetX = getDisplayBox().getOffsetX();
            clampVertical();
        }
        invalidate();
    }

    public void setPdf(boolean pdf) {
        pdfMode = pdf;
    }

    public void setReadingMapListener(ReadingMapListener listener) {
        this.readingMapListener = listener;
    }

    public void setRightToLeftOrientation(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
    }

    /**
     * Animates to a given offset and zoom with the same lock and end handling as animateZoom,
     * without any clamping.
     */
    public void setScale(ScaleState state) {
        setIsScaling(true);
        zoomLock.lockFor(600L);
        clearAnimation();
        Animation animation = new ZoomAnimation(state.offsetX, state.offsetY, state.zoom);
        animation.setDuration(500L);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                setIsScaling(false);
                zoomLock.unlock();
                onZoomFinished();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        startAnimation(animation);
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    @Override
    public void startAnimation(Animation animation) {
        animationIdle = false;
        super.startAnimation(animation);
    }

    /**
     * Lets the slot move its selection; if it cannot, an up key at the top or a down key with the
     * page bottom in view leaves the slot through the listener; otherwise arrows move the
     * selection to the other page of the spread.
     */
    public boolean handleSlotKey(KeyState state) {
        Highlightable previousSelection = state.slot.getSelected();
        HighlightOverlay slot = state.slot;
        boolean handled = slot.handleKey(this, state.event, computeFocusPoint(slot.page), zoom);
        boolean leaveSlot;
        if (!handled && listener != null) {
            int keyCode = KeyCodeMap.mapKeyCode(state.event);
            if (keyCode != KeyEvent.KEYCODE_DPAD_UP) {
                if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                    leaveSlot = false;
                } else {
                    Page page = state.slot.page;
                    // Leaving downward needs the page bottom to be visible within 10 pixels of the
                    // view's lower edge.
                    leaveSlot = page != null && page.getBounds().height * zoom <= Math.abs(offsetY) + getViewHeight() + 10.0F;
                }
            } else {
                // Leaving upward needs the page to sit exactly at the top.
                leaveSlot = offsetY == 0.0F;
            }
        } else {
            leaveSlot = false;
        }
        if (leaveSlot) {
            clearSlotSelection(state.slot);
            listener.onSlotBoundaryReached(state.slot, false, false,
                    KeyCodeMap.mapKeyCode(state.event) == KeyEvent.KEYCODE_DPAD_UP,
                    KeyCodeMap.mapKeyCode(state.event) == KeyEvent.KEYCODE_DPAD_DOWN);
            return true;
        }
        if (!handled && previousSelection != null) {
            switch (KeyCodeMap.mapKeyCode(state.event)) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    // move the selection to the other page slot
                    for (HighlightOverlay other : getDisplayBox().getSlots()) {
                        if (state.slot == other || other.page == null) {
                            continue;
                        }
                        state.slot = other;
                        List<HighlightRegion> regions = other.hotspots;
                        // state.slot already points to the other slot here, so its first hotspot
                        // becomes the selection, or none if it has none.
                        other.setSelected(regions != null && !regions.isEmpty() ? state.slot.hotspots.get(0) : null);
                        handled = state.slot.getSelected() != null;
                        break;
                    }
                    for (HighlightOverlay other : getDisplayBox().getSlots()) {
                        if (state.slot != other && other.getSelected() != null) {
                            other.setSelected(null);
                            highlightArticle = false;
                            highlightedArticle = null;
                            invalidate();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (handled) {
            highlightArticle = false;
            highlightedArticle = null;
            Highlightable selection = state.slot.getSelected();
            if (selection != null && selection.getRect() != null) {
                if (selection.getTag() instanceof Article) {
                    highlightArticle = true;
                    highlightedArticle = (Article) selection.getTag();
                }
                // A new selection is scrolled into view: x through computeScrollTarget and y so
                // its top sits 10 page units below the view top, e.g. top 500, zoom 2 and offsetY
                // -200 give -780.
                if (previousSelection == null || !selection.getRect().equals(previousSelection.getRect())) {
                    PageRegion region = new PageRegion(selection.getRect());
                    float scrollX = computeScrollTarget(getDisplayBox(), state.slot.page, region);
                    float scrollY = (Math.max(0, region.toRect().top - 10) * zoom + offsetY) * -1.0F;
                    if ((int) scrollX != 0 || (int) scrollY != 0) {
                        clearAnimation();
                        Animation animation = new OffsetAnimation(scrollX, scrollY);
                        animation.setDuration(150 + 500);
                        animation.setInterpolator(new DecelerateInterpolator());
                        startAnimation(animation);
                    }
                }
            }
            // Enter or centre opens the previous selection after 300 ms, unless by then the last
            // key event turned into a long press.
            if (listener != null && (KeyCodeMap.mapKeyCode(state.event) == KeyEvent.KEYCODE_ENTER
                    || KeyCodeMap.mapKeyCode(state.event) == KeyEvent.KEYCODE_DPAD_CENTER) && previousSelection != null) {
                final Object data = previousSelection.getTag();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyEvent event = lastKeyEvent;
                        if (event == null || !event.isLongPress()) {
                            listener.onItemClick(data);
                        }
                    }
                }, 300L);
            }
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * The sibling's side margin at its own fit zoom; the requested sibling must exist.
     */
    protected int getSiblingGap(boolean next) {
        if (next) {
            return getSiblingBoxNext().getMarginX(getSiblingBoxNext().getFitZoom(fitWidth));
        } else {
            return getSiblingBoxPrev().getMarginX(getSiblingBoxPrev().getFitZoom(fitWidth));
        }
    }

    protected boolean hasBoundaryPages() {
        return AppContainer.peekInstance().getCoreServices().getReadingSettings().getHasBoundaryPages();
    }

    /**
     * Idle only when no pinch is active, more than 600 ms have passed since the last pinch start
     * and the last scroll, and no animation is running.
     */
    public boolean isIdle() {
        boolean currentlyScaling = isScaling();
        boolean idle = false;
        if (!currentlyScaling && Math.abs(scaleStartTime - System.currentTimeMillis()) > 600L) {
            if (Math.abs(lastScrollTime - System.currentTimeMillis()) <= 600L) {
                return false;
            }
            Animation animation = getAnimation();
            if (animation == null || animation.hasEnded()) {
                idle = true;
            }
        }
        return idle;
    }

    public boolean scrollToNext() {
        return scrollToNext(0);
    }

    /**
     * Article zoom needs PDF mode or an issue that has a zooms file; a missing layout or library
     * item counts as having none.
     */
    public boolean canZoomToArticle() {
        Page page = currentPage;
        boolean articleZoom = page != null && page.getIssueLayout() != null && currentPage.getIssueLayout().getLibraryItem() != null
                && currentPage.getIssueLayout().getLibraryItem().hasZoomsFile();
        return isPdfMode() || articleZoom;
    }

    public boolean scrollToNext(int velocity) {
        // Next page is allowed with boundary pages, or before the last page in single mode, or
        // before the spread edge in double mode.
        if (currentPage != null && (hasBoundaryPages()
                || (isSinglePageMode() ? !currentPage.isLastPage() : !currentPage.isSpreadEdge()))) {
            // The listener hears the request even when a running animation makes this call return
            // false.
            listener.onPageChangeRequested();
            Animation animation = getAnimation();
            if (animation != null && !animation.hasEnded()) {
                return false;
            }
            onBeforeNextPage();
            // Distance that brings the next box in: in fit width its whole content plus the gap in
            // fit-width mode, e.g. offsetX -200, content 1000, gap 36 give 836, passed as -836.
            float distance = offsetX + (isFitWidth()
                    ? getDisplayBox().getContentWidth() + (getDisplayBox().isFitWidthMode() ? PAGE_GAP : 0)
                    : PAGE_GAP + getViewWidth() - getDisplayBox().getOffsetX()
                    - getDisplayBox().getMarginX(getDisplayBox().getFitZoom(getDisplayBox().isFitWidthMode())));
            // Only fling speeds above 10000 are passed through, so fast flings can cross several
            // pages.
            setCurrentPageAnimated(Math.abs(velocity) > 10000 ? velocity : -distance);
            return true;
        }
        return false;
    }

    protected void showUnavailableDialog() {
        final Activity activity = ScreenNavigator.findActivity(getContext());
        if (activity != null && !activity.isFinishing()) {
            // Guards against a second tap on OK before the dialog has gone.
            final MutableRef<Boolean> clicked = new MutableRef<>(Boolean.FALSE);
            new AlertDialog.Builder(activity).setTitle(StringIds.unavailableTitle)
                    .setMessage(StringIds.unavailableMessage)
                    .setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (clicked.value) {
                                return;
                            }
                            clicked.value = Boolean.TRUE;
                            if (activity.isFinishing()) {
                                return;
                            }
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    public boolean scrollToPrev() {
        return scrollToPrev(0);
    }

    protected HighlightOverlay createPageSlot() {
        return isPdfMode() ? new TiledPageSlot() : new PdfPageSlot();
    }

    public boolean scrollToPrev(int velocity) {
        // Previous page needs boundary pages or a current page other than the first.
        if (currentPage != null && (hasBoundaryPages() || !currentPage.isFirstPage())) {
            listener.onPageChangeRequested();
            Animation animation = getAnimation();
            if (animation != null && !animation.hasEnded()) {
                return false;
            }
            onBeforePrevPage();
            float distance = -offsetX;
            int extra;
            int width;
            if (isFitWidth()) {
                extra = getDisplayBox().isFitWidthMode() ? PAGE_GAP : 0;
                width = getViewWidth();
            } else {
                extra = getDisplayBox().getContentWidth() + getDisplayBox().getOffsetX() + PAGE_GAP;
                width = getDisplayBox().getMarginX(getDisplayBox().getFitZoom(getDisplayBox().isFitWidthMode()));
            }
            float target = distance + (extra + width);
            // The raw velocity is used only when half of it divided by the zoom exceeds the
            // distance; otherwise the box moves exactly onto the previous page.
            setCurrentPageAnimated(Math.abs(velocity) / zoom / 2.0F > target ? velocity : target);
            return true;
        }
        return false;
    }

    /**
     * Called after the view was moved; returns true when the visible slot changed.
     */
    protected abstract boolean updateSlotPosition();

    protected abstract void onLongTap(MotionEvent event);

    protected abstract void onZoomFinished();

    public abstract void updateView();

    /**
     * Reached through the final no-argument wrapper with false, before the swipe animation starts.
     */
    protected abstract void onBeforeNextPage(boolean animated);

    protected abstract void onBeforePrevPage(boolean animated);

    /**
     * Called on nearly every gesture, key and draw path; the code here reads getSlots()[0] without
     * a check, so at least one slot is required.
     */
    public abstract PageViewController getDisplayBox();

    protected abstract PageViewController getPageDisplayView();

    public abstract IssueEvent.PageFrame[] getRenderViewReadingMapData();

    protected abstract PageViewController getSiblingBoxNext();

    protected abstract PageViewController getSiblingBoxPrev();

    public abstract boolean isSinglePageMode();

    protected abstract void onFitWidthChanged(boolean fitWidth);

    /**
     * restoreRenderViewState calls this when the saved page is in none of the current slots.
     */
    public abstract void setCurrentPage(Page page, boolean forceUpdate);

    /**
     * Connects GestureDetector callbacks to scrolling; canFling turns false once a drag moves the
     * visible slot, so the fling that ends that drag only snaps.
     */
    protected class GestureListener implements GestureDetector.OnGestureListener {
        private boolean canFling;

        @Override
        public boolean onDown(MotionEvent event) {
            canFling = true;
            Animation animation = BaseRenderView.this.getAnimation();
            // Touching the screen stops a running pan, while zoom and page-switch animations
            // continue.
            if (animation != null && animation instanceof PanAnimation) {
                BaseRenderView.this.clearAnimation();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            if (canFling) {
                return BaseRenderView.this.flingPageDefault(velocityX, velocityY);
            }
            // After a slot change the fling snaps with region checks on and page switching off.
            scrollOrAnimate(getDisplayBox(), new ScrollOptions(true, true));
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            BaseRenderView.this.onLongTap(event);
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            if (!BaseRenderView.this.isGestureEnabled()) {
                return false;
            }
            BaseRenderView.this.clearAnimation();
            // Locks to the dominant axis when one distance is three times the other; a zero
            // distance gives an infinite ratio and zeroes the other axis, and both zero give NaN,
            // which leaves both at zero.
            float ratio = Math.abs(distanceX / distanceY);
            float threshold = 3;
            if (ratio >= threshold) {
                distanceY = 0.0F;
            } else if (Math.abs(distanceY / distanceX) >= threshold) {
                distanceX = 0.0F;
            }
            // GestureDetector reports distance as previous minus current position, so the signs
            // are flipped to move the content with the finger.
            if (BaseRenderView.this.scrollBy(-distanceX, -distanceY)) {
                canFling = false;
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }
    }

    protected class TouchListener implements View.OnTouchListener {
        public TouchListener() {
            BaseRenderView.this.setIsScaling(false);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Both detectors are skipped while the lock holds; the scale detector sees every
            // event, and the gesture detector's result decides whether the event is consumed.
            boolean enabled = BaseRenderView.this.isGestureEnabled();
            boolean handled = false;
            if (!enabled) {
                return false;
            }
            ScaleGestureDetector detector = BaseRenderView.this.scaleDetector;
            if (detector != null) {
                detector.onTouchEvent(event);
            }
            GestureDetector gesture = BaseRenderView.this.gestureDetector;
            if (gesture != null && gesture.onTouchEvent(event)) {
                return true;
            }
            // A finger lifted without a fling snaps; in fit width page switching is skipped and
            // the user must fling to change pages.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (scrollOrAnimate(getDisplayBox(), new ScrollOptions(false, BaseRenderView.this.isFitWidth()))) {
                    handled = true;
                }
            }
            return handled;
        }
    }

    protected class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Zoom stays between the box's minimum zoom and MAX_ZOOM.
            float newZoom = zoom * detector.getScaleFactor();
            if (newZoom <= getDisplayBox().getMinZoom()) {
                newZoom = getDisplayBox().getMinZoom();
            } else if (newZoom >= MAX_ZOOM) {
                newZoom = MAX_ZOOM;
            }
            // keep the focus point in place while zooming
            float dx = detector.getFocusX() - (detector.getFocusX() - offsetX) * newZoom / zoom - offsetX;
            float dy = detector.getFocusY() - (detector.getFocusY() - offsetY) * newZoom / zoom - offsetY;
            zoom = newZoom;
            BaseRenderView.this.scrollBy(dx, dy);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Pinches that start outside the display box are refused.
            if (!getDisplayBox().contains(detector.getFocusX(), detector.getFocusY())) {
                return false;
            }
            setIsScaling(true);
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            boolean fit = false;
            setIsScaling(false);
            // Snaps without allowing interruption and blocks scrolling 128 ms more, so the
            // fingers' release does not start a drag.
            scrollOrAnimate(getDisplayBox(), new ScrollOptions(false, true).setInterruptible(false));
            blockScrollFor(128L);
            saveZoom(zoom);
            // Near fit width the mode is decided: within 10 % of the fit-width zoom counts as fit,
            // unless that zoom is itself within 10 % of the minimum zoom.
            if (zoom < getDisplayBox().getFitWidthZoom() * 1.1F) {
                if (!(Math.abs(getDisplayBox().getFitWidthZoom() - getDisplayBox().getMinZoom())
                        / getDisplayBox().getFitWidthZoom() < 0.1F)
                        && Math.abs(getDisplayBox().getFitWidthZoom() - zoom) / getDisplayBox().getFitWidthZoom() < 0.1F) {
                    fit = true;
                }
                if (fit != fitWidth) {
                    fitWidth = fit;
                    onFitWidthChanged(fit);
                }
                // Within 0.1 of fit-width zoom the box snaps exactly to it at x 0, and the stored
                // zoom is removed so the next toggle uses the default again.
                if (fit && Math.abs(zoom - getDisplayBox().getFitWidthZoom()) < 0.1F) {
                    setIsScaling(true);
                    zoomLock.lockFor(600L);
                    clearAnimation();
                    saveZoom(0.0F);
                    Animation animation = new ZoomAnimation(0.0F, offsetY, getDisplayBox().getFitWidthZoom());
                    animation.setDuration(500L);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            setIsScaling(false);
                            zoomLock.unlock();
                            onZoomFinished();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    BaseRenderView.this.startAnimation(animation);
                }
            }
            // Exactly at the fit zoom for the mode, the layout is recomputed.
            if (zoom == getDisplayBox().getFitZoom(fitWidth)) {
                getDisplayBox().updateLayout();
            }
        }
    }

    /**
     * Page slot drawing bitmaps of the page from the tile cache.
     */
    protected class PdfPageSlot extends HighlightOverlay {
        /**
         * Scale of the background and tiles relative to page units, taken from the page's first
         * index as a percentage in setPage.
         */
        private float baseScale;
        private TileCache tileCache;
        private Disposable backgroundDisposable;
        /**
         * The 3x3 split of the page background; volatile because loadBackground publishes it from
         * a computation thread while drawing reads it on the UI thread.
         */
        private volatile Bitmap[][] backgroundParts;
        private volatile int partHeight;
        private volatile int partWidth;
        private Disposable previewDisposable;

        /**
         * Any finished tile only posts a redraw; drawContent picks the tile up from the cache.
         */
        final TileCache.TileListener tileListener = new TileCache.TileListener() {
            @Override
            public void onTileLoaded() {
                BaseRenderView.this.postInvalidate();
            }
        };

        /**
         * Draws the background: the preview while the grid is loading, then each grid part,
         * filling parts that failed to load with the matching strip of the preview.
         */
        private void drawBackground(Canvas canvas, float scale, float left, float top, Paint paint) {
            float displayScale = scale / baseScale;
            // The load starts on the first draw; backgroundDisposable stays set afterwards, so it
            // runs at most once until release clears it.
            if (backgroundDisposable == null) {
                loadBackground();
            }
            if (backgroundParts == null && overlayBitmap != null) {
                Matrix matrix = new Matrix();
                // zoom here is the ratio of page width to preview width set in requestBitmap, so
                // zoom * scale maps preview pixels to view pixels.
                float bitmapZoom = zoom * scale;
                matrix.postScale(bitmapZoom, bitmapZoom);
                matrix.postTranslate(left, top);
                canvas.drawBitmap(overlayBitmap, matrix, paint);
            }
            if (backgroundParts != null) {
                Matrix matrix = new Matrix();
                matrix.postScale(displayScale, displayScale);
                matrix.postTranslate(left, top);
                for (int row = 0; row < 3; row++) {
                    for (int column = 0; column < 3; column++) {
                        if (backgroundParts[row][column] != null) {
                            canvas.drawBitmap(backgroundParts[row][column], matrix, paint);
                        } else if (overlayBitmap != null) {
                            Rect src = new Rect();
                            src.left = 0;
                            src.right = overlayBitmap.getWidth();
                            // The preview strip for a missing part is found by converting the
                            // part's row bounds from background pixels to preview pixels.
                            src.top = Math.round((float) partHeight * row / (baseScale * zoom));
                            src.bottom = Math.round((float) partHeight * (row + 1) / (baseScale * zoom));
                            RectF dest = new RectF();
                            dest.left = left;
                            dest.right = page.getBounds().width * scale + left;
                            dest.top = partHeight * row * displayScale + top;
                            dest.bottom = partHeight * (row + 1) * displayScale + top;
                            if (dest.bottom > page.getBounds().height * scale + top) {
                                dest.bottom = page.getBounds().height * scale + top;
                            }
                            canvas.drawBitmap(overlayBitmap, src, dest, null);
                        }
                        // The matrix steps one part to the right per column and, after three
                        // columns, back to the first column and one row down.
                        matrix.postTranslate(partWidth * displayScale, 0.0F);
                    }
                    matrix.postTranslate(-(float) partWidth * 3.0F * displayScale, partHeight * displayScale);
                }
            }
        }

        /**
         * One TileCache per slot, created on first use and released in release.
         */
        private void ensureTileCache() {
            if (tileCache != null) {
                return;
            }
            tileCache = new TileCache(page);
            tileCache.setListener(tileListener);
        }

        /**
         * Loads the page background and splits it into a 3x3 grid.
         */
        private void loadBackground() {
            backgroundDisposable = Completable.create(new CompletableOnSubscribe() {
                @Override
                public void subscribe(CompletableEmitter emitter) {
                    // Decodes the page's background JPEG from the issue's pages directory on a
                    // computation thread.
                    Bitmap source = PageBitmaps.decodeZipEntry(page.getIssueLayout().getLibraryItem().getPagesDir(), "p" + page.getNumber() + "_bg.jpg");
                    if (source != null && !emitter.isDisposed()) {
                        Bitmap[][] parts = (Bitmap[][]) Array.newInstance(Bitmap.class, 3, 3);
                        // Integer division drops up to two pixels of the source on each axis.
                        int height = source.getHeight() / 3;
                        int width = source.getWidth() / 3;
                        Rect src = new Rect(0, 0, width, height);
                        for (int row = 0; row < 3; row++) {
                            for (int column = 0; column < 3; column++) {
                                if (emitter.isDisposed()) {
                                    return;
                                }
                                try {
                                    parts[row][column] = Bitmap.createBitmap(source, src.left, src.top, src.width(), src.height());
                                    src.left += width;
                                    src.right += width;
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            src.left = 0;
                            src.right = width;
                            src.top += height;
                            src.bottom += height;
                        }
                        source.recycle();
                        // Parts are published only after the whole grid is done, and the source
                        // bitmap is recycled first.
                        backgroundParts = parts;
                        partHeight = height;
                        partWidth = width;
                        emitter.onComplete();
                    }
                }
            }).subscribeOn(Schedulers.computation()).subscribe(new Action() {
                @Override
                public void run() {
                    BaseRenderView.this.postInvalidate();
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        }

        /**
         * Disposes the previous preview load. The loader throws when the slot has moved to another
         * page, so a stale thumbnail never reaches the consumer, which also checks the page number
         * again. The old bitmap is not recycled here, since draw may still be using it on the UI
         * thread.
         */
        @Override
        public void requestBitmap(final TileRequest request) {
            // Nothing loads until the slot has a page.
            if (page == null) {
                return;
            }
            Disposable previous = previewDisposable;
            if (previous != null) {
                previous.dispose();
            }
            previewDisposable = Single.fromCallable(new Callable<Bitmap>() {
                @Override
                public Bitmap call() {
                    Bitmap preview = loadThumbnail(request.pageNumber);
                    if (page.getNumber() != request.pageNumber) {
                        throw new RuntimeException();
                    }
                    return preview;
                }
            }).subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).subscribe(new Consumer<Bitmap>() {
                @Override
                public void accept(Bitmap loaded) {
                    if (request != null) {
                        Page current = page;
                        if (current != null && request.pageNumber == current.getNumber() && loaded != null) {
                            overlayBitmap = loaded;
                            if (overlayBitmap != null) {
                                // The ratio of page width to preview width lets drawContent scale
                                // the preview to page units.
                                zoom = (float) page.getBounds().width / overlayBitmap.getWidth();
                            } else {
                                zoom = 1.0F;
                            }
                            BaseRenderView.this.postInvalidate();
                        }
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        }

        /**
         * Disposes the preview and background loads, releases the tile cache and recycles the grid
         * parts; the preview bitmap itself is handled by the inherited release.
         */
        @Override
        public void release() {
            super.release();
            Disposable preview = previewDisposable;
            if (preview != null) {
                preview.dispose();
                previewDisposable = null;
            }
            Disposable background = backgroundDisposable;
            if (background != null) {
                background.dispose();
                backgroundDisposable = null;
            }
            TileCache cache = tileCache;
            if (cache != null) {
                cache.release();
                tileCache = null;
            }
            if (backgroundParts != null) {
                Bitmap[][] parts = backgroundParts;
                for (Bitmap[] row : parts) {
                    for (Bitmap part : row) {
                        if (part != null) {
                            part.recycle();
                        }
                    }
                }
                backgroundParts = null;
            }
        }

        @Override
        public void setPage(Page page) {
            super.setPage(page);
            Page current = this.page;
            if (current != null) {
                baseScale = current.getIndexes()[0] / 100.0F;
            }
        }

        /**
         * Draws a white page rectangle, then either the preview alone or the background with sharp
         * tiles on top, and finally hotspots, articles and search hits once something has been
         * drawn.
         */
        @Override
        public void drawContent(Canvas canvas, float scale, float x, float y, boolean animate) {
            if (page == null) {
                return;
            }
            // Only the preview is drawn when the caller does not animate, or during a pinch while
            // an animation is still running.
            boolean previewOnly = !(animate && (!BaseRenderView.this.isScaling() || BaseRenderView.this.getAnimation() == null
                    || BaseRenderView.this.getAnimation().hasEnded()));
            RectF rect = page.getBounds().toRectF(scale);
            rect.offset(x, y);
            canvas.drawRect(rect, BaseRenderView.this.tileBackgroundPaint);
            boolean foundBitmap = isActive();
            // Below half the background scale the preview is sharp enough, so no tiles are loaded.
            if (!(scale < baseScale * 0.5F) && !previewOnly) {
                drawBackground(canvas, scale, x, y, BaseRenderView.this.tilePaint);
                ensureTileCache();
                TileCache cache = tileCache;
                if (cache != null) {
                    float displayScale = scale / baseScale;
                    // The visible area in slot coordinates, used to fetch only the tiles on
                    // screen.
                    RectF visible = new RectF(-x, -y, BaseRenderView.this.getWidth() - x, BaseRenderView.this.getHeight() - y);
                    for (TileCache.Tile tile : cache.visibleTiles(visible, scale)) {
                        Bitmap cachedBitmap = tile.getBitmap();
                        if (cachedBitmap != null) {
                            Matrix matrix = new Matrix();
                            matrix.postScale(displayScale, displayScale);
                            matrix.postTranslate(tile.getBounds().left * scale + x, tile.getBounds().top * scale + y);
                            canvas.drawBitmap(cachedBitmap, matrix, BaseRenderView.this.tilePaint);
                            foundBitmap = true;
                            continue;
                        }
                        // A tile still loading is covered with the matching part of the preview,
                        // cut off at the page edge.
                        if (overlayBitmap != null) {
                            Rect src = new Rect();
                            src.left = (int) (tile.getBounds().left / zoom);
                            src.right = (int) (tile.getBounds().right / zoom);
                            src.top = (int) (tile.getBounds().top / zoom);
                            src.bottom = (int) (tile.getBounds().bottom / zoom);

                            RectF dest = new RectF();
                            dest.left = tile.getBounds().left * scale + x;
                            dest.right = tile.getBounds().right * scale + x;
                            if (dest.right > page.getBounds().width * scale + x) {
                                dest.right = page.getBounds().width * scale + x;
                            }
                            dest.top = tile.getBounds().top * scale + y;
                            dest.bottom = tile.getBounds().bottom * scale + y;
                            if (dest.bottom > page.getBounds().height * scale + y) {
                                dest.bottom = page.getBounds().height * scale + y;
                            }
                            canvas.drawBitmap(overlayBitmap, src, dest, BaseRenderView.this.bitmapPaint);
                        }
                    }
                }
            } else {
                Matrix matrix = new Matrix();
                matrix.postScale(zoom * scale, zoom * scale);
                matrix.postTranslate(x, y);
                if (overlayBitmap != null) {
                    canvas.drawBitmap(overlayBitmap, matrix, BaseRenderView.this.tilePaint);
                }
            }

            if (foundBitmap) {
                drawHotspots(canvas, x, y, scale);
                if (!BaseRenderView.this.isScaling()) {
                    // Articles are left out while pinching.
                    drawArticles(canvas, x, y, scale, BaseRenderView.this.getDisplayBox().getMinZoom());
                }
                BaseRenderView.this.drawWordSearch(this, canvas, page, x, y, scale);
            }
        }

        @Override
        public BaseActivity getActivity() {
            return (BaseActivity) ScreenNavigator.findActivity(BaseRenderView.this.getContext());
        }

        @Override
        public boolean isActive() {
            // A slot is active once the preview or the background grid is available.
            return overlayBitmap != null || backgroundParts != null;
        }
    }

    /**
     * Page slot rendering a PDF page into 256 pixel tiles.
     */
    protected class TiledPageSlot extends HighlightOverlay {
        private Disposable renderDisposable;
        private Bitmap scratchBitmap;
        /**
         * Last viewport tiles that rendered completely; drawContent paints them over the page in
         * fit width.
         */
        protected volatile TileRequest renderedTiles;
        /**
         * Request currently being rendered on the render thread; requestTiles stops that render
         * when a different request arrives.
         */
        protected volatile TileRequest renderingTiles;
        /**
         * The whole page cut into 256 pixel tiles by applyPageBitmap; guarded by tileLock.
         */
        protected TileRequest fullPageTiles;
        /**
         * Latest viewport request; the render thread drops any request that is no longer this one.
         */
        protected volatile TileRequest pendingTiles;
        private FlowableEmitter<? super TileRequest> tileEmitter;
        private Disposable tileSubscription;
        protected Object tileLock = new Object();
        private float minTileScale = 0.1F;
        /**
         * The emitter is captured on subscription and fed by requestTiles; with LATEST
         * backpressure and a 50 ms debounce on the render thread, only the last request of a burst
         * of scrolling is rendered.
         */
        private final Flowable<TileRequest> tileRequests = Flowable.create(new FlowableOnSubscribe<TileRequest>() {
            @Override
            public void subscribe(FlowableEmitter<TileRequest> emitter) {
                tileEmitter = emitter;
            }
        }, BackpressureStrategy.LATEST).subscribeOn(BaseRenderView.renderScheduler).observeOn(Schedulers.computation()).onBackpressureLatest().debounce(50L, TimeUnit.MILLISECONDS, BaseRenderView.renderScheduler);

        public TiledPageSlot() {
        }

        /**
         * Adds the tiles of the grid that intersect the rectangle and are not in the list yet.
         */
        private void collectTiles(Rect rect, List<TileSlice> tiles, int pageWidth, int pageHeight, int tileSize) {
            float size = tileSize;
            int vertTiles = (int) Math.ceil(pageHeight / size);
            int horizTiles = (int) Math.ceil(pageWidth / size);
            // The index range is widened by one tile on each side and clamped to the grid;
            // Rect.intersects then removes tiles outside the rectangle.
            int startIndex = Math.max(rect.left / tileSize - 1, 0);
            int startIndexY = Math.max(rect.top / tileSize - 1, 0);
            int endIndex = Math.min(rect.right / tileSize + 1, horizTiles);
            int endIndexY = Math.min(rect.bottom / tileSize + 1, vertTiles);
            List<TileSlice> existing = new ArrayList<>();
            existing.addAll(tiles);
            for (int row = startIndexY; row < vertTiles && row < endIndexY; row++) {
                for (int column = startIndex; column < horizTiles && column < endIndex; column++) {
                    Rect tile = new Rect();
                    tile.left = column * tileSize;
                    tile.top = row * tileSize;
                    tile.right = tile.left + tileSize;
                    tile.bottom = tile.top + tileSize;
                    if (Rect.intersects(rect, tile)) {
                        boolean found = false;
                        if (!existing.isEmpty()) {
                            for (TileSlice slice : existing) {
                                if (slice.getRect().equals(tile)) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            tiles.add(new TileSlice(tile));
                        }
                    }
                }
            }
        }

        /**
         * Copies one slice out of a larger bitmap whose top-left is tileRect; slices at the page
         * edge are cut short, e.g. page width 1000 and slice 768 to 1024 give width 232. Returns
         * null if the slice does not fit the source or copying fails.
         */
        private Bitmap cropTile(TileSlice slice, Bitmap bitmap, Rect tileRect, int pageWidth, int pageHeight) {
            if (tileRect != null && slice.getRect() != null && bitmap != null) {
                try {
                    if (!bitmap.isRecycled()) {
                        int realWidth = slice.getRect().right < pageWidth ? slice.getRect().width() : pageWidth - slice.getRect().left;
                        int realHeight = slice.getRect().bottom < pageHeight ? slice.getRect().height() : pageHeight - slice.getRect().top;
                        if (slice.getRect().left - tileRect.left + realWidth <= bitmap.getWidth()
                                && slice.getRect().top - tileRect.top + realHeight <= bitmap.getHeight()
                                && slice.getRect().left >= tileRect.left && slice.getRect().top >= tileRect.top) {
                            return Bitmap.createBitmap(bitmap, slice.getRect().left - tileRect.left, slice.getRect().top - tileRect.top,
                                    realWidth, realHeight);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Renders a page in up to three stages, each emitted when ready: a cached full-page PNG,
         * else the thumbnail and then a full PDF render at the requested scale; every stage checks
         * that the slot still shows the page.
         */
        private Flowable<Boolean> renderPage(final TileRequest request) {
            return Flowable.create(new FlowableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(FlowableEmitter<Boolean> emitter) {
                    if (page.getNumber() != request.pageNumber) {
                        return;
                    }

                    File cacheDir = BaseRenderView.this.getPdfCacheDir();
                    File cachePageDir = new File(cacheDir, String.valueOf(request.pageNumber));
                    // Cache files are named by scale in percent, e.g. scale 1.5 gives "page-150"
                    // in the page's own folder.
                    File cacheFile = new File(cachePageDir, String.format(Locale.US, "page-%.0f", Float.valueOf(request.scale * 100.0F)));

                    if (cacheFile.exists() && cacheFile.length() > 0L) {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            Bitmap pageBitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
                            if (pageBitmap != null) {
                                if (!isCurrent(request, emitter)) {
                                    pageBitmap.recycle();
                                    return;
                                }
                                // A cache hit ends the whole request; nothing is rendered.
                                emitter.onNext(applyPageBitmap(emitter, request, pageBitmap));
                                emitter.onComplete();
                                return;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    if (!isCurrent(request, emitter)) {
                        return;
                    }

                    Bitmap preview = loadThumbnail(request.pageNumber);

                    if (!isCurrent(request, emitter)) {
                        if (preview != null) {
                            preview.recycle();
                        }
                        return;
                    }
                    if (preview != null) {
                        TileRequest previewRequest = new TileRequest(request.pageNumber, request.bounds, request.scale);
                        emitter.onNext(applyPageBitmap(emitter, previewRequest, preview));
                        // After applyPageBitmap the preview is either the slot's bitmap or already
                        // cut into tiles; only in the second case is it recycled here.
                        if (preview != overlayBitmap) {
                            preview.recycle();
                        }
                    }

                    if (!isCurrent(request, emitter)) {
                        return;
                    }

                    PdfDocument pdf = BaseRenderView.this.controller.openDocumentForPage(request.pageNumber, true);
                    if (pdf == null) {
                        return;
                    }

                    TileRequest pageRequest = new TileRequest(request.pageNumber, request.bounds, request.scale);
                    // Bitmap size is the PDF page size times the request scale.
                    int pageWidth = (int) (pdf.getWidth(pageRequest.pageNumber) * pageRequest.scale);
                    int pageHeight = (int) (pdf.getHeight(pageRequest.pageNumber) * pageRequest.scale);
                    Bitmap toDraw = null;
                    try {
                        if (pageWidth > 0 && pageHeight > 0) {
                            toDraw = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                        }

                        if (!emitter.isCancelled() && toDraw != null) {
                            // A full render replaces the preview and is written to the disk cache.
                            if (renderFullPage(emitter, pageRequest, toDraw, cacheFile)) {
                                if (isCurrent(pageRequest, emitter)) {
                                    emitter.onNext(applyPageBitmap(emitter, pageRequest, toDraw));
                                } else {
                                    toDraw.recycle();
                                }
                            }
                        } else if (toDraw != null) {
                            toDraw.recycle();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    if (!emitter.isCancelled()) {
                        emitter.onComplete();
                    }
                }
            }, BackpressureStrategy.LATEST);
        }

        /**
         * Wraps the request so renderPage creates its Flowable only when subscribed.
         */
        private Flowable<Boolean> renderPageAsync(TileRequest request) {
            return Flowable.fromArray(new TileRequest[]{request}).concatMap(new Function<TileRequest, Flowable<Boolean>>() {
                @Override
                public Flowable<Boolean> apply(TileRequest item) {
                    return renderPage(item);
                }
            });
        }

        /**
         * Scratch bitmap for slice renders, rounded up to a multiple of 256 plus one extra tile
         * per axis, e.g. 1080x1920 gives 1536x2304; a recycled or differently sized bitmap is
         * replaced.
         */
        private Bitmap getScratchBitmap(int width, int height) {
            if (width > 0 && height > 0) {
                int alignedHeight = (int) (Math.ceil(height / 256.0F) + 1.0) * 256;
                int alignedWidth = (int) (Math.ceil(width / 256.0F) + 1.0) * 256;
                Bitmap current = scratchBitmap;
                if (current == null || current.isRecycled()
                        || scratchBitmap.getWidth() != alignedWidth || scratchBitmap.getHeight() != alignedHeight) {
                    try {
                        scratchBitmap = Bitmap.createBitmap(alignedWidth, alignedHeight, Bitmap.Config.ARGB_8888);
                        // Starts white so pixels the render leaves untouched show white.
                        new Canvas(scratchBitmap).drawColor(Color.WHITE);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        return null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                return scratchBitmap;
            }
            return null;
        }

        private void drawLabels(Canvas canvas, float x, float y, float scale) {
            if (page.getSections() != null) {
                for (PageLabel label : page.getSections()) {
                    LabelRenderer.drawLabels(label, canvas, page.getBounds().x * scale + x, page.getBounds().y * scale + y, scale);
                }
            }
        }

        /**
         * Returns true while the request still belongs to the displayed page and the emitter is not cancelled.
         */
        private boolean isCurrent(TileRequest request, FlowableEmitter<?> emitter) {
            if (emitter != null && emitter.isCancelled()) {
                return false;
            }
            Page current = this.page;
            return current != null && request.pageNumber == current.getNumber();
        }

        /**
         * Synchronized on the slot with renderSlice, so a full page and a slice never render into
         * the same slot at once; the check uses tileEmitter, so a cancelled tile stream also ends
         * full renders.
         */
        private synchronized boolean renderFullPage(FlowableEmitter<?> emitter, TileRequest request, Bitmap bitmap, File cacheFile) {
            boolean cancelled = emitter.isCancelled();
            boolean result = false;
            if (!cancelled && isCurrent(request, tileEmitter)) {
                PdfDocument pdf = BaseRenderView.this.controller.openDocumentForPage(request.pageNumber, true);
                if (pdf != null && !pdf.isReleased()) {
                    // The overlay is a copy taken before rendering; text is drawn into it and then
                    // blended over the page with overlayPaint.
                    Bitmap overlayBitmap = bitmap.copy(bitmap.getConfig(), true);
                    Canvas overlayCanvas = new Canvas(overlayBitmap);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.WHITE);
                    try {
                        int pageNumber = request.pageNumber;
                        float scale = request.scale;
                        result = pdf.renderPageToBitmapWithBackground(bitmap, pageNumber, scale, scale, BaseRenderView.this.backgroundColor);
                        if (emitter.isCancelled() || !isCurrent(request, tileEmitter)) {
                            return false;
                        }
                        if (result) {
                            if (AppContainer.peekInstance().getCoreServices().getReadingSettings().isAddWatermark()) {
                                // watermark text spread over the page with a little jitter
                                Service service = AppContainer.peekInstance().getAccount()
                                        .findByName(BaseRenderView.this.currentPage.getIssueLayout().getLibraryItem().getServiceName());
                                String text = BaseRenderView.this.urlBuilder.buildUrl(service);
                                // Text is placed on a 2x3 grid: column 0 shifts x by 0 to 49,
                                // column 1 by -50 to 49, and y varies the same way per column.
                                for (int column = 0; column < 2; column++) {
                                    for (int row = 0; row < 3; row++) {
                                        int columnX = bitmap.getWidth() * column / 2;
                                        Random random = new Random();
                                        int shiftY = 50;
                                        float textX = columnX + (random.nextInt((column == 0 ? 0 : 50) + 50) - (column == 0 ? 0 : 50));
                                        float textY = (row == 0 ? BaseRenderView.this.labelPaint.getTextSize() : 0.0F)
                                                + bitmap.getHeight() * row / 2;
                                        int randomY = new Random().nextInt(50 + (column == 0 ? 0 : 50));
                                        if (column == 0) {
                                            shiftY = 0;
                                        }
                                        overlayCanvas.drawText(text, textX, textY + (randomY - shiftY), BaseRenderView.this.labelPaint);
                                    }
                                }
                                canvas.drawBitmap(overlayBitmap, 0.0F, 0.0F, BaseRenderView.this.overlayPaint);
                            }
                            try {
                                // Failures while queueing the cache write do not change the
                                // result.
                                BaseRenderView.this.cachePageBitmap(bitmap, cacheFile);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return result;
                }
                return false;
            }
            return false;
        }

        /**
         * Renders the aligned viewport rectangle into the scratch bitmap; a cached slice file is
         * drawn instead when present.
         */
        private boolean renderSlice(TileRequest request, Bitmap bitmap) {
            synchronized (this) {
                PdfDocument pdf = BaseRenderView.this.controller.openDocumentForPage(request.pageNumber, true);
                if (pdf != null && !pdf.isReleased()) {
                    Bitmap overlayBitmap = bitmap.copy(bitmap.getConfig(), true);
                    Canvas overlayCanvas = new Canvas(overlayBitmap);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.WHITE);
                    Rect bounds = request.bounds;
                    File cacheDir = BaseRenderView.this.getPdfCacheDir();
                    File cachePageDir = new File(cacheDir, String.valueOf(request.pageNumber));
                    File cacheFile = new File(cachePageDir,
                            String.format(Locale.US, "tile-%.0f-%s", Float.valueOf(request.scale * 100.0F), request.bounds));
                    if (cacheFile.exists() && cacheFile.length() > 0L) {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            Bitmap tileBitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
                            if (tileBitmap != null) {
                                canvas.drawBitmap(tileBitmap, 0.0F, 0.0F, null);
                                return true;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    boolean result;
                    boolean savable;
                    try {
                        long start = System.currentTimeMillis();
                        float scale = request.scale;
                        result = pdf.renderPageSliceToBitmapWithBackground(bitmap, request.pageNumber, bounds.left, bounds.top,
                                bounds.width(), bounds.height(), scale, scale, BaseRenderView.this.backgroundColor);
                        // only slices that were slow to render are cached on disk
                        savable = System.currentTimeMillis() - start > 1000L;
                        if (result && AppContainer.peekInstance().getCoreServices().getReadingSettings().isAddWatermark()) {
                            Service service = AppContainer.peekInstance().getAccount()
                                    .findByName(BaseRenderView.this.currentPage.getIssueLayout().getLibraryItem().getServiceName());
                            String text = BaseRenderView.this.urlBuilder.buildUrl(service);
                            // Slices get text on a 512 pixel grid, one extra column and row past
                            // the bitmap size; only the first column and row start without jitter.
                            for (int column = 0; column < bitmap.getWidth() / 512 + 1; column++) {
                                for (int row = 0; row < bitmap.getHeight() / 512 + 1; row++) {
                                    Random random = new Random();
                                    int shiftY = 50;
                                    float textX = column * 512 + (random.nextInt((column == 0 ? 0 : 50) + 50) - (column == 0 ? 0 : 50));
                                    float textY = BaseRenderView.this.labelPaint.getTextSize() + row * 512;
                                    int randomY = new Random().nextInt((row == 0 ? 0 : 50) + 50);
                                    if (row == 0) {
                                        shiftY = 0;
                                    }
                                    overlayCanvas.drawText(text, textX, textY + (randomY - shiftY), BaseRenderView.this.labelPaint);
                                }
                            }
                            canvas.drawBitmap(overlayBitmap, 0.0F, 0.0F, BaseRenderView.this.overlayPaint);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    if (result && savable) {
                        try {
                            BaseRenderView.this.cachePageBitmap(bitmap, cacheFile);
                        } catch (Throwable ignored) {
                        }
                    }
                    return result;
                }
                return false;
            }
        }

        /**
         * Applies a rendered bitmap: sets the bitmap ratio, cuts bitmaps larger than 256 pixels
         * into full-page tiles, makes the bitmap the slot's preview only when tiling did not
         * succeed, and returns whether the request is still current.
         */
        private boolean applyPageBitmap(FlowableEmitter<?> emitter, TileRequest request, Bitmap pageBitmap) {
            if (isCurrent(request, emitter)) {
                if (pageBitmap != null) {
                    zoom = (float) page.getBounds().width / pageBitmap.getWidth();
                    // request.scale becomes bitmap pixels per page unit, which drawContent uses to
                    // scale the tiles.
                    request.scale = 1.0F / zoom;
                } else {
                    zoom = 1.0F;
                }
                try {
                    if (isCurrent(request, emitter) && pageBitmap != null && !pageBitmap.isRecycled()
                            && (pageBitmap.getWidth() > 256 || pageBitmap.getHeight() > 256)) {
                        TileRequest fullPage = new TileRequest(request.pageNumber,
                                new Rect(0, 0, pageBitmap.getWidth(), pageBitmap.getHeight()), request.scale);
                        collectTiles(fullPage.bounds, fullPage.slices, pageBitmap.getWidth(), pageBitmap.getHeight(), 256);
                        for (TileSlice slice : fullPage.slices) {
                            if (!isCurrent(request, emitter)) {
                                break;
                            }
                            slice.bitmap = cropTile(slice, pageBitmap, fullPage.bounds, pageBitmap.getWidth(), pageBitmap.getHeight());
                        }
                        // Only complete tile sets are kept; the slices are copied to ARGB_8888
                        // under the lock, the source is recycled and pageBitmap is nulled, so the
                        // preview set below becomes null and the tiles are drawn instead.
                        if (isCurrent(request, emitter) && !fullPage.hasMissingSlices()) {
                            synchronized (tileLock) {
                                fullPageTiles = fullPage;
                                for (TileSlice slice : fullPage.slices) {
                                    slice.bitmap = slice.bitmap.copy(Bitmap.Config.ARGB_8888, false);
                                }
                            }
                            pageBitmap.recycle();
                            pageBitmap = null;
                        } else {
                            fullPage.recycle();
                        }
                    }
                } catch (Error e) {
                    e.printStackTrace();
                }
                if (isCurrent(request, emitter)) {
                    // The previous preview is recycled once replaced.
                    Bitmap oldBitmap = overlayBitmap;
                    overlayBitmap = pageBitmap;
                    if (oldBitmap != null) {
                        try {
                            if (!oldBitmap.isRecycled()) {
                                oldBitmap.recycle();
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            } else if (pageBitmap != null) {
                pageBitmap.recycle();
            }
            return isCurrent(request, emitter);
        }

        /**
         * Consumer of the debounced tile stream; debounce emits on the render thread, so all slice
         * renders run there, one at a time.
         */
        private void subscribeTiles() {
            tileSubscription = tileRequests.subscribe(new Consumer<TileRequest>() {
                @Override
                public void accept(TileRequest request) {
                    if (request == null) {
                        return;
                    }
                    if (isCurrent(request, tileEmitter)) {
                        PdfDocumentController documentController = BaseRenderView.this.controller;
                        // Renders only when the document is open, the request was neither finished
                        // nor started already and it is still the latest.
                        if (documentController != null && documentController.openDocumentForPage(request.pageNumber, true) != null
                                && !request.equals(renderedTiles) && !request.equals(renderingTiles) && request.equals(pendingTiles)) {
                            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                            renderingTiles = request;
                            PdfDocument pdf = BaseRenderView.this.controller.openDocumentForPage(request.pageNumber, true);
                            int pageWidth = (int) (pdf.getWidth(request.pageNumber) * request.scale);
                            int pageHeight = (int) (pdf.getHeight(request.pageNumber) * request.scale);
                            Bitmap cleanBitmap = getScratchBitmap(BaseRenderView.this.getWidth(), BaseRenderView.this.getHeight());
                            if (cleanBitmap != null) {
                                if (request.equals(pendingTiles)) {
                                    if (renderSlice(request, cleanBitmap)) {
                                        int size = request.slices.size();
                                        boolean found = false;
                                        if (size > 0) {
                                            for (TileSlice slice : request.slices) {
                                                if (slice.getRect() != null && Rect.intersects(request.bounds, slice.getRect())) {
                                                    // Each slice that overlaps the request bounds is cut
                                                    // from the scratch bitmap; found becomes true once
                                                    // any slice got a bitmap.
                                                    found |= (slice.bitmap = cropTile(slice, cleanBitmap, request.bounds, pageWidth, pageHeight)) != null;
                                                }
                                            }
                                        }
                                        // The scratch bitmap is recycled after each request, so
                                        // getScratchBitmap allocates a new one next time.
                                        cleanBitmap.recycle();
                                        if (found) {
                                            // The result is shown only when every slice has a
                                            // bitmap and the page did not change.
                                            if (page != null && isCurrent(request, tileEmitter) && !request.hasMissingSlices()) {
                                                renderedTiles = request;
                                            }
                                        }
                                    }
                                } else {
                                    cleanBitmap.recycle();
                                }
                            }
                            renderingTiles = null;
                            BaseRenderView.this.postInvalidate();
                        }
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        }

        @Override
        public void requestBitmap(TileRequest request) {
            if (page == null) {
                return;
            }
            Disposable previous = renderDisposable;
            if (previous != null) {
                previous.dispose();
            }
            // Renders on a new thread and posts a redraw from the main thread for each stage that
            // is still current.
            renderDisposable = renderPageAsync(request).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean updated) {
                    if (updated) {
                        BaseRenderView.this.postInvalidate();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        }

        @Override
        public void release() {
            super.release();
            Disposable subscription = tileSubscription;
            if (subscription != null) {
                subscription.dispose();
                // a cleared emitter makes setPage() subscribe again
                tileEmitter = null;
            }
            Disposable render = renderDisposable;
            if (render != null) {
                render.dispose();
                renderDisposable = null;
            }
            if (renderedTiles != null) {
                renderedTiles.recycle();
                renderedTiles = null;
            }
            synchronized (tileLock) {
                TileRequest fullPage = fullPageTiles;
                if (fullPage != null) {
                    fullPage.recycle();
                    fullPageTiles = null;
                }
            }
        }

        /**
         * The first page assigned, or the first after release, subscribes the tile stream.
         */
        @Override
        protected void setPage(Page page) {
            super.setPage(page);
            if (tileEmitter == null) {
                subscribeTiles();
            }
        }

        /**
         * Builds a request for the visible part of the page in bitmap pixels at the given scale,
         * left and top being the page's scroll position; duplicate or empty requests are dropped.
         */
        protected void requestTiles(int pageNumber, float scale, int left, int top) {
            PdfDocument pdfDocument = BaseRenderView.this.controller.openDocumentForPage(pageNumber, true);
            if (pdfDocument != null && !BaseRenderView.this.scaling) {
                int pageWidth = (int) (pdfDocument.getWidth(pageNumber) * scale);
                int pageHeight = (int) (pdfDocument.getHeight(pageNumber) * scale);
                Rect initialRect = new Rect(left, top, Math.min(BaseRenderView.this.getWidth() + left, pageWidth),
                        Math.min(BaseRenderView.this.getHeight() + top, pageHeight));
                // The request is keyed by the tile-aligned rectangle, while the slices come from
                // the exact visible one.
                Rect rect = BaseRenderView.this.alignToTiles(initialRect);
                TileRequest request = new TileRequest(pageNumber, rect, scale);
                if (!request.equals(renderedTiles) && !request.equals(renderingTiles) && !request.equals(pendingTiles)) {
                    collectTiles(initialRect, request.slices, pageWidth, pageHeight, 256);
                    if (request.slices.size() == 0) {
                        return;
                    }
                    if (renderingTiles != null) {
                        // A new viewport stops the render in progress so the render thread is
                        // freed sooner.
                        BaseRenderView.this.controller.openDocumentForPage(request.pageNumber, false).stopRenderBitmap();
                    }
                    FlowableEmitter<? super TileRequest> emitter = tileEmitter;
                    if (emitter != null && !emitter.isCancelled()) {
                        try {
                            // pendingTiles is set before emitting, because the consumer discards
                            // any request that does not match it.
                            pendingTiles = request;
                            tileEmitter.onNext(request);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public void drawContent(Canvas canvas, float scale, float x, float y, boolean animate) {
            Page current = this.page;
            if (current == null) {
                return;
            }
            RectF rect = current.getBounds().toRectF(scale);
            // Pages entirely left or right of the canvas are skipped, including the tile request.
            if (!(rect.width() + x < 0.0F) && !(x > canvas.getWidth())) {
                boolean foundBitmap = isActive();
                try {
                    boolean drewTiles = false;
                    if (!foundBitmap) {
                        // Without any bitmap, a page whose document is open shows the background
                        // colour and a page without one shows the shadow colour.
                        rect.offset(x, y);
                        canvas.drawRect(rect, BaseRenderView.this.controller.openDocumentForPage(this.page.getNumber(), false) != null
                                ? BaseRenderView.this.backgroundPaint : BaseRenderView.this.shadowPaint);
                    } else {
                        synchronized (tileLock) {
                            TileRequest fullPage = fullPageTiles;
                            if (fullPage != null && !fullPage.hasMissingSlices()) {
                                TileRequest tiles = fullPageTiles;
                                // Tiles were cut at tiles.scale bitmap pixels per page unit, so
                                // scale / tiles.scale maps them to view pixels.
                                float displayExtraScale = scale / tiles.scale;
                                for (TileSlice slice : tiles.slices) {
                                    Bitmap sliceBitmap = slice.bitmap;
                                    if (sliceBitmap != null && !sliceBitmap.isRecycled()) {
                                        Matrix matrix = new Matrix();
                                        matrix.postScale(displayExtraScale, displayExtraScale);
                                        matrix.postTranslate(slice.getRect().left * displayExtraScale + x, slice.getRect().top * displayExtraScale + y);
                                        canvas.drawBitmap(sliceBitmap, matrix, BaseRenderView.this.tilePaint);
                                        foundBitmap = true;
                                    }
                                }
                                drewTiles = true;
                            }
                        }
                        if (!drewTiles) {
                            Matrix matrix = new Matrix();
                            float bitmapZoom = zoom * scale;
                            matrix.postScale(bitmapZoom, bitmapZoom);
                            matrix.postTranslate(x, y);
                            if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                                canvas.drawBitmap(overlayBitmap, matrix, BaseRenderView.this.bitmapPaint);
                            }
                        }
                    }
                    // In fit width the sharper viewport tiles are drawn over the full-page tiles.
                    if (BaseRenderView.this.isFitWidth() && renderedTiles != null && renderedTiles.pageNumber == this.page.getNumber()) {
                        float displayExtraScale = scale / renderedTiles.scale;
                        for (TileSlice slice : renderedTiles.slices) {
                            Bitmap sliceBitmap = slice.bitmap;
                            if (sliceBitmap != null && !sliceBitmap.isRecycled()) {
                                Matrix matrix = new Matrix();
                                matrix.postScale(displayExtraScale, displayExtraScale);
                                matrix.postTranslate(slice.getRect().left * displayExtraScale + x, slice.getRect().top * displayExtraScale + y);
                                canvas.drawBitmap(sliceBitmap, matrix, BaseRenderView.this.tilePaint);
                                foundBitmap = true;
                            }
                        }
                    }
                } catch (IllegalArgumentException ignored) {
                }
                // New tiles are requested only while nothing is animating or pinching and the view
                // is in fit width.
                if (!BaseRenderView.this.scaling && animate && BaseRenderView.this.animationIdle && BaseRenderView.this.isFitWidth()) {
                    requestTiles(this.page.getNumber(), scale, (int) -x, (int) -y);
                }
                if (foundBitmap) {
                    drawHotspots(canvas, x, y, scale);
                    drawArticles(canvas, x, y, scale, BaseRenderView.this.getDisplayBox().getMinZoom());
                    BaseRenderView.this.drawWordSearch(this, canvas, this.page, x, y, scale);
                    drawLabels(canvas, x, y, scale);
                }
            }
        }

        @Override
        public BaseActivity getActivity() {
            return (BaseActivity) ScreenNavigator.findActivity(BaseRenderView.this.getContext());
        }

        @Override
        public boolean isActive() {
            // Active with a preview or a complete set of full-page tiles.
            synchronized (tileLock) {
                if (overlayBitmap == null) {
                    TileRequest fullPage = fullPageTiles;
                    if (fullPage == null || fullPage.hasMissingSlices()) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    /**
     * Moves the content by whole page widths to reach another page; pageCount is negative toward
     * later pages.
     */
    protected class PageSwipeAnimation extends Animation {
        private int pagesPassed;
        private float lastTime = 0.0F;
        private int travelled;
        private boolean backwards;
        private int pageWidth;
        private int pageCount;
        private int pageDistance;
        private float totalOffset;

        public PageSwipeAnimation(float velocity) {
            // Starts the travelled distance at the current offset.
            travelled = (int) (travelled + Math.abs(offsetX));
            int direction = 1;
            backwards = velocity < 0.0F;
            pageWidth = PAGE_GAP + getDisplayBox().getContentWidth();
            // Slow swipes move one page; faster ones move velocity / (4 * pageWidth) pages
            // rounded, e.g. -20000 with pageWidth 1036 gives -5.
            if (Math.abs(velocity) < 8000.0F) {
                if (backwards) {
                    direction = -1;
                }
            } else {
                direction = (int) (velocity / (pageWidth * 4.0F) + (backwards ? -0.5 : 0.5));
            }
            pageCount = direction;
            boolean single = isSinglePageMode();
            // The count is capped by the pages left in that direction, halved in double page mode
            // because each step moves a spread.
            if (backwards) {
                int remaining = currentPage.getIssueLayout().getPages().size() - currentPage.getNumber();
                if (!single) {
                    remaining /= 2;
                }
                if (Math.abs(pageCount) > remaining) {
                    pageCount = -remaining;
                }
            } else {
                int number = currentPage.getNumber();
                int remaining;
                if (!single) {
                    remaining = number / 2;
                } else {
                    remaining = number - 1;
                }
                if (Math.abs(pageCount) > remaining) {
                    pageCount = remaining;
                }
            }
            pageDistance = Math.abs(pageCount);
            float offset;
            // One-page moves bring the sibling to its exact place; longer moves go a multiple of
            // page widths from the box's rest position.
            if (pageDistance < 2) {
                offset = getScrollEdgeOffset(backwards);
            } else {
                float delta = pageCount * pageWidth - offsetX;
                offset = getDisplayBox().getOffsetX() + delta;
            }
            totalOffset = offset;
            // One page takes 500 ms, two 750 ms, more than three 1000 ms; three pages stay at 500
            // ms.
            int duration = 500;
            if (pageDistance == 2) {
                duration = (int) (500 * 1.5);
            } else if (pageDistance > 3) {
                duration = 1000;
            }
            setDuration(duration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Animations report the total progress, so each frame applies only the increase since
            // the previous one.
            float delta = interpolatedTime - lastTime;
            lastTime = interpolatedTime;
            float step = totalOffset * delta;
            // pagesPassed counts every full page width travelled.
            if ((travelled = (int) (travelled + Math.abs(step))) >= pageWidth) {
                travelled = 0;
                pagesPassed++;
            }
            scrollBy(step, 0.0F);
        }
    }

    /**
     * Moves the content by a fixed total distance; each frame moves by the progress increase, so
     * all frames add up to exactly deltaX and deltaY.
     */
    protected class OffsetAnimation extends Animation {
        private final float deltaX;
        private final float deltaY;
        private float lastTime;

        public OffsetAnimation(float x, float y) {
            deltaX = x;
            deltaY = y;
            lastTime = 0.0F;
            setDuration(500L);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            float realInterpolatedTime = interpolatedTime - lastTime;
            lastTime = interpolatedTime;
            scrollBy(deltaX * realInterpolatedTime, deltaY * realInterpolatedTime);
        }
    }

    /**
     * Coasts after a fling: the total distance equals the clamped speed, spread over the duration
     * and clamped every frame so the content keeps covering the view.
     */
    protected class PanAnimation extends Animation {
        private final float directionX;
        private final float directionY;
        private float lastTime;

        public PanAnimation(float directionX, float directionY) {
            this.directionX = directionX;
            this.directionY = directionY;
            lastTime = 0.0F;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            if (currentPage == null) {
                return;
            }
            float realInterpolatedTime = interpolatedTime - lastTime;
            lastTime = interpolatedTime;

            int viewWidth = getWidth();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float displayBoxWidth = getDisplayBoxWidth();
            float contentHeight = currentPage.getBounds().height * zoom;

            float horizontalOffset = directionX * realInterpolatedTime;
            // A box no wider than the view does not pan sideways.
            if (displayBoxWidth <= viewWidth) {
                horizontalOffset = 0.0F;
            } else if (offsetX + horizontalOffset > 0.0F) {
                horizontalOffset = -offsetX;
            } else if (offsetX + horizontalOffset < viewWidth - displayBoxWidth) {
                horizontalOffset = (viewWidth - displayBoxWidth) - offsetX;
            }
            float verticalOffset = directionY * realInterpolatedTime;
            // Vertical limits use the current page height at the current zoom.
            if (offsetY + verticalOffset > 0.0F) {
                verticalOffset = -offsetY;
            } else if (offsetY + verticalOffset < viewHeight - contentHeight) {
                verticalOffset = (viewHeight - contentHeight) - offsetY;
            }

            // Steps under one pixel on both axes are skipped, which also avoids useless redraws at
            // the end.
            if ((int) horizontalOffset != 0 || (int) verticalOffset != 0) {
                scrollBy(horizontalOffset, verticalOffset);
            }
        }
    }

    /**
     * Interpolates offset, zoom and shadow strength in a straight line from the start values to
     * the targets; the last frame sets the targets exactly.
     */
    protected class ZoomAnimation extends Animation {
        private float startShadow;
        private final float targetX;
        private final float targetY;
        private final float targetZoom;
        private final float startX;
        private final float startY;
        private final float startZoom;
        private final float targetShadow;
        private float marginDelta;
        private boolean taller;

        public ZoomAnimation(float x, float y, float zoom) {
            targetX = x;
            targetY = y;
            targetZoom = zoom;
            startX = offsetX;
            startY = offsetY;
            startZoom = BaseRenderView.this.zoom;
            targetShadow = zoom < startZoom ? 10.0F : 0.0F;
            // Change in the vertical centring margin between start and target zoom.
            marginDelta = verticalMargin(currentPage, zoom) - verticalMargin(currentPage, BaseRenderView.this.zoom);
            taller = getDisplayBox().getScaledHeight(zoom) >= getViewHeight();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            if (interpolatedTime == 1.0) {
                offsetX = targetX;
                offsetY = targetY;
                BaseRenderView.this.zoom = targetZoom;
                shadowStrength = targetShadow;
            } else {
                offsetX = startX + (targetX - startX) * interpolatedTime;
                offsetY = startY + (targetY - startY) * interpolatedTime;
                float currentZoom = BaseRenderView.this.zoom = startZoom + (targetZoom - startZoom) * interpolatedTime;
                shadowStrength = startShadow + (targetShadow - startShadow) * interpolatedTime;
                // When zooming out a page taller than the view, the offset follows the margin
                // change so the page does not jump.
                if (taller) {
                    float currentMargin = verticalMargin(currentPage, currentZoom);
                    if (targetZoom < BaseRenderView.this.zoom) {
                        offsetY = offsetY + marginDelta * interpolatedTime - currentMargin;
                    }
                }
            }
            notifyScroll();
            invalidate();
        }
    }

    /**
     * Sets the shadow to 100 pixels in the drag direction and shrinks it each frame.
     */
    protected class ShadowAnimation extends Animation {
        public ShadowAnimation(float directionX, float directionY) {
            shadowWidth = directionX > 0.0F ? 100.0F : -100.0F;
            shadowHeight = directionY > 0.0F ? 100.0F : -100.0F;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // The factor is applied to the already reduced value on every frame, so the shadow
            // shrinks faster than 1 - t and reaches 0 at the end.
            float reverse = 1.0F - interpolatedTime;
            shadowWidth *= reverse;
            shadowHeight *= reverse;
            invalidate();
        }
    }

    /**
     * Snapshot written by getRenderViewState and read by restoreRenderViewState; viewWidth
     * excludes padding.
     */
    public static class RenderViewState {
        public float offsetX;
        public float offsetY;
        public float zoom;
        public boolean fitWidth;
        public Page page;
        public boolean singlePageMode;
        public float displayBoxWidth;
        public float viewWidth;
        public PageViewController displayBox;
    }

    /**
     * Per-key state created by onKeyDown; the handlers read the slot and event and set handled
     * when they take the key.
     */
    public static class KeyState {
        public BaseRenderView view;
        public KeyEvent event;
        public int keyCode;
        public int originalKeyCode;
        public boolean doublePress;
        public HighlightOverlay slot;
        public boolean handled;
        public final int scrollStep;

        public KeyState() {
            scrollStep = 240;
        }
    }

    /**
     * A render request for one page: bounds in bitmap pixels at the given scale, plus the slices
     * that receive cut tiles.
     */
    public static class TileRequest {
        public final List<TileSlice> slices = new ArrayList<>();
        public final int pageNumber;
        public final Rect bounds;
        /**
         * Not final, since applyPageBitmap replaces it with the bitmap's real pixels per page
         * unit.
         */
        public float scale;

        public TileRequest(int pageNumber, Rect bounds, float scale) {
            this.pageNumber = pageNumber;
            this.bounds = bounds;
            this.scale = scale;
        }

        /**
         * True when any slice lacks a live bitmap; an empty list counts as complete.
         */
        public boolean hasMissingSlices() {
            for (TileSlice slice : slices) {
                Bitmap bitmap = slice.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    continue;
                }
                return true;
            }
            return false;
        }

        /**
         * Recycles every slice bitmap and empties the list, leaving the request unusable for
         * drawing.
         */
        public void recycle() {
            for (TileSlice slice : slices) {
                Bitmap bitmap = slice.bitmap;
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            slices.clear();
        }

        /**
         * Equal when page, scale and bounds match; slices are not compared, so a new request
         * equals one already rendered for the same viewport.
         */
        @Override
        public boolean equals(Object obj) {
            boolean equal = false;
            if (obj != null && obj instanceof TileRequest) {
                TileRequest other = (TileRequest) obj;
                if (pageNumber == other.pageNumber && scale == other.scale && bounds.equals(other.bounds)) {
                    equal = true;
                }
            }
            return equal;
        }

        @Override
        public String toString() {
            return String.format("Page %d %s", Integer.valueOf(pageNumber), bounds);
        }
    }

    /**
     * One tile: its rectangle in bitmap pixels and its cut bitmap, null until cut.
     */
    protected static class TileSlice {
        public Bitmap bitmap;
        private final Rect rect;

        public TileSlice(Rect rect) {
            this.rect = rect;
        }

        public Rect getRect() {
            return rect;
        }
    }

    public static class ScaleState {
        public float zoom;
        public float offsetX;
        public float offsetY;
    }

    public interface ReadingMapListener {
        void onReadingPositionChanged();
    }

    /**
     * Receives taps, scrolling and page change events of the render view.
     */
    public interface RenderListener {
        void onPageChangeRequested();

        void onPageClick(Page page);

        void onScroll(float offset);

        void onArticleClick(Article article);

        void onTap(Article article, PointF tapLocation, int pageNumber);

        /**
         * Called when key navigation leaves a slot at its top or bottom; up and down tell the
         * direction.
         */
        void onSlotBoundaryReached(HighlightOverlay slot, boolean activeSelection, boolean singleTap, boolean up,
                boolean down);

        void onPageChanged(Page page);

        void onItemClick(Object data);
    }

    /**
     * Options for scrollOrAnimate.
     */
    static class ScrollOptions {
        /**
         * Only flings set these; null means the snap may choose a region in any direction.
         */
        public Float velocityX;
        public Float velocityY;
        /**
         * Allows snapping to an article region when smart zoom is on.
         */
        public boolean checkSlot;
        /**
         * Suppresses the page-switch check and only snaps.
         */
        public boolean skipPageSwitch;
        /**
         * when false, scrolling is blocked while the resulting animation runs
         */
        public boolean interruptible;

        public ScrollOptions(boolean checkSlot, boolean skipPageSwitch) {
            this.checkSlot = checkSlot;
            this.skipPageSwitch = skipPageSwitch;
            interruptible = true;
        }

        public ScrollOptions setInterruptible(boolean interruptible) {
            this.interruptible = interruptible;
            return this;
        }
    }

    /**
     * One queued disk write; disposing it cancels a write that has not finished.
     */
    private static class CacheEntry {
        public Disposable disposable;
        public File file;

        public void dispose() {
            Disposable current = disposable;
            if (current != null) {
                current.dispose();
            }
            disposable = null;
            file = null;
        }

        /**
         * Compared case-insensitively; disposed entries have no file, which is why both callers
         * remove them from the list.
         */
        public boolean matches(File other) {
            return other.getAbsolutePath().equalsIgnoreCase(file.getAbsolutePath());
        }
    }

    /**
     * Time lock behind isGestureEnabled.
     */
    private static class DelayTimer {
        private long deadline;

        public void lockFor(long interval) {
            deadline = System.currentTimeMillis() + interval;
        }

        public void unlock() {
            deadline = 0L;
        }

        /**
         * Unlocked once the deadline passes, and also when it lies more than 5 seconds from now: a
         * lockFor of 6000 ms unlocks at once, and unlock sets the deadline to 0.
         */
        public boolean isUnlocked() {
            return System.currentTimeMillis() >= deadline || Math.abs(System.currentTimeMillis() - deadline) > 5000L;
        }
    }
}
