/*
 * Handles the My Library screen's actions: opening issues in the reader, ordering issues that have
 * no usable local copy, starting downloads, and refreshing thumbnails when a tracked download
 * changes. The constructor subscribes to two event-bus types on the main thread. Both lead to the
 * refresh hook, with true for refresh events and false for download events. It also registers a
 * thumbnail listener with a DownloadTracker and reads the theme's accent color. Thumbnail holders
 * registered through updateThumbnail are held weakly. dispose ends both subscriptions and releases
 * the tracker.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;

import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.downloading.DownloadManager;
import com.evsanor.pressreader.android.core.downloading.DownloadTracker;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.navigation.ActivityResultRouter;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.resources.ColorRes;
import com.evsanor.pressreader.android.resources.LayoutIds;
import com.evsanor.pressreader.android.thumbnail.MyLibraryGroupHolder;

import androidx.collection.LruCache;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyLibraryController {

    /**
     * Read once in a static initializer, so AppContainer.peekInstance() must already return a
     * container with an app context when this class is first loaded.
     */
    private static int toolbarColor = AppContainer.peekInstance()
            .getAppContext()
            .getResources()
            .getColor(ColorRes.toolbarColor);

    /**
     * DownloadTracker that reports item changes to thumbnailListener. dispose releases it and sets
     * it to null, so it must not be used after dispose.
     */
    private DownloadTracker downloadManager;
    private BaseActivity activity;
    private ThumbnailCacheListener thumbnailListener;
    /**
     * Subscription to ItemDownloadEvent, which leads to refresh(false). dispose ends it.
     */
    private Disposable openSubscription;
    /**
     * Subscription to ItemRefreshEvent, which leads to refresh(true). dispose ends it.
     */
    private Disposable orderSubscription;
    /**
     * Accent color from the activity theme. It is opaque black (0xFF000000) when the attribute is
     * not set.
     */
    private int accentColor;
    /**
     * androidx LruCache counts each entry as size 1 unless sizeOf is overridden, so this cache
     * keeps at most 20 bitmaps.
     */
    private LruCache<String, Bitmap> thumbnailCache;

    public MyLibraryController(BaseActivity activity) {
        this.activity = activity;

        thumbnailCache = new LruCache<String, Bitmap>(20);
        downloadManager = new DownloadTracker(this.activity);
        thumbnailListener = new ThumbnailCacheListener();
        // The listener has to be attached before any download change can reach it. Changes
        // reported earlier are not replayed to it.
        downloadManager.addListener(thumbnailListener);

        // observeOn moves event handling to the main thread, so the refresh hook always runs
        // there. Stream errors are logged instead of being thrown.
        orderSubscription = RxBus.getInstance().ofType(MyLibraryEvents.ItemRefreshEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> onOrderRequested(event),
                        throwable -> Logger.error("MyLibraryController", throwable));

        openSubscription = RxBus.getInstance().ofType(MyLibraryEvents.ItemDownloadEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> onDeleteRequested(event),
                        throwable -> Logger.error("MyLibraryController", throwable));

        int[] attrs = new int[]{
                LayoutIds.accentColor
        };

        // Index 0 in getColor below refers to the one attribute in attrs. recycle must follow,
        // because a TypedArray is a pooled resource.
        TypedArray ta = activity.getTheme().obtainStyledAttributes(attrs);
        accentColor = ta.getColor(0, 0xFF000000);
        ta.recycle();
    }

    /**
     * Hook that does nothing in this class. It receives true after an ItemRefreshEvent and false
     * after an ItemDownloadEvent.
     */
    protected void refresh(boolean z) {
    }

    /**
     * Hook that does nothing in this class. openItem calls it after each open attempt, and the
     * download runnable calls it again when it runs.
     */
    protected void onUpdate() {
    }

    /**
     * Catching every Throwable keeps the subscription alive. In RxJava an exception thrown from
     * the onNext lambda would dispose the subscription and send the error to the error handler,
     * which would stop all later events.
     */
    private void onOrderRequested(MyLibraryEvents.ItemRefreshEvent itemRefreshEvent) {
        try {
            refresh(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void onDeleteRequested(MyLibraryEvents.ItemDownloadEvent itemDownloadEvent) {
        try {
            refresh(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Listener for the order started by openNewspaper; openInReader is that order's result. A true
     * result opens issue details. After that, a pending home request is consumed whether or not
     * the order succeeded: the flag is cleared first, and the home root opens only when the
     * activity is an ActivityResultRouter.
     */
    private void openIssueFromList(Publication publication, Date date, Service service, boolean openInReader) {
        if (openInReader) {
            openIssueInReader(publication.getTitle(), publication.getCid(), date, service);
        }
        if (AppContainer.peekInstance().getUserProvider().isHomeRequested()) {
            AppContainer.peekInstance().getUserProvider().setHomeRequested(false);
            if (activity instanceof ActivityResultRouter) {
                Router router = ScreenNavigator.findRouter(activity);
                AppContainer.peekInstance().getThemeHolder().openHomeRoot(router);
            }
        }
    }

    private void openIssueInReader(String title, String cid, Date date, Service service) {
        Router router = ScreenNavigator.findRouter(activity);
        // The fixed pattern with Locale.US always gives eight ASCII digits (year, month, day, zero
        // padded), whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        AppContainer.peekInstance().getThemeHolder().openIssueDetails(
                router,
                title,
                cid,
                sdf.format(date),
                service.getName(),
                false,
                -1);
    }

    public void updateThumbnail(LibraryGroup libraryGroup, MyLibraryGroupHolder libraryGroupHolder) {
        // Only groups whose item answers canDownloadNow(true) are tracked. Null groups or null
        // items are ignored without an error.
        if (libraryGroup != null && libraryGroup.item != null && libraryGroup.item.canDownloadNow(true)) {
            thumbnailListener.addThumbnailRef(libraryGroup, libraryGroupHolder);
        }
    }

    /**
     * Opens the local item directly when status is 2 and the item has a non-zero row id and is not
     * synced, processing or downloading. suppressOpen can skip that open. In every other case the
     * issue is requested: interactive when suppressRead is true and status is not 2, offline when
     * status is 0, preview when suppressOffline is true. For example, status 0 with suppressRead
     * true and suppressOffline false gives interactive true, offline true and preview false.
     */
    public void onThumbnailClick(View view, final Publication publication, Date date, Service service, int status, boolean suppressRead, boolean suppressOffline, boolean suppressOpen) {
        // No lookup happens when date is null. A non-null date needs a non-null publication,
        // because getCid is called on it.
        final MyLibraryItem item = date == null ? null : AppContainer.peekInstance().getLibrary().findByCidAndDate(publication.getCid(), date);
        if (status == 2 && item != null && item.getRowId() != 0 && !item.isSynced() && !item.isProcessing() && !item.isDownloading()) {
            if (!suppressOpen) {
                openItem(item, true);
            }
        } else {
            if (date == null) {
                // Without a date no request can be built. This early return also skips the view
                // invalidation below.
                return;
            }
            final NewspaperInfo paper = new NewspaperInfo();
            paper.cid = publication.getCid();
            paper.date = date;
            paper.serviceName = service != null ? service.getName() : null;
            paper.frequency = publication.getSchedule2();

            OpenNewspaperHelper.openWithRequest(activity,
                    new IssueOpenRequest.Builder(paper)
                            .setInteractive(suppressRead && status != 2)
                            .setOffline(status == 0)
                            .setPreview(suppressOffline));
        }
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * The tracker field becomes null after release, so a second dispose does not release it again.
     * Both subscriptions are disposed each time.
     */
    public void dispose() {
        if (openSubscription != null) {
            openSubscription.dispose();
        }
        if (orderSubscription != null) {
            orderSubscription.dispose();
        }
        if (downloadManager != null) {
            downloadManager.release();
            downloadManager = null;
        }
    }

    /**
     * A usable local copy opens straight in the reader, using the item's own title, cid and issue
     * date rather than the arguments. Any other case starts an interactive, auto-downloading
     * order, and its result goes to openIssueFromList.
     */
    public void openNewspaper(final Publication publication, final Date date, Service service) {
        MyLibraryItem item = date == null ? null : AppContainer.peekInstance().getLibrary().findByCidAndDate(publication.getCid(), date);
        if (item != null && item.getRowId() != 0 && !item.isSynced() && !item.isProcessing() && !item.isDownloading()) {
            openIssueInReader(item.getTitle(), item.getCid(), item.getIssueDate(), service);
        } else {
            final NewspaperInfo paper = new NewspaperInfo();
            paper.cid = publication.getCid();
            paper.date = date;
            paper.serviceName = service != null ? service.getName() : null;
            paper.frequency = publication.getSchedule2();
            IssueOpenRequest.Builder builder = new IssueOpenRequest.Builder(paper).setAutoDownload(true);
            IssueOpenRequest controller = AppContainer.peekInstance().createArticleController(activity);
            controller
                .setCid(publication.getCid())
                .applyOptions(builder)
                .setDate(paper.date)
                .setService(AppContainer.peekInstance().getAccount().findByName(paper.serviceName))
                .setInteractive(true)
                .setListener(result -> openIssueFromList(publication, date, service, result));
            controller.start();
        }
    }

    /**
     * A downloading item is not opened. When stop is true its loading flag is cleared. Any other
     * item gets a runnable handed to runOrShowDialog. On mobile data without mobile permission the
     * runnable only signals a reading change; otherwise it allows the download and refreshes the
     * queue. onUpdate runs at once in both branches, and again whenever the runnable runs.
     */
    public void openItem(final MyLibraryItem item, final boolean stop) {
        if (item.isDownloading()) {
            if (stop) {
                item.setLoadingFlag(false);
            }
        } else {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (NetworkMonitor.shouldUseMobileData() && !item.isMobileAllowed()) {
                        item.notifyReadingChanged();
                    } else {
                        item.setAllowDownload(true);
                        DownloadManager.refreshQueue();
                    }
                    onUpdate();
                }
            };

            activity.runOrShowDialog(r, item);
        }
        onUpdate();
    }

    /**
     * Entries are keyed by holder hashCode and hold the holder weakly, so a holder can be
     * collected while its entry stays. Such an entry then matches no item.
     */
    private class ThumbnailCacheListener implements DownloadTracker.Listener {

        private final SparseArray<ThumbnailRef> thumbnailRefs = new SparseArray<ThumbnailRef>();

        private class ThumbnailRef {

            private final WeakReference<MyLibraryGroupHolder> thumbnailWeakRef;

            public ThumbnailRef(MyLibraryGroupHolder thumbnail) {
                thumbnailWeakRef = new WeakReference<MyLibraryGroupHolder>(thumbnail);
            }

            private boolean isSameItem(LibraryGroup group, final long itemId) {
                return group != null &&
                        group.item != null &&
                        group.item.getRowId() == itemId;
            }

            /**
             * Checks the match again on the main thread, because the holder may have been
             * collected or bound to another group between the post and this run.
             */
            private void refreshOnMain(final long itemId) {
                MyLibraryGroupHolder weakRef = thumbnailWeakRef.get();
                LibraryGroup group = weakRef != null ? weakRef.getMyLibraryGroupItem() : null;
                if (isSameItem(group, itemId)) {
                    weakRef.refreshState();
                }
            }

            /**
             * Checks the match before posting, so only holders currently showing the changed row
             * id cause a main-thread post. The UI refresh itself always happens on the main
             * handler.
             */
            public void refreshIfMatch(final long itemId) {
                MyLibraryGroupHolder weakRef = thumbnailWeakRef.get();
                LibraryGroup group = weakRef != null ? weakRef.getMyLibraryGroupItem() : null;
                if (isSameItem(group, itemId)) {
                    MainThreadHandler.getMainHandler().post(new Runnable() {
                        public void run() {
                            refreshOnMain(itemId);
                        }
                    });
                }
            }

        }

        @Override
        public void onItemChanged(long itemId) {
            for (int i = 0; i < thumbnailRefs.size(); i++) {
                thumbnailRefs.valueAt(i).refreshIfMatch(itemId);
            }
        }

        public void addThumbnailRef(LibraryGroup libraryGroup, MyLibraryGroupHolder libraryGroupHolder) {
            // Keyed by the holder's hashCode, so registering the same holder again replaces its
            // old entry instead of adding a second one.
            thumbnailRefs.put(libraryGroupHolder.hashCode(), new ThumbnailRef(libraryGroupHolder));
        }
    }
}
