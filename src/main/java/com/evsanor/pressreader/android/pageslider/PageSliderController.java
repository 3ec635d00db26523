/*
 * Loads and caches page thumbnails for a document's page slider, and builds the slot and spread
 * lists that the adapter reads. setDocument resets all state, opens an optional PDF controller and
 * groups pages by section start. It then opens a page archive off the main thread, queues
 * thumbnail rendering and builds slots and spreads. Bitmaps live in a 20-entry LRU cache, and
 * every access synchronizes on that cache. Entries that are white placeholders or that still need
 * a better render are dropped when the archive or the downloads change, and onPagesChanged reports
 * those pages so they can be reloaded.
 */
package com.evsanor.pressreader.android.pageslider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.evsanor.pressreader.android.DimenIds;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.glide.PageBitmaps;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;
import com.evsanor.pressreader.android.view.ViewUtils;

import androidx.collection.LruCache;

import pdf.odyssey.PdfDocument;
import pdf.odyssey.PdfDocumentController;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

class PageSliderController {
    /**
     * One worker thread with an unbounded queue, static so it is shared by every controller.
     * Thumbnail preparation therefore runs one page at a time.
     */
    private static final Scheduler scheduler = Schedulers.from(new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(), new TaskExecutor.NamedThreadFactory("PageSliderController")));
    /**
     * Read when the controller is constructed, so the app container must already exist. It is the
     * pixel size prepareThumbnailFile renders at.
     */
    private final int thumbnailSize = AppContainer.peekInstance().getAppContext().getResources().getDimensionPixelOffset(DimenIds.pageSliderThumbnailSize);
    private ZipFile zipFile;
    private PdfDocumentController pdfSupport;
    private MyLibraryItem document;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean active;
    private boolean destroyed;
    /**
     * Pages of the document grouped by the index of the source page they belong to.
     */
    private HashMap<Integer, List<Page>> pageGroups = new HashMap<>();

    /**
     * With the default entry size of 1, this holds at most 20 pages. Both io threads and the main
     * thread touch it, hence the synchronized blocks.
     */
    private final LruCache<Page, CachedPage> bitmapCache = new LruCache<>(20);
    /**
     * Page numbers whose small thumbnail file already has content. They are skipped when queuing
     * renders.
     */
    private final HashSet<Integer> renderedPages = new HashSet<>();
    /**
     * Page numbers already reported as changed, or already downloaded when the document was set.
     * Each is reported at most once per document.
     */
    private final HashSet<Integer> requestedPages = new HashSet<>();
    /**
     * Holds only the thumbnail preparation chain. It is cleared on each reload, on each activation
     * change and on each document change.
     */
    private final CompositeDisposable loadDisposables = new CompositeDisposable();
    private List<PageSliderItem> pageSlots = new ArrayList<>();
    private List<PageSliderPageInfo> pageSpreads = new ArrayList<>();
    private Page currentPage;

    /**
     * Runs on the main thread. It closes the previous archive even when the new one is null, then
     * evicts placeholders so they are retried against the new archive.
     */
    private void replaceZipFile(ZipFile zipFile) {
        StreamUtils.closeQuietly(this.zipFile);
        this.zipFile = zipFile;
        flushDirtyPages();
    }

    /**
     * Tries the small pages archive first, then the full pages archive, and keeps the first file
     * that exists, is non-empty and opens. If none opens, onSuccess gets null, which RxJava 2
     * turns into an error, so loadZipFile's error branch still calls replaceZipFile(null).
     */
    private void openZipFile(SingleEmitter<ZipFile> emitter) {
        ZipFile zipFile = null;
        try {
            final List<File> files = new ArrayList<>();
            if (document.hasSmallPagesFlag())
                files.add(document.getSmallPagesDir());
            if (document.hasPagesFlag())
                files.add(document.getPagesDir());

            for (File f : files) {
                if (emitter.isDisposed()) return;
                if (f.exists() && f.length() > 0) {
                    try {
                        zipFile = new ZipFile(f);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                if (zipFile != null)
                    break;
            }

        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Nobody will receive the archive once disposed, so it is closed here instead of
            // leaking.
            if (emitter.isDisposed()) {
                StreamUtils.closeQuietly(zipFile);
            } else {
                emitter.onSuccess(zipFile);
            }
        }
    }

    private Disposable loadZipFile() {
        return zipFileSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::replaceZipFile, e -> replaceZipFile(null));
    }

    private Single<ZipFile> zipFileSingle() {
        return Single.create(this::openZipFile).subscribeOn(Schedulers.io());
    }

    /**
     * Placeholders are removed under the cache lock, but onPagesChanged runs after the lock is
     * released.
     */
    private void flushDirtyPages() {
        final List<Page> dirty = new ArrayList<>();

        synchronized (bitmapCache) {
            for (CachedPage c : bitmapCache.snapshot().values()) {
                if (c.placeholder) {
                    dirty.add(c.page);
                    bitmapCache.remove(c.page);
                }
            }
        }

        if (!dirty.isEmpty()) {
            onPagesChanged(dirty);
        }
    }

    /**
     * Only pages that actually had a cache entry are reported. Pages never cached are silently
     * skipped.
     */
    private void refreshPages(List<Page> pages) {
        if (pages.isEmpty()) return;

        final List<Page> dirty = new ArrayList<>();
        synchronized (bitmapCache) {
            for (Page page : pages) {
                CachedPage cp = bitmapCache.remove(page);
                if (cp != null) {
                    dirty.add(page);
                }
            }
        }

        if (!dirty.isEmpty()) {
            onPagesChanged(dirty);
        }
    }

    /**
     * Page number 1 always gets a slot of its own. Every other page pairs with its following page,
     * and the loop skips one list element when a partner exists. E.g. ordered pages 1 to 5, each
     * followed by the next, give slots [1], [2,3], [4,5].
     */
    private void buildPageSlots() {
        pageSlots = new ArrayList<>();

        List<Page> pages = document.getLayout().getOrderedPages(true);
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            Page rightPage = page.getNumber() != 1 ? page.getFollowingPage() : null;

            PageSliderItem item = new PageSliderItem();
            item.leftPage = page;
            item.rightPage = rightPage;
            pageSlots.add(item);
            if (rightPage != null)
                i++;
        }
    }

    /**
     * Walks the ordered pages in step with the section starts. Group i takes the run of pages at
     * the head of the list that match section start i. A group can be empty, and pages left after
     * the last match stay in no group. If destroyed, it returns an empty or partial map.
     */
    private HashMap<Integer, List<Page>> groupPagesByPdf() {
        HashMap<Integer, List<Page>> pages = new HashMap<>();
        if (isDestroyed())
            return pages;

        List<Page> sourceFiles = document.getLayout().getSectionStarts();
        List<Page> allPages = new ArrayList<>(document.getLayout().getOrderedPages(true));
        for (int i = 0; i < sourceFiles.size(); i++) {
            if (isDestroyed())
                break;

            Page source = sourceFiles.get(i);
            pages.put(i, new ArrayList<>());

            Page p;
            while (allPages.size() > 0 && !isDestroyed() && allPages.get(0).matches(source)) {
                p = allPages.remove(0);
                pages.get(i).add(p);
            }
        }

        return pages;
    }

    /**
     * One spread per section start, with its page range taken from pageGroups, so this must run
     * after the groups are built.
     */
    private void buildPageSpreads() {
        pageSpreads = new ArrayList<>();
        for (Page p : getDocument().getLayout().getSectionStarts())
            pageSpreads.add(new PageSliderPageInfo(p, getPageNumbers(p)));
    }

    /**
     * Makes sure a downloaded PDF page has a non-empty small thumbnail file. If the file is empty,
     * it renders from the PDF and retries once after about 3000 ms, and on success it deletes the
     * large thumbnail. It emits the page even when rendering failed, so a concatenated chain moves
     * on. The page number goes into renderedPages only when the small file has content.
     */
    private Single<Page> prepareThumbnailFile(final Page page, final PdfDocumentController pdfSupport) {
        return Single.create(new SingleOnSubscribe<Page>() {
            // Sleeps in 1 ms steps, so delta is roughly milliseconds. Returns false if disposed or
            // interrupted.
            private boolean waitFor(SingleEmitter<Page> emitter, long delta) {
                try {
                    while (delta-- > 0 && !emitter.isDisposed()) {
                        Thread.sleep(1);
                    }
                } catch (Throwable ignored) {
                    return false;
                }

                return !emitter.isDisposed();
            }

            @Override
            public void subscribe(SingleEmitter<Page> emitter) {
                File pageSmall = null;
                try {
                    pageSmall = page.getIssueLayout().getLibraryItem().getThumbnailFileFor(true, page.getNumber(), 0, thumbnailSize);
                    if (emitter.isDisposed()) return;
                    if (pageSmall.length() == 0) {
                        MyLibraryItem item = page.getIssueLayout().getLibraryItem();
                        if (pdfSupport.isPageDownloaded(page.getNumber())) {
                            PdfDocument pdf = pdfSupport.getDocument(page.getNumber());
                            if (pdf != null) {
                                PageBitmaps.PageOptions options = new PageBitmaps.PageOptions();
                                options.resizeCache = true;
                                options.document = pdf;
                                options.decodeOptions = new BitmapFactory.Options();
                                options.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

                                if (emitter.isDisposed())
                                    return;

                                PageBitmaps.loadPageBitmap(pageSmall, item, page.getNumber(), null, 0, thumbnailSize, options);
                                if (pageSmall.length() == 0) {
                                    if (!waitFor(emitter, 3000))
                                        return;

                                    PageBitmaps.loadPageBitmap(pageSmall, item, page.getNumber(), null, 0, thumbnailSize, options);
                                }
                                if (pageSmall.length() > 0) {
                                    File pageLarge = item.getThumbnailFileFor(false, page.getNumber(), 0, thumbnailSize);
                                    if (pageLarge != null && pageLarge.exists()) {
                                        pageLarge.delete();
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    if (emitter.isDisposed())
                        return;

                    if (pageSmall != null && pageSmall.length() > 0) {
                        synchronized (renderedPages) {
                            renderedPages.add(page.getNumber());
                        }
                    }

                    emitter.onSuccess(page);
                }
            }
        });
    }

    /**
     * Cancels any previous chain, then collects every downloaded page. Pages not yet requested are
     * reported through refreshPages so their cached thumbnails reload. Pages already rendered are
     * dropped, and the rest are prepared one after another.
     */
    private void loadPendingThumbnails() {
        loadDisposables.clear();

        try {
            if (isDestroyed() || document == null || document.getLayout() == null || getPdfSupport() == null)
                return;

            int pageCount = document.getPageCount();

            // Select downloaded pages
            List<Page> pages;
            synchronized (renderedPages) {
                pages = new ArrayList<>();
                for (int i = 1; i <= pageCount; i++) {
                    if (getPdfSupport().isPageDownloaded(i)) {
                        Page p = document.getLayout().getPage(i);
                        if (p != null)
                            pages.add(p);
                    }
                }

                // update displayed thumbnails
                if (!pages.isEmpty()) {
                    synchronized (requestedPages) {
                        final List<Page> requested = new ArrayList<>();
                        for (Page page : pages) {
                            // Marking the page here keeps it from being reported again until
                            // setDocument clears the set.
                            if (!requestedPages.contains(page.getNumber())) {
                                requestedPages.add(page.getNumber());
                                requested.add(page);
                            }
                        }
                        refreshPages(requested);
                    }
                }

                // Skip all rendered pages
                synchronized (renderedPages) {
                    for (int i = 0; i < pages.size(); ) {
                        if (renderedPages.contains(pages.get(i).getNumber())) {
                            pages.remove(i);
                        } else {
                            i++;
                        }
                    }
                }

                if (!pages.isEmpty()) {
                    // delay holds the emissions by one second, and concatMapSingle starts the next
                    // page only after the previous Single succeeds.
                    loadDisposables.add(Observable.fromIterable(pages)
                                    .delay(1, TimeUnit.SECONDS)
                                    .concatMapSingle(page -> prepareThumbnailFile(page, pdfSupport))
                                    .subscribeOn(scheduler)
                                    .subscribe());
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns the first group containing the page, or null. Grouping removes each page from the
     * working list, so a page sits in at most one group.
     */
    private static List<Page> findPageGroup(HashMap<Integer, List<Page>> pageGroups, Page page) {
        if (page != null && pageGroups != null) {
            for (List<Page> pages : pageGroups.values()) {
                if (pages.contains(page)) {
                    return pages;
                }
            }
        }
        return null;
    }

    private HashMap<Integer, List<Page>> getPageGroups() {
        return pageGroups;
    }

    private boolean isDestroyed() {
        return destroyed;
    }

    boolean isActive() {
        return active;
    }

    static
    class CachedPage {
        public Bitmap bitmap;
        public boolean needsRender;
        public boolean placeholder;
        public Page page;
    }

    public void clearLoadSubscriptions() {
        loadDisposables.clear();
    }

    protected void onPagesChanged(List<Page> pages) {
        throw null;
    }

    public void requestThumbnails() {
        loadPendingThumbnails();
    }

    public void clearCache() {
        synchronized (bitmapCache) {
            bitmapCache.evictAll();
        }
    }

    /**
     * null only clears the field, so the next getCurrentPage reloads it from the document.
     * Otherwise the document is told only when the page number differs from the previous current
     * page.
     */
    void setCurrentPage(Page page) {
        if (page == null) {
            currentPage = null;
        } else {
            Page currentPage = getCurrentPage();
            this.currentPage = page;

            if (currentPage == null || currentPage.getNumber() != this.currentPage.getNumber()) {
                getDocument().setCurrentPage(this.currentPage.getNumber());
            }
        }
    }

    /**
     * Deactivating cancels pending thumbnail work, and activating restarts it.
     */
    void setActive(boolean activated) {
        active = activated;
        loadDisposables.clear();

        if (active) {
            loadPendingThumbnails();
        }
    }

    /**
     * Order matters here. The old PDF controller is closed only after the new one is made. Pages
     * already downloaded are pre-marked as requested, so loadPendingThumbnails does not report
     * them as changed. pageGroups must exist before buildPageSpreads. The document must be
     * non-null, since hasPdfFlag is called on it.
     */
    public void setDocument(MyLibraryItem document) {
        disposables.clear();
        loadDisposables.clear();
        synchronized (renderedPages) {
            renderedPages.clear();
        }
        synchronized (requestedPages) {
            requestedPages.clear();
        }

        this.document = document;
        PdfDocumentController pdfSupport = this.pdfSupport;
        this.pdfSupport = null;
        if (PdfDocument.isPDFSupported() && document.hasPdfFlag()) {
            this.pdfSupport = new PdfDocumentController(document, false);
        }

        if (pdfSupport != null) {
            pdfSupport.close();
        }

        pageGroups = groupPagesByPdf();

        if (this.pdfSupport != null) {
            for (int i = 1; i <= this.document.getPageCount(); i++) {
                if (this.pdfSupport.isPageDownloaded(i)) {
                    synchronized (requestedPages) {
                        requestedPages.add(i);
                    }
                }
            }
        }

        disposables.add(loadZipFile());
        loadPendingThumbnails();
        buildPageSlots();
        buildPageSpreads();
    }

    /**
     * Once the destroyed flag is set, groupPagesByPdf returns empty maps and loadPendingThumbnails
     * does nothing.
     */
    public void destroy() {
        destroyed = true;

        loadDisposables.clear();
        disposables.clear();

        StreamUtils.closeQuietly(zipFile);
        zipFile = null;

        PdfDocumentController pdf = pdfSupport;
        if (pdf != null) {
            pdf.close();
        }
        pdfSupport = null;
    }

    /**
     * Reloads only when no archive is open. Clearing disposables also cancels any archive load
     * still in flight.
     */
    public void ensureZipLoaded() {
        if (document == null)
            return;

        if (zipFile == null) {
            disposables.clear();
            disposables.add(loadZipFile());
        }
    }

    /**
     * Never loads anything. A non-placeholder entry that needs a render is evicted once its page
     * is downloaded, so the result is then null and the caller must go through getThumbnail.
     */
    public CachedPage getCachedThumbnail(Page page) {
        synchronized (bitmapCache) {
            CachedPage c = bitmapCache.get(page);
            // Drop entries that can now be rendered from the downloaded page
            if (c != null && !c.placeholder && c.needsRender && getPdfSupport() != null && getPdfSupport().isPageDownloaded(page.getNumber())) {
                bitmapCache.remove(page);
            }
            return bitmapCache.get(page);
        }
    }

    /**
     * The fast path returns a usable cached bitmap and clears needsRender if its page is now
     * downloaded. Otherwise it loads on an io thread: first the small thumbnail file, then
     * PageBitmaps rendering from the large thumbnail path and the archive, and finally a white
     * placeholder. The result is emitted even when its bitmap is null, but it is cached only when
     * a bitmap exists.
     */
    public Single<CachedPage> getThumbnail(final Page page, final int dim) {
        synchronized (bitmapCache) {
            CachedPage c = bitmapCache.get(page);
            if (c != null && c.bitmap != null && !c.bitmap.isRecycled()) {
                if (c.needsRender && !c.placeholder && getPdfSupport() != null && getPdfSupport().isPageDownloaded(page.getNumber())) {
                    c.needsRender = false;
                }
                return Single.just(c);
            }
        }

        return Single
                .create(new SingleOnSubscribe<CachedPage>() {
                    @Override
                    public void subscribe(SingleEmitter<CachedPage> emitter) {
                        final CachedPage cached = new CachedPage();
                        cached.page = page;

                        File pageSmall;

                        Bitmap tmp = null;
                        Bitmap bmp = null;
                        ZipFile zf;
                        boolean smallRendered = false;

                        try {
                            final PageBitmaps.PageOptions options = new PageBitmaps.PageOptions();
                            options.cacheEnabled = true;

                            if ((zf = getZipFile()) != null) {
                                File f = new File(zf.getName());
                                if (getDocument().getSmallPagesDir().getName().equals(f.getName())) {
                                    // Pages from the small pages archive are decoded without subsampling
                                    options.decodeOptions.inSampleSize = 0;
                                }
                            }

                            if (emitter.isDisposed())
                                return;

                            pageSmall = getDocument().getThumbnailFileFor(true, page.getNumber(), 0, dim);
                            if (emitter.isDisposed())
                                return;

                            // An empty or missing small file switches pageSmall to the large
                            // thumbnail path that PageBitmaps renders to.
                            if (pageSmall.exists() && (pageSmall.length() > 0)) {
                                smallRendered = true;
                                final BitmapFactory.Options smallOptions = new BitmapFactory.Options();
                                smallOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                                try {
                                    tmp = BitmapFactory.decodeFile(pageSmall.getAbsolutePath(), smallOptions);
                                } catch (Throwable ignored) {
                                }
                            } else {
                                pageSmall = getDocument().getThumbnailFileFor(false, page.getNumber(), 0, dim);
                            }

                            if (emitter.isDisposed())
                                return;

                            // Fall back to rendering the page bitmap
                            bmp = tmp != null ? tmp : PageBitmaps.loadPageBitmap(pageSmall, getDocument(),
                                    page.getNumber(), zf, 0, dim, options);

                            if (emitter.isDisposed())
                                return;

                            if (bmp == null) {
                                // Keeps the page's aspect ratio at height dim. E.g. dim 200 with
                                // bounds 600 wide and 800 high gives a 150 by 200 bitmap.
                                bmp = Bitmap.createBitmap((int) ((dim * page.getBounds().width * 1.0f) / page.getBounds().height), dim, Bitmap.Config.RGB_565);
                                new Canvas(bmp).drawColor(Color.WHITE);
                                cached.placeholder = true;
                            }

                            if (emitter.isDisposed())
                                return;

                            final PdfDocumentController pdf = getPdfSupport();
                            cached.bitmap = bmp;
                            // E.g. a page loaded from the archive, with PDF support but not yet
                            // downloaded, gets needsRender true. Once downloaded, it becomes false
                            // here or on the next fast path.
                            cached.needsRender = (!smallRendered && (pdf != null));
                            cached.needsRender = cached.needsRender || cached.placeholder;

                            if (pdf != null && !cached.placeholder && pdf.isPageDownloaded(page.getNumber())) {
                                cached.needsRender = false;
                            }

                        } catch (Throwable t) {
                            t.printStackTrace();
                        } finally {
                            if (emitter.isDisposed())
                                return;

                            if (cached.bitmap != null) {
                                synchronized (bitmapCache) {
                                    bitmapCache.put(page, cached);
                                }
                            }

                            emitter.onSuccess(cached);
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }


    public MyLibraryItem getDocument() {
        return document;
    }

    /**
     * Returns the first and last page numbers of the page's group in ascending order, or one
     * number when they are equal. E.g. a group 5, 6, 7 gives {5, 7}, and a lone page 3 gives {3}.
     * Returns null when the page is in no group or the group is empty.
     */
    public int[] getPageNumbers(Page page) {
        HashMap<Integer, List<Page>> pageGroups = this.getPageGroups();
        List<Page> pages = PageSliderController.findPageGroup(pageGroups, page);

        if (pages == null || pages.isEmpty())
            return null;

        int index0 = pages.get(0).getNumber();
        int index1 = pages.size() > 1 ? pages.get(pages.size() - 1).getNumber() : index0;

        int left = Math.min(index0, index1);
        int right = Math.max(index0, index1);

        if (left == right)
            return new int[]{left};

        return new int[]{left, right};
    }

    public List<PageSliderItem> getPageSlots() {
        return pageSlots;
    }

    public PdfDocumentController getPdfSupport() {
        return pdfSupport;
    }

    /**
     * Returns the first spread in list order whose range contains the page.
     */
    public PageSliderPageInfo findPageSpread(Page page) {
        if (page == null)
            return null;

        for (PageSliderPageInfo p : getPageSpreads())
            if (p.isInRange(page))
                return p;

        return null;
    }

    /**
     * Lazily resolves the document's stored page number into a Page and keeps it until
     * setCurrentPage changes it.
     */
    Page getCurrentPage() {
        if (currentPage == null && getDocument() != null && getDocument().getLayout() != null) {
            currentPage = getDocument().getLayout().getPage(getDocument().getCurrentPage());
        }
        return currentPage;
    }

    public List<PageSliderPageInfo> getPageSpreads() {
        return pageSpreads;
    }

    public ZipFile getZipFile() {
        return zipFile;
    }
}
