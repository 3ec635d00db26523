/*
 * start runs activate on an I/O thread. There, a tree of SAX listeners turns the activation
 * response into item fields and per-part url lists, and then scheduleDownloads picks which part
 * downloaders to run. Each ItemDownloader owns at most one DownloadManager, held in an
 * AtomicReference, and reports bytes to computeProgress. On a verified success it sets its flag
 * bit and runs its afterDownload hook. Separate AtomicReference slots hold the thumbnail and
 * masthead requests and the single first-page render task, and stop cancels and empties them. The
 * downloaders list is changed only under its own monitor, and other code iterates copies of it.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.sax.Element;
import android.sax.RootElement;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evsanor.pressreader.android.DimenIds;
import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.ads.AdDownloader;
import com.evsanor.pressreader.android.core.TaskExecutor.CancellableTask;
import com.evsanor.pressreader.android.core.catalog.ImageInfo;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.downloading.DownloadManager;
import com.evsanor.pressreader.android.core.events.PageLoadRequest;
import com.evsanor.pressreader.android.core.article.IssueLayout;
import com.evsanor.pressreader.android.core.expunge.db.ExpungeDb;
import com.evsanor.pressreader.android.core.labels.LabelXmlParser;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.pages.PageListParser;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.CatalogApi3;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.util.FileHelper;
import com.evsanor.pressreader.android.view.ViewUtils;

import pdf.odyssey.DownloadChunk;
import pdf.odyssey.PdfDocument;
import pdf.odyssey.PdfDocumentController;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Coordinates every download for one library item. Activation fills each ItemDownloader's URL list
 * from the server response, then scheduleDownloads starts the downloaders whose flag bit is still
 * clear. When a part finishes, its bit is set in item.flagState, so the part is skipped on later
 * runs.
 */
public class MyLibraryItemDownloader {

    /**
     * Holds the in-flight thumbnail request. While it is non-null, downloadThumbnail starts
     * nothing, and on failure the result callback re-executes it until the slot is emptied.
     */
    protected final AtomicReference<DownloadManager> thumbnailRequest = new AtomicReference<>();
    /**
     * White masthead request. While it is present, loadMastheadInfo also skips a new catalog
     * lookup.
     */
    private final AtomicReference<DownloadManager> whiteMastheadRequest = new AtomicReference<>();
    /**
     * Color masthead request. It is set only by compareAndSet in fetchMastheads and cleared on
     * success or by stop.
     */
    private final AtomicReference<DownloadManager> colorMastheadRequest = new AtomicReference<>();
    /**
     * Pending first-page render task. Once set it stays set until stop, so generateFirstPage
     * queues at most one task between stops.
     */
    private final AtomicReference<CancellableTask> firstPageTask = new AtomicReference<>();
    /**
     * Parts chosen by scheduleDownloads. The list is changed only under its own monitor, and other
     * readers iterate a snapshotDownloaders copy.
     */
    protected final List<ItemDownloader> downloaders = new ArrayList<>(5);
    protected MyLibraryItem item;
    private Disposable subscription;
    /**
     * Constructor arguments are the flag bit, verify-as-zip, DownloadManager priority and an
     * estimated size used as a progress weight. The url lists start empty and are filled during
     * activation.
     */
    private ItemDownloader pageDownloader = new PageDownloader(this, 16, true, 5, 34);
    private ItemDownloader documentDownloader = new DocumentDownloader(this, 2048, true, 5, 2);
    private ItemDownloader thumbnailDownloader = new ThumbnailDownloader(this, 32, true, 1, 60);
    private ItemDownloader expungeDownloader = new ExpungeDownloader(this, 512, true, 5, 3);
    private ItemDownloader firstPageDownloader = new FirstPageDownloader(this, 128, false, 1, 60);
    private ItemDownloader searchDownloader = new SearchDownloader(this, 8, true, 10, 1);
    private final TaskExecutor taskExecutor;

    public MyLibraryItemDownloader(MyLibraryItem item, TaskExecutor executor) {
        this.item = item;
        this.taskExecutor = executor;
    }

    /**
     * When update is true and the server reports a different layout version, the layout-dependent
     * parts are reset. Non-numeric text throws NumberFormatException from Integer.parseInt.
     */
    private void setLayoutVersion(boolean activated, String versionString) {
        int previousLayoutVersion = item.layoutVersion;
        item.layoutVersion = Integer.parseInt(versionString);
        if (activated && previousLayoutVersion != item.layoutVersion) {
            resetDownloads();
        }
    }

    /**
     * Only the exact lowercase text true enables right-to-left; anything else, including TRUE,
     * stores false.
     */
    private void setRightToLeft(String rightToLeftString) {
        boolean rightToLeft = "true".equals(rightToLeftString);
        item.rightToLeft = rightToLeft;
    }

    /**
     * Each adder appends one Url text, in document order, to its downloader's list. A non-empty
     * firstPageDownloader list is what later activate calls treat as already activated.
     */
    private void addFirstPageUrl(String url) {
        firstPageDownloader.urls.add(url);
    }

    private void addExpungeUrl(String url) {
        expungeDownloader.urls.add(url);
    }

    private void addSearchUrl(String url) {
        searchDownloader.urls.add(url);
    }

    private void addPageUrl(String url) {
        pageDownloader.urls.add(url);
    }

    private void addDocumentUrl(String url) {
        documentDownloader.urls.add(url);
    }

    private void addThumbnailUrl(String url) {
        thumbnailDownloader.urls.add(url);
    }

    /**
     * Either failure status calls item.notifyDownload; all other status codes are ignored here.
     */
    private void onStatusCode(String statusCode) {
        if ("ActivationFailed".equals(statusCode) || "ServerError".equals(statusCode)) {
            item.notifyDownload();
        }
    }

    private void setCertificate(String cert) {
        item.certificate = cert;
    }

    /**
     * Wraps activate(false) in a Single so that activateAsync can run it off the caller's thread.
     */
    private void emitActivation(SingleEmitter<Boolean> activation) {
        activation.onSuccess(activate(false));
    }

    /**
     * Handles the result of activateAsync: after a successful activation, every current part
     * resumes with its newly filled url list, unless the item is processing.
     */
    private void onActivated(Boolean activated) {
        if (activated && !item.isProcessing()) {
            for (ItemDownloader downloader : snapshotDownloaders()) {
                downloader.resume();
            }
        }
    }

    private Boolean activateNow() {
        return activate(false);
    }

    /**
     * Runs on the I/O thread right after activation, and a false result from activate starts
     * nothing.
     */
    private void scheduleDownloads(Boolean shouldStartDownloads) {
        if (!shouldStartDownloads) {
            return;
        }

        // Bit 4 is set once the thumbnail is stored. Until then, thumbnail and masthead fetches
        // run even while the item is processing or when mobile data is refused below.
        if ((getFlags() & 4) == 0) {
            downloadThumbnail();
            loadMastheadInfo();
        }

        if (item.isProcessing()) {
            return;
        }

        // Stops here when the item may not use mobile data and NetworkMonitor reports that it is
        // in use. No parts are queued, and requests that already exist are not cancelled.
        if (!item.isMobileAllowed() && NetworkMonitor.shouldUseMobileData()) {
            return;
        }

		// The lock covers both choosing the parts and starting them, so cancelDownloader and
		// snapshot copies cannot interleave with these list changes.
		synchronized (downloaders) {
			// Search runs only for smart items whose bit 8 is clear. With no layout URLs, an empty
			// log is created and bit 8 is set, so the part counts as finished.
			if (((getFlags() & 8) == 0)
					&& item.enableSmart) {
				if (searchDownloader.urls.isEmpty()) {
					cancelDownloader(searchDownloader);
					item.createEmptyLog();
					item.addFlags(8);
					item.updateFlags();
				} else if (!downloaders.contains(searchDownloader)) {
					downloaders.add(searchDownloader);
				}
			} else {
				// For a non-smart item, or when the layout is already stored, the search part is
				// dropped, bit 0x400 is set and a progress update without that part is pushed.
				cancelDownloader(searchDownloader);
				item.addFlags(0x400);
				item.updateFlags();
				item.updateProgress(computeProgress(), true);
			}

            // The index part follows the same pattern with bit 0x200, except that no bit is set in
            // the non-smart branch.
            if (((getFlags() & 0x200) == 0)
                    && item.enableSmart) {
                if (!expungeDownloader.urls.isEmpty()) {
                    if (!downloaders.contains(expungeDownloader)) {
                        downloaders.add(expungeDownloader);
                    }
                } else {
                    cancelDownloader(expungeDownloader);
                    item.addFlags(0x200);
                    item.updateFlags();
                }
            } else {
                cancelDownloader(expungeDownloader);
            }

            // Document and page parts need only a clear flag bit (0x800 or 0x10) and URLs; smart
            // mode is not checked for them.
            if (((getFlags() & 0x800) == 0)
                    && !documentDownloader.urls.isEmpty()) {
                if (!downloaders.contains(documentDownloader)) {
                    downloaders.add(documentDownloader);
                }
            } else {
                cancelDownloader(documentDownloader);
            }

			if (((getFlags() & 0x10) == 0)
					&& !pageDownloader.urls.isEmpty()) {
				if (!downloaders.contains(pageDownloader)) {
					downloaders.add(pageDownloader);
				}
			} else {
				cancelDownloader(pageDownloader);
			}

            // PDF support decides which image part runs: the first-page PDF (bit 0x80) or the zoom
            // images (bit 0x20). The part not chosen is neither added nor cancelled here.
            if(PdfDocument.isPDFSupported()){
                if (((getFlags() & 0x80) == 0)
                && !firstPageDownloader.urls.isEmpty()) {
                    if (!downloaders.contains(firstPageDownloader)) {
                        downloaders.add(firstPageDownloader);
                    }
                } else {
                    cancelDownloader(firstPageDownloader);
                }
            }
            // without PDF support the zoom images are downloaded instead of the first PDF page
            else if (((getFlags() & 0x20) == 0)
                    && !thumbnailDownloader.urls.isEmpty()) {
                if (!downloaders.contains(thumbnailDownloader)) {
                    downloaders.add(thumbnailDownloader);
                }
            } else {
                cancelDownloader(thumbnailDownloader);
            }

            // start does nothing for parts that already hold a request, so repeated scheduling
            // does not duplicate downloads.
            for (ItemDownloader downloader : downloaders) {
                downloader.start();
            }
        }
    }

    public int getFlags() {
        return item.getFlags();
    }

    /*
     * Renders the first PDF page into a cached PNG file at the given scale.
     */
    private void renderThumbnail(float scale, PdfDocumentController pdfDocController) {
        PdfDocument firstPage = null;
        if (pdfDocController != null) {
            firstPage = pdfDocController.getDocument(1);
        }
        if (firstPage == null) {
            return;
        }
        // The file name encodes the scale as a rounded percent: scale 0.5 gives page-50 and 1.765
        // gives page-176. An existing non-empty file means that size is already cached.
        File thumbnailFile = new File(item.getSubDir("/pdfcache/1"), String.format(Locale.US, "page-%.0f", 100f * scale));
        if (thumbnailFile.exists() && thumbnailFile.length() > 0) {
            return;
        }
        // The bitmap size is the page size times scale, truncated to int.
        int targetWidth = (int) ((float) firstPage.getWidth(1) * scale);
        float targetHeight = firstPage.getHeight(1) * scale;
        try {
            Bitmap thumbnail = Bitmap.createBitmap(targetWidth, (int) targetHeight, Bitmap.Config.ARGB_8888);
            Canvas p = new Canvas(thumbnail);
            p.drawColor(0xffffffff);
            int textColor = 0xffffffff;
            // A positive background color (nonzero, with alpha below 0x80) has one taken off its
            // alpha byte, so 0x10FF0000 becomes 0x0FFF0000, and is passed to the render call;
            // otherwise opaque white is passed.
            if (item.getBackgroundColor() > 0) {
                textColor = item.getBackgroundColor() - 0x01000000;
            }
            boolean rendered = firstPage.renderPageToBitmapWithBackground(thumbnail, 1, scale, scale, textColor);
            if (rendered) {
                try {
                    thumbnailFile.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(thumbnailFile);
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    thumbnail.recycle();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * Success frees the slot. Failure re-executes the same request while it is still stored and
     * not cancelled, so stop, which empties the slot, ends the retries.
     */
    private void onWhiteMastheadDone(boolean succeded, File whiteMastheadFile) {
        if (succeded) {
            whiteMastheadRequest.set(null);
        } else {
            CancellableTask req = whiteMastheadRequest.get();
            if (req != null && !req.isCancelled()) {
                taskExecutor.execute(req);
            }
        }
    }

    /**
     * The copy is taken under the list's monitor, so callers can iterate without holding it while
     * scheduleDownloads adds or removes parts.
     */
    private List<ItemDownloader> snapshotDownloaders() {
        synchronized (downloaders) {
            return new ArrayList<>(downloaders);
        }
    }

    /**
     * Empties every url list, including firstPageDownloader's, so the next activate does not
     * return early as if it had already activated.
     */
    private void clearUrls() {
        for (ItemDownloader downloader : new ItemDownloader[] {firstPageDownloader, expungeDownloader,
                searchDownloader, pageDownloader, documentDownloader, thumbnailDownloader}) {
            downloader.urls.clear();
        }
    }

	/**
	 * Synchronized so that two activations never parse into the same url lists at once. The update
	 * argument is forwarded to setLayoutVersion and also gates the changed-issue cleanup.
	 */
	private synchronized boolean activate(final boolean update) {
		// Early exit when there is no network, when there are no hosts, or when first-page URLs
		// are already present from an earlier activation. In these cases the result is true
		// exactly when those URLs exist.
		if (!NetworkMonitor.isNetworkConnected() || item.activationHosts.isEmpty() || !firstPageDownloader.urls.isEmpty()) {
            return !firstPageDownloader.urls.isEmpty();
        }

        final MutableRef<Date> expirationDate = new MutableRef<>();
        // The host is picked at random; nextInt(size) yields an index from 0 to size-1.
        int i = new Random().nextInt(item.activationHosts.size());
        String activationHost = item.activationHosts.get(i);

		// The listeners below only collect values. Nothing is parsed until getContent feeds the
		// response through root's content handler.
		RootElement root = new RootElement("http://tempuri.org/", "ActivationResponse");

		root.getChild("http://tempuri.org/", "Certificate").setEndTextElementListener(this::setCertificate);
		root.getChild("http://tempuri.org/", "Issue").setEndTextElementListener(this::setIssueId);
		root.getChild("http://tempuri.org/", "EncryptionType").setEndTextElementListener(this::setEncryptionType);
        // ExpirationTime wins over ExpirationDate in either order. It sets expirationDate, which
        // makes a later ExpirationDate skip, and it overwrites purchaseDate if the date came
        // first.
        root
                .getChild("http://tempuri.org/", "ExpirationDate")
                .setEndTextElementListener(value -> setExpirationDate(expirationDate, value));
        root
                .getChild("http://tempuri.org/", "ExpirationTime")
                .setEndTextElementListener(value -> setExpirationTime(expirationDate, value));

		// Both screenshot values are collected during parsing and resolved afterwards, and
		// MaxNumberOfScreenshot takes precedence.
		final MutableRef<Integer> screenshotProtection = new MutableRef<>();
		final MutableRef<Integer> screenshotCount = new MutableRef<>();
		root.getChild("http://tempuri.org/", "DocumentOptions")
			.getChild("http://tempuri.org/", "ScreenshotProtectionLevel")
			.setEndTextElementListener(value -> screenshotProtection.value = Integer.parseInt(value));

		root.getChild("http://tempuri.org/", "DocumentOptions")
			.getChild("http://tempuri.org/", "EnableTTS")
			.setEndTextElementListener(this::setEnableTts);

		root.getChild("http://tempuri.org/", "DocumentOptions")
			.getChild("http://tempuri.org/", "MaxNumberOfScreenshot")
			.setEndTextElementListener(value -> screenshotCount.value = Integer.parseInt(value));

        root.getChild("http://tempuri.org/", "LayoutVersion").setEndTextElementListener(versionString -> setLayoutVersion(update, versionString));

        final MutableRef<String> expungeId = new MutableRef<>();
        // ExpungeID always wins: ExpungeVersion is taken only while no ID is held, and a later
        // ExpungeID overwrites it.
        root.getChild("http://tempuri.org/", "ExpungeVersion").setEndTextElementListener(value -> {
            if (android.text.TextUtils.isEmpty(expungeId.value)) {
            	expungeId.value = value;
			}
		});
        root.getChild("http://tempuri.org/", "ExpungeID").setEndTextElementListener(value -> {
            expungeId.value = value;
        });

        root.getChild("http://tempuri.org/", "DocumentInfo").getChild("http://tempuri.org/", "IsRightToLeft").setEndTextElementListener(this::setRightToLeft);

		// Each Url list maps to one part downloader. DownloadUrls fills the first-page list, which
		// also marks activation as done.
		root.getChild("http://tempuri.org/", "DownloadUrls").getChild("http://tempuri.org/", "Url").setEndTextElementListener(this::addFirstPageUrl);
        root.getChild("http://tempuri.org/", "WordIndexUrls").getChild("http://tempuri.org/", "Url").setEndTextElementListener(this::addExpungeUrl);
        root.getChild("http://tempuri.org/", "SmartLayoutUrls").getChild("http://tempuri.org/", "Url").setEndTextElementListener(this::addSearchUrl);
        root.getChild("http://tempuri.org/", "ThumbnailUrlsByWidth").getChild("http://tempuri.org/", "Url").setEndTextElementListener(this::addPageUrl);
        root.getChild("http://tempuri.org/", "ThumbnailUrlsByHeight").getChild("http://tempuri.org/", "Url").setEndTextElementListener(this::addDocumentUrl);
        root.getChild("http://tempuri.org/", "ZoomUrls").getChild("http://tempuri.org/", "Url").setEndTextElementListener(this::addThumbnailUrl);
        root.getChild("http://tempuri.org/", "StatusCode").setEndTextElementListener(this::onStatusCode);

        final List<DownloadChunk> entries = new ArrayList<>();
        final MutableRef<DownloadChunk> entry = new MutableRef<>();
        // Each PageRange opens a new chunk from its From and To attributes, and the Url texts that
        // follow are appended to the chunk currently held in entry.
        Element range = root.getChild("http://tempuri.org/", "PartialDownloadUrls").getChild("http://tempuri.org/", "PageRange");
        range.setStartElementListener(value -> {
            entry.value = new DownloadChunk();
            entry.value.startPage = Integer.parseInt(value.getValue("From"));
            entry.value.endPage = Integer.parseInt(value.getValue("To"));
            entries.add(entry.value);
        });
        range.getChild("http://tempuri.org/", "Url").setEndTextElementListener(value -> entry.value.urls.add(value));

    	// The page list is parsed only while bit 0x40 is clear. After a parse that yields at least
    	// one page the bit is set below, so later activations skip this step.
    	final PageListParser pageList;
	    if ((item.getFlags() & 0x40) == 0) {
	        Element pages = root
		        .getChild("http://tempuri.org/", "DocumentInfo")
		        .getChild("http://tempuri.org/", "Pages");
			pageList = IssueLayout.createParser(item, "http://tempuri.org/", pages);
		} else {
	    	pageList = null;
	    }

        // Stored expunges are deleted before the response is fetched, and a LabelXmlParser is
        // built on the Expunges element of this same tree.
        ExpungeDb.deleteExpunges(item);
        new LabelXmlParser(item, "http://tempuri.org/", root.getChild("http://tempuri.org/", "DocumentInfo").getChild("http://tempuri.org/", "Expunges"));

        try {
            HttpRequestHelper.getContent(activationHost, root.getContentHandler());
        } catch (AssertionError | Exception e) {
            e.printStackTrace();
            clearUrls();
            return false;
        }
        // The partial-download chunks replace the item's entries only after a successful parse.
        item.setEntries(entries);

        // A screenshot count of 0 maps to protection 1 and any other count maps to 0. Without a
        // count, the protection level is stored as received.
        if (screenshotCount.value != null) {
            item.setScreenshotProtection(screenshotCount.value == 0 ? 1 : 0);
        } else if (screenshotProtection.value != null) {
            item.setScreenshotProtection(screenshotProtection.value);
        }

        // A changed issue requires update to be true and an expunge ID that differs from the
        // stored one; a null ID never counts as a change.
        boolean isChangedIssue = update
                && expungeId.value != null
                && !expungeId.value.equals(item.expungeVersion);

        // On a change, the page list, thumbnail and cache are discarded and bits 0x10, 4 and 1 are
        // cleared, along with the layout reset when hasLayoutFlag is true, so the next schedule
        // fetches them again.
        if (isChangedIssue) {
            item.flagState.set(item.getFlags() & ~0x10 & ~1);
            File pageListFile = item.getPagesDir();
            if (pageListFile != null && pageListFile.exists()) {
				pageListFile.delete();
            }
            if (item.hasLayoutFlag()) {
            	resetDownloads();
			}
            item.flagState.set(item.getFlags() & ~4 & ~1);
            File thumbnailFile = item.getThumbnailFile();
            if (thumbnailFile != null && thumbnailFile.exists()) {
                thumbnailFile.delete();
            }
			FileHelper.StreamUtils.deleteRecursively(item.getCacheDir());
		}

		// Stored even when null, so a response without any expunge ID clears the previous value.
		item.expungeVersion = expungeId.value;

        item.touchLastRead();

		if (pageList != null) {
			if (pageList.getPageCount() > 0) {
				item.flagState.set(item.getFlags() | 0x40);
				item.updateFlags();
			}
		}

		// Posts a PageLoadRequest with -1. Bus errors go to the config handler, so activation
		// still returns true.
		try {
			RxBus.getInstance().post(new PageLoadRequest(item, -1, null));
		} catch (Throwable throwable) {
			AppContainer.peekInstance().getConfig().handle(throwable);
		}
		MyLibraryItemDbAdapter.update(item);
        return true;
    }

    /**
     * Applies the same retry rule as the white masthead, to the color slot.
     */
    private void onColorMastheadDone(boolean succeded, File colorMastheadFile) {
        if (succeded) {
            colorMastheadRequest.set(null);
        } else {
            CancellableTask req = colorMastheadRequest.get();
            if (req != null && !req.isCancelled()) {
                taskExecutor.execute(req);
            }
        }
    }

    /**
     * Activation runs on an I/O thread and its result is handled on the computation scheduler.
     */
    private void activateAsync() {
        Single.create(this::emitActivation)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe(this::onActivated);
    }

    /**
     * Real byte counts are used only when every part knows them; otherwise each part contributes
     * its estimatedSize as a weight. Example: if a document part (2) has no totals yet, a finished
     * page part gives 34 and a zoom part at 500 of 1000 bytes gives 60*500/1000=30, so 64 of 96
     * truncates to 66 percent.
     */
    private int computeProgress() {
        List<ItemDownloader> snapshot = snapshotDownloaders();
        boolean useFsize = true;
        for (ItemDownloader downloader : snapshot) {
            useFsize &= downloader.hasProgress();
        }

        long progress = 0;
        long total = 0;
        for (ItemDownloader downloader : snapshot) {
            progress += downloader.getProgress(useFsize);
            total += downloader.getTotal(useFsize);
        }

        // An empty list or all-zero totals give 0, and progress is clamped so the result never
        // exceeds 100.
        if (total == 0) {
            return 0;
        }
		progress = progress > total ? total : progress;
        return (int) (progress * 100L * 1f / total);
    }

    /**
     * Runs on the computation scheduler after the catalog lookup, where blockingGet waits for each
     * PNG URL built at 24 dp. compareAndSet keeps an already running request for each color
     * instead of replacing it.
     */
    private void fetchMastheads(final ImageInfo i) {
        // fetch white masthead
        List<String> mastheadUrlList = new ArrayList<>();
        mastheadUrlList.add(ImageInfo.ImageUrls.buildPngUrl(i.whiteImageId, DisplayUtils.dpToPx(24)).blockingGet());
        DownloadManager req = new DownloadManager(10, mastheadUrlList, item.getWhiteMastheadFile(), item)
                .withCallback((ok, f) -> onWhiteMastheadDone(ok, f));
        if (whiteMastheadRequest.compareAndSet(null, req)) {
            taskExecutor.execute(req);
        }

        // fetch color masthead
        mastheadUrlList = new ArrayList<>();
        mastheadUrlList.add(ImageInfo.ImageUrls.buildPngUrl(i.colorImageId, DisplayUtils.dpToPx(24)).blockingGet());
        req = new DownloadManager(10, mastheadUrlList, item.getColorMastheadFile(), item)
                .withCallback((ok, f) -> onColorMastheadDone(ok, f));
        if (colorMastheadRequest.compareAndSet(null, req)) {
            taskExecutor.execute(req);
        }
    }

	/**
	 * The download cache is cleared and item.notifyReadingChanged is called only when every
	 * current part has finished and at least one failed. An empty list counts as all done and
	 * successful.
	 */
	private void finishDownloads() {
		boolean done = true;
		boolean ok = true;
        for (ItemDownloader downloader : snapshotDownloaders()) {
			done &= downloader.done;
			ok &= downloader.succeeded;
		}
		if (done && !ok) {
			DownloadManager.clearCache();
			item.notifyReadingChanged();
		}
	}

    /**
     * Frees the white slot that loadMastheadInfo checks, so a later schedule can repeat the
     * lookup.
     */
    private void onMastheadError(Throwable __) {
        whiteMastheadRequest.set(null);
    }

    private void setIssueId(String id) {
        item.issueId = id;
    }

    /**
     * Clears bits 8, 1 and 0x200, deletes the layout and index files (the targets of the search
     * and expunge parts) and removes the issue from the search provider, so both parts are fetched
     * and indexed again.
     */
    private void resetDownloads() {
        item.flagState.set(item.getFlags() & ~8 & ~1 & ~0x200);
        File layoutFile = item.getLayoutFile();
        if (layoutFile != null && layoutFile.exists()) {
            layoutFile.delete();
        }
        File indexFile = item.getIndexFile();
        if (indexFile != null && indexFile.exists()) {
            indexFile.delete();
        }
        AppContainer.peekInstance().getSearchProvider().removeIssue(item);
    }

    private void setEncryptionType(String value) {
        item.encryptionMode = Integer.parseInt(value);
    }

	/**
	 * Called after the PDF part succeeds. It skips when the item is open or a task is already
	 * stored, and compareAndSet stops two callers from both queuing a task.
	 */
	final void generateFirstPage() {
		if (item.isOpened()) {
    		return;
    	}
        if (firstPageTask.get() != null) {
    		return;
    	}

		CancellableTask task = new CancellableTask("Generate first page") {
			@Override
			public void run() {
				PdfDocumentController pdfDocController = null;
				try {
	    			// Checked again inside the task, because the item may have been opened after
	    			// the task was queued.
	    			if (item.isOpened()) {
	    	    		return;
	    	    	}
					// Once created, the controller is closed in finally on every exit path.
					pdfDocController = new PdfDocumentController(item, false);
					PdfDocument document = pdfDocController.getDocument(1);
					if (document == null || document.getPageCount() < 1){
						return;
					}

					Context context = AppContainer.peekInstance().getAppContext();
					Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					DisplayMetrics metrics = new DisplayMetrics();
					display.getMetrics(metrics);
					int pdfWidth = (int) document.getWidth(1);
					int pdfHeight = (int) document.getHeight(1);

					if (pdfHeight <= 0 || pdfHeight <= 0){
						return;
					}

					int statusBarHeight = DisplayUtils.getStatusBarHeight(context);
					// Screen height adds the status bar to the metrics height, and the first
					// render fits the page width to the shorter screen side. For a 1080 by 2403
					// pixel screen and a page 612 wide, the scale is 1080/612, about 1.765, cached
					// as page-176.
					int screenHeight = statusBarHeight + metrics.heightPixels;
					int screenWidth  = metrics.widthPixels;
					if (pdfWidth <= 0) {
						return;
					}

					renderThumbnail(1f * Math.min(screenHeight, screenWidth) / pdfWidth, pdfDocController);
					if (item.isOpened()) {
						return;
					}
					// Size class 3 or above also gets an image at the reading scale. In
					// single-page mode the width is fitted to the longer side; otherwise the scale
					// is the smaller of the height fit after the header offset and two pages side
					// by side across the longer side.
					int documentSizeClass = DisplayUtils.screenSize;
					if (documentSizeClass >= 3){
						float thumbnailRatio;
						if (AppContainer.peekInstance().getUserProvider().isSinglePageMode(item.getCid())) {
							thumbnailRatio = 1f * Math.max(screenHeight, screenWidth) / pdfWidth;
						} else {
							int headerOffset = 0;
							if (!DisplayUtils.isTablet()) {
								// Phones subtract the status bar, header and navigation bar.
								// Tablets subtract only the navigation and status bars below API
								// 19, and nothing otherwise.
								headerOffset = statusBarHeight + ViewUtils.getHeaderOffset() + ViewUtils.getHeaderHeight() + DisplayUtils.getNavigationBarHeight(context);
							} else if (Build.VERSION.SDK_INT < 19) {
								headerOffset = DisplayUtils.getNavigationBarHeight(context) + statusBarHeight;
							}
							thumbnailRatio = Math.min(
									(1f * (Math.min(screenHeight, screenWidth) - headerOffset) / pdfHeight),
									(1f * Math.max(screenHeight, screenWidth) / (2 * pdfWidth))
							);
						}
						renderThumbnail(thumbnailRatio, pdfDocController);
					}

				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					if (pdfDocController != null) {
						pdfDocController.close();
					}
				}
			}
		};
		if (firstPageTask.compareAndSet(null, task)) {
		    TaskExecutor.getShared().execute(task);
        }
	}

    /**
     * Parses a yyyy-MM-dd date in the device's default time zone into purchaseDate, unless
     * ExpirationTime already supplied a value. Unparsable text is only printed.
     */
    private void setExpirationDate(MutableRef<Date> expirationDate, String expirationDateString) {
		if (expirationDate.value != null) {
			// time received, use it instead
			return;
		}
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			item.purchaseDate = df.parse (expirationDateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets and persists bit 0x400 before indexing, then indexes on the shared executor. Indexing
	 * errors are printed and do not clear the bit.
	 */
	final void startSearch() {
		item.addFlags(0x400);
		item.updateFlags();

		TaskExecutor.getShared().execute(new CancellableTask("MylibraryItemDownloader searchRunnable") {
			@Override
			public void run() {
				try {
					AppContainer.peekInstance().getSearchProvider().indexIssue(item);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

    /**
     * Parses a UTC timestamp with milliseconds and a literal Z. On success it also records the
     * value, so a later ExpirationDate is ignored.
     */
    private void setExpirationTime(MutableRef<Date> expirationDate, String value) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            item.purchaseDate = df.parse(value);
            expirationDate.value = item.purchaseDate;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Null-safe, because stop passes slot values that may already be empty.
	 */
	private void cancelRequest(DownloadManager req) {
		if (req != null) {
			taskExecutor.cancelTask(req);
		}
	}

    /**
     * soundDisabled is 1 when TTS is disabled, 0 when it is enabled. Anything other than "true"
     * (case-insensitive) counts as disabled.
     */
    private void setEnableTts(String enableTTS) {
        boolean isTTSEnabled = Boolean.parseBoolean(enableTTS);
        int soundDisabled;
        if (!isTTSEnabled)
            soundDisabled = 1;
        else
            soundDisabled = 0;
        item.setSoundDisabled(soundDisabled);
    }

    /**
     * Start downloading content for this item.
     */
	public void start() {
        Logger.debug("MyLibraryItemDownloader", "start " + item);

        // Activation and scheduleDownloads both run on the I/O thread, since no observeOn is set,
        // and errors from either go to the config handler. The Disposable is kept so that stop can
        // dispose it.
        subscription = Single.fromCallable(this::activateNow)
                .subscribeOn(Schedulers.io())
                .subscribe(this::scheduleDownloads,
					throwable -> {
						AppContainer.peekInstance().getConfig().handle(throwable);
						throwable.printStackTrace();
					});
	}

    /**
     * Returns while a white masthead request exists. Otherwise it asks the catalog for the item's
     * mastheads and fetches them on the computation scheduler.
     */
    protected void loadMastheadInfo() {
        if (whiteMastheadRequest.get() != null) {
            return;
        }
        CatalogApi3
                .getMastheads(AppContainer.peekInstance().getAccount().getCurrentService(), item.getCid())
                .observeOn(Schedulers.computation())
                .subscribe(this::fetchMastheads, this::onMastheadError);
    }

    /**
     * Skips while a thumbnail request is stored or when the item has no thumbnail URL for the
     * THUMBNAIL_WIDTH pixel size.
     */
    protected void downloadThumbnail() {
        if (thumbnailRequest.get() != null) {
            return;
        }

        Resources resources = AppContainer.peekInstance().getAppContext().getResources();
        final int size = resources.getDimensionPixelSize(DimenIds.THUMBNAIL_WIDTH);
        String thumbnailUrl = item.getThumbnailUrl(size);
        if (TextUtils.isEmpty(thumbnailUrl)) {
        	return;
		}

        List<String> thumbnailUrlList = new ArrayList<>();
        thumbnailUrlList.add(thumbnailUrl);
        DownloadManager req = new DownloadManager(10, thumbnailUrlList, item.getThumbnailFile(), item)
                .withCallback(new DownloadManager.Callback() {
                    @Override
                    public void onResult(boolean ok, File f) {
                        // On success, supplements are downloaded when present, bit 4 is set so
                        // that scheduleDownloads stops requesting the thumbnail, progress is
                        // updated and the slot is freed. On failure, the stored request is
                        // re-executed until stop empties the slot.
                        if (ok) {
                            // re-register the item when it has supplements
                            if (item.getSupplementSet() != null) {
                                try {
                                    AdDownloader.getInstance().download(item);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            item.addFlags(4);
                            item.updateFlags();
                            item.updateProgress(computeProgress(), true);
                            thumbnailRequest.set(null);
                        } else {
                            CancellableTask req = thumbnailRequest.get();
                            if (req != null && !req.isCancelled()) {
                                taskExecutor.execute(req);
                            }
                        }
                    }
                });

        // The request is built before this check, so a racing call simply discards its own copy.
        if (thumbnailRequest.compareAndSet(null, req)) {
            taskExecutor.execute(req);
        }
    }

    /**
     * Slots are emptied with getAndSet, so pending result callbacks find null and do not
     * re-execute. Downloaders are cancelled but stay in the list, and clearing firstPageTask lets
     * generateFirstPage queue again.
     */
    public void stop() {
		if (subscription != null) {
			subscription.dispose();
		}
		cancelRequest(thumbnailRequest.getAndSet(null));
		cancelRequest(whiteMastheadRequest.getAndSet(null));
		cancelRequest(colorMastheadRequest.getAndSet(null));
        for (ItemDownloader downloader : snapshotDownloaders()) {
            downloader.cancel();
        }
        CancellableTask task = firstPageTask.getAndSet(null);
        if (task != null) {
            task.cancel();
        }
	}

    /**
     * Cancels the request and then removes the part under the list's monitor; a null downloader is
     * ignored.
     */
    protected void cancelDownloader(ItemDownloader downloader) {
        if (downloader != null) {
            downloader.cancel();
            synchronized (downloaders) {
                downloaders.remove(downloader);
            }
        }
    }

    /**
     * Swaps the item only when forced, or when the current item has no activation hosts and so
     * cannot activate.
     */
    public void setItem(MyLibraryItem item, boolean force) {
        if (this.item.activationHosts.isEmpty() || force) {
            this.item = item;
        }
    }

    /**
     * One part of the item's content: a url list from activation, one DownloadManager at a time,
     * byte progress, and a flag bit set on the item once the part is stored and verified.
     */
    public abstract class ItemDownloader {
        public final List<String> urls = new ArrayList<>(6);
        /**
         * Non-null while a request exists. start fills it with compareAndSet, so a part never runs
         * two requests at once.
         */
        private final AtomicReference<DownloadManager> request = new AtomicReference<>();
        private final int flag;
        private final boolean verifyFile;
        private final int priority;
        /**
         * Relative weight of this part in computeProgress when real byte counts are not known for
         * every part.
         */
        private volatile long estimatedSize;
        /**
         * Written from the progress callback and read by computeProgress, so these fields are
         * volatile.
         */
        private volatile long bytesDone;
        private volatile long bytesTotal;
        /**
         * Outcome of the last finished attempt, read by finishDownloads.
         */
        private boolean done;
        private boolean succeeded;
        /**
         * Allows one immediate retry for each downloader instance after a failed zip check.
         */
        private boolean retried;

        public ItemDownloader(int flag, boolean verifyFile, int priority, int estimatedSize) {
            this.flag = flag;
            this.verifyFile = verifyFile;
            this.priority = priority;
            this.estimatedSize = estimatedSize;
        }

        protected abstract File getTargetFile();

        protected void afterDownload(){}

        /**
         * With no request there is nothing to resume. Empty URLs trigger a new activation, whose
         * success resumes all parts; otherwise the same request is re-executed with the current
         * list.
         */
        private void resume() {
            DownloadManager req = request.get();
            if (req == null) {
                return;
            }
			if (urls.isEmpty()) {
				activateAsync();
			} else {
				taskExecutor.execute(req.withUrls(urls));
			}
        }

        /**
         * Records the raw byte counts and pushes a non-final progress update.
         */
        private void onProgress(long done, long total) {
            bytesDone = done;
            bytesTotal = total;
            item.updateProgress(computeProgress(), false);
        }

        /**
         * Marks the attempt as done first, so that finishDownloads sees it.
         */
        private void onFinished(boolean ok, File file) {
        	done = true;
        	succeeded = ok;
			if (ok) {
				// Verified parts must be a valid zip. With requiresFile, only an existing file is
				// checked, so a missing file passes as success. A bad zip is deleted, and the
				// first such failure re-runs the same request and returns before finishDownloads.
				if (verifyFile
						&& (!requiresFile() || file.exists())
						&& !item.isValidZip(file)) {
					file.delete();
					bytesDone = 0;
					succeeded = ok = false;
					// immediately retry failed request once
					if (!retried) {
						retried = true;
						DownloadManager req = request.get();
						if (req != null) {
							taskExecutor.execute(req);
							return;
						}
					}
				} else {
					// On success the flag bit is set and persisted, final progress is posted, the
					// request is freed and the subclass hook runs, followed by a PageLoadRequest
					// carrying this flag.
					item.addFlags(flag);
					item.updateFlags();
					item.updateProgress(computeProgress(), true);
					request.set(null);
					afterDownload();
					try {
						RxBus.getInstance().post(new PageLoadRequest(item, flag, null));
					} catch (Throwable throwable) {
						AppContainer.peekInstance().getConfig().handle(throwable);
					}
				}
			}
			finishDownloads();
        }

        /**
         * getAndSet clears the slot, so the next start builds a new request.
         */
        private void cancel() {
            taskExecutor.cancelTask(request.getAndSet(null));
        }

        /**
         * In file-size mode, a finished part reports its target file's length and an unfinished
         * one its bytes so far. In estimate mode, estimatedSize is scaled by the fraction done,
         * for example 60 * 500 / 1000 = 30, and an unknown total gives 0.
         */
        public long getProgress(boolean preferFileSize) {
            long progress = 0;
            if (preferFileSize) {
                if ((item.getFlags() & flag) != 0) {
                    progress = getTargetFile().length();
                } else {
                    progress = bytesDone;
                }
            } else {
                if ((item.getFlags() & flag) != 0) {
                    progress = estimatedSize;
                } else if (bytesTotal != 0) {
                    progress = estimatedSize * bytesDone / bytesTotal;
                }
            }
            return progress;
        }

        /**
         * Mirrors getProgress, so a finished part counts as fully done in either mode.
         */
        public long getTotal(boolean preferFileSize) {
            if (preferFileSize) {
                if ((item.getFlags() & flag) != 0) {
                    return getTargetFile().length();
                }
                return bytesTotal;
            }
            return estimatedSize;
        }

        /**
         * True once the part is flagged or the server has reported a total; computeProgress uses
         * real bytes only if every part returns true.
         */
        public boolean hasProgress() {
            return ((item.getFlags() & flag) != 0) || bytesTotal != 0;
        }

        /**
         * Does nothing while a request exists. With empty URLs it goes to resume, which activates
         * again.
         */
        public void start() {
            if (request.get() != null) {
                return;
            }
            DownloadManager req = new DownloadManager(priority, urls, getTargetFile(), item)
                    .withProgressCallback((d1, d2) -> onProgress(d1, d2))
                    .withCallback((ok, f) -> onFinished(ok, f));
            if (!request.compareAndSet(null, req)) {
                return;
            }
            if (!urls.isEmpty()) {
                taskExecutor.execute(req);
            } else {
                resume();
            }
        }

        /**
         * Defaults to false, so verification runs on every successful result whether or not the
         * file exists.
         */
        protected boolean requiresFile() {
            return false;
        }
    }
}
