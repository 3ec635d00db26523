/*
 * Represents one issue in the user's library: its metadata, the files downloaded for it on disk,
 * and a bit set of download states kept in flagState. Every file path comes from getDirectory,
 * which uses localDir when it is set and otherwise resolves a per-issue folder under the default
 * storage. The has*File checks look at a file only when its flag bit is set; they open zips and
 * decode the thumbnail to make sure the file is readable. revalidate runs removeStaleFiles and
 * then updateFlags, which sets the ready bit 1 and saves the flags to the database. Starting and
 * stopping downloads is handed to downloadController, and article stats are written into the
 * IssueLayout held in contents.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.graphics.BitmapFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.IssueAccessState;
import com.evsanor.pressreader.android.core.PublicationConfig;
import com.evsanor.pressreader.android.core.Resource;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.UrlBuilder;
import com.evsanor.pressreader.android.core.ads.NewsstandAd;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.Issue;
import com.evsanor.pressreader.android.core.article.IssueLayout;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.expunge.db.ExpungeDb;
import com.evsanor.pressreader.android.core.pages.db.PageDb;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.glide.ImageSizeBuckets;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryStatsDbAdapter;
import com.evsanor.pressreader.android.core.net.IssueApi;
import com.evsanor.pressreader.android.core.net.ServiceContentClient;
import com.evsanor.pressreader.android.core.processing.ItemProcessor;
import com.evsanor.pressreader.android.core.processing.ProcessingState;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.sync.SyncManager;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.OfflineAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.PostCommentAction;

import com.evsanor.pressreader.android.utils.io.ZipCacheEntry;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;
import com.evsanor.pressreader.android.util.Values;

import pdf.odyssey.DownloadChunk;
import pdf.odyssey.PdfDocument;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Instances are shallow-cloneable and also serve as the PublicationConfig that URL and layout code
 * read the cid, issue version and preview sizes from.
 */
public class MyLibraryItem implements Cloneable, PublicationConfig {
    /**
     * Static, so every item shares it. It is part of requiredFlags, and isReady accepts it in
     * place of the ready bit.
     */
    private static int baseFlags = 0x40;
    protected String title;
    private int previewHeight;
    protected int pageCount;
    private boolean paidService;
    protected boolean enableSmart;
    private Publication.PublicationType publicationType;
    protected String shortTitle;
    private String schedule;
    protected String catalogName;
    private ProcessingState processingState;
    protected ProgressListener progressListener;
    protected String originalPublicationName;
    private Issue issue;
    protected String publicationName;
    protected String externalId;
    protected boolean thumbnailOnly;
    private boolean processing;
    protected boolean loaded;
    private boolean featured;
    protected boolean synced;
    protected boolean paused;
    protected boolean restricted;
    protected boolean rightToLeft;
    protected boolean available;
    protected boolean commentsDisabled;
    protected boolean hidden;
    protected boolean readable;
    protected boolean archived;
    protected boolean trial;
    protected boolean pinned;
    protected boolean collection;
    protected boolean displayed;
    protected boolean favorite;
    protected boolean searchable;
    protected boolean enabled;
    protected boolean showing;
    protected boolean compressed;
    protected boolean inLibrary;
    protected boolean votingDisabled;
    protected int soundDisabled;
    protected int layoutVersion;
    protected Date firstReadDate;
    protected String ownerName;
    protected long messageId;
    protected long sentTime;
    protected long messageDate;
    protected Date lastReadDate;
    protected boolean preventCleanup;
    protected String serviceName;
    protected boolean starred;
    protected String cidOverride;
    protected String sectionName;
    protected File localDir;
    private boolean free;
    public String password;
    protected IssueLayout contents;
    protected long rowId;
    protected String issueId;
    private boolean pending;
    protected Date purchaseDate;
    private int previewWidth;
    /**
     * Guarded by the synchronized setEntries and getArticleList. resetState replaces it with a new
     * empty list instead of clearing the old one.
     */
    private List<DownloadChunk> entries = new ArrayList<>();
    /**
     * Exposed as labels through addLabel, getLabels and joinLabels. getLabels hands out this list
     * itself, so callers can change it.
     */
    public final List<String> activationHosts = new ArrayList<>();
    /**
     * Last progress percentage reported. updateProgress calls the listener only when this value
     * changes or when forced.
     */
    private final AtomicInteger progress = new AtomicInteger();
    /**
     * Keyed by the lowercased absolute path, so paths that differ only in case share one entry.
     * Hashtable makes each single get, put or remove synchronized.
     */
    private final Hashtable<String, ZipCacheEntry> zipCache = new Hashtable<>();
    public int mode = 2;
    /**
     * Bits tested by this class: 1 ready, 2 downloading, 4 thumbnail, 8 layout, 0x10 pages, 0x20
     * zooms, 0x80 pdf, 0x100 waiting, 0x800 small pages, 0x1000 keep offline. Updates go through
     * getAndUpdate, so bits set from different threads are not lost.
     */
    protected AtomicInteger flagState = new AtomicInteger();
    protected String expungeVersion = "";
    protected int languageSupport = -1;
    protected int backgroundColor = -1;
    protected int pageNumber = 1;
    protected int counter = 0;
    /**
     * Built with this item. pause, resume, stop and request calls on the item are all passed on to
     * it.
     */
    public ItemDownloadController downloadController = new ServiceItemDownloadController(this);
    private boolean mergeFlag = false;
    /**
     * Null means no value came with the activation, and isScreenshotProtected then falls back to
     * the feature-flag cid list.
     */
    Integer screenshotProtection = null;
    // flag bits that must all be set before the issue is marked as ready (bit 1)
    protected int requiredFlags = baseFlags | 4 | 8 | 0x10 | 0x200 | 0x800
            | (PdfDocument.isPDFSupported() ? 128 : 32);
    /**
     * disableAutoUpdate and applyAutoUpdate change both this and updatesEnabled; setAutoUpdate
     * changes only this field.
     */
    private boolean autoUpdate = true;
    public boolean updatesEnabled = true;
    protected String sourceId;
    protected String parentCid;
    protected String certificate;
    public int encryptionMode;
    protected boolean tracked;
    protected boolean smartflowDisabled;
    protected boolean bookmarksRestricted;
    protected boolean pagePrintingDisabled;
    protected boolean articlePrintingDisabled;
    protected boolean articleEmailSharingDisabled;
    protected boolean diggitDisabled;
    protected boolean deliciousDisabled;
    protected boolean facebookDisabled;
    protected boolean twitterDisabled;
    protected boolean livejournalDisabled;
    protected boolean wordpressDisabled;
    protected boolean evernoteDisabled;
    protected boolean instapaperDisabled;
    protected boolean onenoteDisabled;
    protected boolean translationDisabled;
    protected boolean translationDisabledByPublisher;
    protected boolean copyArticleDisabled;
    private boolean allowDownload;
    private NewsstandAd supplements;
    private boolean sampleContent;
    private boolean renewError;

    /**
     * Online, this counts pending offline actions of type 4 per article id and stores each count
     * with setCommentCount. Offline, it reloads stats for the given pages' numbers instead.
     */
    private void applyPageStates(boolean online, List<Page> pages) {
        if (online) {
            // The service is looked up by name. With no service, or an offline one, the online
            // branch leaves the articles unchanged.
            Service service = AppContainer.peekInstance().getAccount().getServiceOrDefault(serviceName);

            if (service != null && !service.isOffline()) {
                // Each loaded action is cast to PostCommentAction, so the list loaded for type 4
                // must hold only that type.
                List<OfflineAction> articleActions = SyncManager.loadPending(service, 4);
                Map<String, Integer> commentsCount = new HashMap<>();

                for (OfflineAction offlineAction : articleActions) {
                    PostCommentAction commentAction = (PostCommentAction) offlineAction;
                    // Counts pending comments per article id; for example, two pending comments on
                    // article a and one on b give {a: 2, b: 1}.
                    if (commentsCount.containsKey(commentAction.getArticleId())) {
                        commentsCount.put(commentAction.getArticleId(), commentsCount.get(commentAction.getArticleId()) + 1);
                    } else {
                        commentsCount.put(commentAction.getArticleId(), 1);
                    }
                }

                for (Map.Entry<String, Integer> commentsCountEntry : commentsCount.entrySet()) {
                    // Requires the layout to be loaded already. Ids not found in the layout are
                    // skipped.
                    Article article = getLayout().findArticle(commentsCountEntry.getKey());
                    if (article != null) {
                        article.setCommentCount(commentsCountEntry.getValue());
                    }
                }
            }
        } else {
            // Offline, the page numbers go through updateArticleIds to loadArticleStats, which
            // returns false without a network connection, so in that case no article changes.
            List<Integer> pageIndexes = new ArrayList<>();

            for (Page p : pages) {
                pageIndexes.add(p.getNumber());
            }
            updateArticleIds(pageIndexes);
        }
    }

    /**
     * Names look like ".<issueId>_hq_pt_3_w120_h160.jpg" for a high-quality page 3 at 120 by 160.
     * The "_hq" part is left out when pt is false. The files live in a cache subfolder named by
     * baseName.
     */
    private File buildThumbnailFile(String baseName, boolean pt, int pageIndex, int width, int height) {
        String constSuffix = ".";
        constSuffix += getIssueId();
        constSuffix += pt ? "_hq" : "";
        constSuffix += "_pt_" + pageIndex + "_w" + width + "_h" + height + ".jpg";

        return new File(getSubDir(baseName), constSuffix);
    }

    /**
     * For each part whose has*File check fails, deletes the file and clears that part's bit
     * together with the ready bit 1. Because the has*File checks return true when their bit is
     * unset, only parts marked as present are looked at.
     */
    private void removeStaleFiles() {
        if (!hasThumbnailFile()) {
            File file = getThumbnailFile();
            if (file.exists()) {
                file.delete();
            }
            flagState.getAndUpdate(old -> old & ~4 & ~1);
        }
        if (!hasPagesFile()) {
            File file = getPagesDir();
            if (file.exists()) {
                file.delete();
            }
            flagState.getAndUpdate(old -> old & ~0x10 & ~1);
        }
        if (!hasSmallPagesFile()) {
            File file = getSmallPagesDir();
            if (file.exists()) {
                file.delete();
            }
            flagState.getAndUpdate(old -> old & ~0x800 & ~1);
        }

        if (!hasLayoutFile()) {
            File file = getLayoutFile();
            if (file.exists()) {
                file.delete();
            }
            flagState.getAndUpdate(old -> old & ~8 & ~1);
        }

        // Without PDF support, zooms and bit 0x20 are checked. With it, the pdf file and bit 0x80
        // are checked, but only when the pdf bit is set.
        if (!PdfDocument.isPDFSupported()) {
            if (!hasZoomsFile()) {
                File file = getZoomsDir();
                if (file.exists()) {
                    file.delete();
                }

                flagState.getAndUpdate(old -> old & ~0x20 & ~1);
            }
        } else {
            if (hasPdfFlag() && !hasPdfFile()) {
                File file = getPdfFile();
                if (file.exists()) {
                    file.delete();
                }

                flagState.getAndUpdate(old -> old & ~0x80 & ~1);
            }
        }
    }

    public File getNewstandAdviceAdFile() {
        File directory = getDirectory(true);
        return new File(directory, "advertisement_newstand_advice_bag");
    }

    /**
     * Prefers localDir/cache and creates it if needed. When localDir is null or the folder cannot
     * be created, falls back to the storage subfolder "issue/<issueId>".
     */
    public File getCacheDir() {
        if (localDir != null) {
            File result = new File(localDir, "cache");
            if (result.exists() || result.mkdirs()) {
                return result;
            }
        }

        return DataStorageHelper.getSubDirectory("issue/" + getIssueId());
    }

    public boolean hasWaitingFlag() {
        return (getFlags() & 0x100) != 0;
    }

    /**
     * With PDF support requiredFlags is 0xADC, and without it 0xA7C. The second case, for example
     * 0xADC ^ 0x208 = 0x8D4, accepts every required bit except layout 8 and 0x200 when smart mode
     * is off. A thumbnail-only item needs only bit 4. This method only adds the ready bit and
     * never clears it.
     */
    protected void updateFlags() {
        if ((getFlags() & requiredFlags) == requiredFlags) {
            addFlags(1);
        } else if (((getFlags() & requiredFlags) == (requiredFlags ^ 0x208)) && !getEnableSmart()) {
            addFlags(1);
        } else {
            if (((getFlags() & 4) == 4) && isThumbnailOnly()) {
                addFlags(1);
            }
        }
        // the downloading bit (2) is not persisted
        MyLibraryItemDbAdapter.updateState(rowId, getFlags() & ~2);
    }

    public long getSentTime() {
        return sentTime;
    }

    public boolean hasPending() {
        return pending;
    }

    public File getNewstandAdFile() {
        File directory = getDirectory(true);
        return new File(directory, "advertisement_newstand_bag");
    }

    /**
     * Adds up the lengths of the top-level entries of the issue folder only; it does not walk into
     * subfolders.
     */
    public long computeSize() {
        File f = getDirectory(true);
        long size = 0;
        if (f != null) {
            File[] files = f.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    size += file.length();
                }
            }
        }

        return size;
    }

    public boolean isVotingDisabled() {
        return votingDisabled;
    }

    public File getNewstandUnreadFile() {
        File directory = getDirectory(true);
        return new File(directory, "advertisement_newstand_unread_bag");
    }

    public File getSmallPagesDir() {
        File directory = getDirectory(true);
        return new File(directory, "small_pages");
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public ProcessingState getProcessingState() {
        return processingState;
    }

    public int getSoundDisabled() {
        return soundDisabled;
    }

    public File getUnreadAdFile() {
        File directory = getDirectory(true);
        return new File(directory, "advertisement_unread_bag");
    }

    public int getFlags() {
        return flagState.get();
    }

    /** Sets the given bits at once: download parts finish on several threads. */
    void addFlags(int bits) {
        flagState.getAndUpdate(old -> old | bits);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getSectionName() {
        return sectionName;
    }

    /**
     * A running download is stopped before the layout file is deleted. The layout bit and ready
     * bit are cleared, and a new download is requested unless the item is keep-offline or waiting.
     */
    public void clearLayout() {
        if (isDownloading()) {
            notifyDownload();
        }
        File layout = getLayoutFile();

        layout.delete();

        flagState.set(getFlags() & ~8 & ~1);

        if (!isInProgress()) {
            notifyLoad(true);
        }
    }

    public File getThumbnailFile() {
        File directory = getDirectory(true);
        return new File(directory, "thumbnail");
    }

    /**
     * Unboxes each page number into an int array for loadArticleStats. A null element throws
     * NullPointerException.
     */
    public void updateArticleIds(List<Integer> pageIndexes) {
        int[] pageIndexesInt = new int[pageIndexes.size()];
        for (int i = 0; i < pageIndexes.size(); ++i) {
            pageIndexesInt[i] = pageIndexes.get(i);
        }
        loadArticleStats(pageIndexesInt);
    }

    public File getLocalDir() {
        return localDir;
    }

    /**
     * getBaseUrl blocks on the service's thumbnail URL request, so this must not run on a thread
     * that cannot block. The width is rounded to a bucket by ImageSizeBuckets.nearestLargeSize.
     */
    public String getThumbnailUrl(final int thumbnailWidth) {
        UrlBuilder builder = new UrlBuilder();
        String thumbnail = builder.buildUrlFromProvider(new UrlBuilder.UrlProvider() {
            @Override
            public String getBaseUrl() {
                Service service = AppContainer.peekInstance().getAccount().getServiceOrDefault(serviceName);
                if (service != null) {
                    return ServiceContentClient.fetchThumbnailUrl(service).blockingGet();
                }
                return null;
            }

            @Override
            public UrlBuilder.Parameters getParameters() {
                return new UrlBuilder.Parameters(getCid(), 1, null, getIssueDateString(), getIssueVersion(), expungeVersion, ImageSizeBuckets.nearestLargeSize(thumbnailWidth), null, null);
            }
        });
        return thumbnail;
    }

    /**
     * Returns false without changing anything when there is no network, no loaded layout, no
     * online service, or when both comments and votes are disabled. Otherwise it fetches page
     * metadata for the given page numbers with a blocking call.
     */
    public boolean loadArticleStats(int... pageIndexes) {
        if (!NetworkMonitor.isNetworkConnected() || contents == null) {
            return false;
        }

        boolean noComments = isCommentingDisabled();
        boolean noVotes = isVotingDisabled();
        Service service = AppContainer.peekInstance().getAccount().getServiceOrDefault(serviceName);
        if (service == null || service.isOffline() || (noComments && noVotes)) {
            return false;
        }

        String dateStamp = getIssueId();

        try {
            JsonElement metaData = (JsonElement) IssueApi.getPagesMetadata(service, dateStamp, pageIndexes).blockingGet();

            if ((metaData == null) || !metaData.isJsonArray()) {
                return false;
            }

            JsonArray root = metaData.getAsJsonArray();

            // The response is an array of page objects, each with an "Articles" array. Each
            // article is matched in the layout by RegionId and gets ArticleId as its display name.
            for (int i = 0; i < root.size(); i++) {
                JsonArray articles = root.get(i).getAsJsonObject().getAsJsonArray("Articles");

                for (int a = 0; a < articles.size(); a++) {
                    // contents is checked again for each article, so a resetState during the loop
                    // ends it with false. Articles already updated keep their new values.
                    if (contents == null) {
                        return false;
                    }

                    JsonObject meta = articles.get(a).getAsJsonObject();
                    Article article = getLayout().findArticle(meta.getAsJsonPrimitive("RegionId").getAsString());

                    if (article != null) {
                        article.setDisplayName(meta.getAsJsonPrimitive("ArticleId").getAsString());
                        // Disabled comments or votes are written as zeros, not left unchanged, so
                        // stale counts are not shown.
                        if (!noComments) {
                            article.setCommentCount(meta.getAsJsonPrimitive("Comments").getAsInt());
                        } else {
                            article.setCommentCount(0);
                        }
                        if (!noVotes) {
                            article.setSpan(
                                    0,
                                    meta.getAsJsonPrimitive("LikeIt").getAsInt(),
                                    meta.getAsJsonPrimitive("HateIt").getAsInt()
                            );
                        } else {
                            article.setSpan(0, 0, 0);
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Creates the folder on every call. The result of mkdirs is ignored, so the returned folder
     * may not exist.
     */
    public File getSubDir(String name) {
        File result = new File(getCacheDir(), name);
        result.mkdirs();
        return result;
    }

    public Publication.PublicationType getPublicationType() {
        return publicationType;
    }

    /**
     * Nothing runs until the Completable is subscribed. No scheduler is set, so the work runs on
     * the subscribing thread.
     */
    public Completable loadPageArticles(boolean online, List<Page> pages) {
        return Completable.fromAction(() -> applyPageStates(online, pages));
    }

    public File getWhiteMastheadFile() {
        File directory = getDirectory(true);
        return new File(directory, "white-masthead");
    }

    /**
     * Runs on the computation scheduler and refreshes publicationName on every call. It returns
     * the cached layout unless reload is set or nothing is cached. A null layout sets pageCount to
     * 0, and because RxJava 2 Singles cannot emit null, subscribers receive an error instead.
     */
    public Single<IssueLayout> loadContentsAsync(boolean reload) {
        return Single.fromCallable(new Callable<IssueLayout>() {
            @Override
            public IssueLayout call() {
                refreshPublicationName();
                IssueLayout current = contents;
                if (current != null && !reload) {
                    return current;
                }
                IssueLayout layout = IssueLayout.load(MyLibraryItem.this);
                contents = layout;
                pageCount = layout != null ? layout.getPages().size() : 0;
                return contents;
            }
        }).subscribeOn(Schedulers.computation());
    }

    public File getThumbnailFileFor(boolean highQuality, int pageIndex, int width, int height) {
        return buildThumbnailFile("thumbnail", highQuality, pageIndex, width, height);
    }

    public int getPreviewWidthValue() {
        return previewWidth;
    }

    /**
     * For example, root/<id> is returned when it holds at least one non-empty file. Otherwise
     * root/issues/<id> is returned, and it is created only when autoCreate is set.
     */
    public File resolveIssueDir(File root, boolean autoCreate) {
        File candidate = new File(root, getIssueId());

        if (candidate.exists()) { // do we have some files there?
            File[] files = candidate.listFiles();

            if ((files != null) && (files.length > 0)) {
                for (File file : files) {
                    if (file.isFile() && (file.length() > 0)) {
                        return candidate;
                    }
                }
            }
        }

        // either dir doesn't exist, either empty, either has only empty files, use the issues path
        candidate = new File(root, "/issues/" + getIssueId());

        if (autoCreate) {
            candidate.mkdirs();
        }

        return candidate;
    }

    public File getZoomsDir() {
        File directory = getDirectory(true);
        return new File(directory, "zooms");
    }

    public void disableAutoUpdate() {
        autoUpdate = false;
        updatesEnabled = false;
    }

    public File getTocThumbnailFileFor(boolean highQuality, int pageIndex, int width, int height) {
        return buildThumbnailFile("thumbnail_toc", highQuality, pageIndex, width, height);
    }

    public boolean hasLayoutFlag() {
        return (getFlags() & 8) != 0;
    }

    /**
     * For example, with unconditionally false only "not downloaded" is required; with true, the
     * item must also be neither keep-offline nor waiting.
     */
    public boolean canDownloadNow(boolean unconditionally) {
        return !isDownloaded() && (!unconditionally || !isInProgress());
    }

    public String getOwnerName() {
        return ownerName;
    }

    public boolean hasPagesFlag() {
        return (getFlags() & 0x10) != 0;
    }

    public boolean needsSync() {
        return isDownloaded() && !isOpened() && !isThumbnailOnly() && !isInProgress();
    }

    public int getAppSettingsIndex() {
        return AppContainer.peekInstance().getSettings().getDeviceIdAlgorithm();
    }

    public boolean hasPdfFlag() {
        return (getFlags() & 0x80) != 0;
    }

    /**
     * Like notifyReadingChanged, this sets keep-offline on the controller; resumeDownload and
     * notifyFavoritesChanged reset the download instead.
     */
    public void pauseDownload() {
        setLoadingFlag(true);
    }

    public File getColorMastheadFile() {
        File directory = getDirectory(true);
        return new File(directory, "color-masthead");
    }

    public boolean hasSmallPagesFlag() {
        return (getFlags() & 0x800) != 0;
    }

    public void setLoadingFlag(boolean notify) {
        downloadController.setKeepOffline(notify);
    }

    public String getCatalogName() {
        return catalogName;
    }

    public boolean hasThumbnailFlag() {
        return (getFlags() & 4) != 0;
    }

    public void decrementCounter() {
        counter--;
    }

    public int getCurrentPage() {
        return pageNumber;
    }

    /**
     * When PDF is not supported, this depends on bit 0x20, which removeStaleFiles clears together
     * with the zooms file.
     */
    public boolean isPdfAvailable() {
        return PdfDocument.isPDFSupported()
                || (getFlags() & 0x20) != 0;
    }

    public void clearProgressListener() {
        progressListener = null;
    }

    /**
     * localDir, when set, always wins and is created on request. Otherwise the per-issue folder
     * under the storage root is resolved.
     */
    public File getDirectory(boolean create) {
        if (localDir != null) {
            if (create) {
                localDir.mkdirs();
            }
            return localDir;
        }

        File parent = DataStorageHelper.getDirectory(create);
        return resolveIssueDir(parent, create);
    }

    public boolean isThumbnailOnly() {
        return thumbnailOnly;
    }

    public boolean isFeatured() {
        return featured;
    }

    public String getAppSettingsKey() {
        return AppContainer.peekInstance().getSettings().getDeviceId();
    }

    public boolean isRestricted() {
        return restricted;
    }

    /**
     * Clears every bit, including ready, and saves 0, so the item counts as not downloaded until
     * the flags are set again.
     */
    public void resetFlags() {
        flagState.set(0);
        MyLibraryItemDbAdapter.updateState(rowId, getFlags());
    }

    public Integer getScreenshotProtection() {
        return screenshotProtection;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void resumeDownload() {
        clearLoadingFlag(true);
    }

    public Date getLastReadDate() {
        return lastReadDate;
    }

    public boolean isAvailable() {
        return available;
    }

    public void clearLoadingFlag(boolean notify) {
        downloadController.resetDownload(notify);
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public boolean isKeepOffline() {
        return (getFlags() & 0x1000) != 0;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public int getPreviewHeightValue() {
        return previewHeight;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public long getRowId() {
        return rowId;
    }

    public boolean isCommentingDisabled() {
        return commentsDisabled;
    }

    public void setLocalDir(File localDir) {
        this.localDir = localDir;
    }

    public void incrementCounter() {
        counter++;
    }

    public boolean isInLibrary() {
        return inLibrary;
    }

    /**
     * localDir is reset first, so if any step fails the item falls back to the default storage.
     * The chosen folder must exist and be readable and writable.
     */
    public void updateLocalDir() {
        setLocalDir(null);
        File root = AppContainer.peekInstance().getUserProvider().getSelectedDir();
        if (root != null) {
            root.mkdirs();
            // external storage is used only with at least 100 MB free
            if (DataStorageHelper.getAvailableBytes(root) >= 104857600L) {
                File issueDir = resolveIssueDir(root, true);
                if (issueDir.exists() && issueDir.canRead() && issueDir.canWrite()) {
                    setLocalDir(issueDir);
                }
            }
        }
    }

    public void addLabel(String label) {
        activationHosts.add(label);
    }

    public File getIndexFile() {
        File directory = getDirectory(true);
        return new File(directory, "index");
    }

    public boolean isArchived() {
        return archived;
    }

    public void setCurrentPage(int pageNumber) {
        setCurrentPageNumber(pageNumber, true);
    }

    public void setProcessingState(ProcessingState processingState) {
        this.processingState = processingState;
    }

    public int getLanguageSupport() {
        return languageSupport;
    }

    public boolean isReadable() {
        return readable;
    }

    /**
     * pageNumber changes at once; the database write and the stats row run later on the shared
     * executor. The stats row is written only for pages after the first while firstReadDate is
     * null.
     */
    public void setCurrentPageNumber(final int page, final boolean updateDate) {
        pageNumber = page;
        if (updateDate) {
            TaskExecutor.getShared().execute(new TaskExecutor.CancellableTask("MyLibraryItem setCurrentPageNumber") {
                @Override
                public void run() {
                    MyLibraryItemDbAdapter.updateCurrentPage(rowId, page);
                    // statistics
                    if (page > 1 && firstReadDate == null) {
                        MyLibraryStatsDbAdapter.insert(getIssueId(), new Date());
                    }
                    // statistics end
                }
            });
        }
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares flagState, zipCache, entries, the
     * labels list and the downloadController, which still points at the original. Because the
     * class implements Cloneable, the exception branch is not reached.
     */
    @Override
    public Object clone() {
        Object cloned = null;
        try {
            cloned = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return cloned;
    }

    /**
     * The ternary binds first. With the pdf bit set and PDF supported, the pdf file is required;
     * otherwise the zooms check is used. Then the folder, thumbnail, pages, layout and small-pages
     * checks must all pass.
     */
    public boolean isComplete() {
        return (hasPdfFlag() && PdfDocument.isPDFSupported() ? hasPdfFile() : hasZoomsFile()) &&
                getDirectory(false) != null &&
                hasThumbnailFile() &&
                hasPagesFile() &&
                hasLayoutFile() &&
                hasSmallPagesFile();
    }

    /**
     * Built once from issueId, title, sectionName and layoutVersion, then cached. Later changes to
     * those fields do not show here until setIssueInfo replaces it.
     */
    public Issue getIssueInfo() {
        if (issue == null) {
            issue = new Issue(issueId, title, sectionName, layoutVersion);
        }
        return issue;
    }

    public boolean isDownloading() {
        return (getFlags() & 2) != 0;
    }

    public void setScreenshotProtection(Integer value) {
        this.screenshotProtection = value;
    }

    /**
     * Returns true when the layout bit is unset, because nothing is expected then. Otherwise the
     * file must exist and open as a zip. hasPagesFile, hasSmallPagesFile and hasZoomsFile follow
     * the same pattern.
     */
    public boolean hasLayoutFile() {
        if (!hasLayoutFlag()) {
            return true;
        }

        if (getDirectory(false) == null) {
            return false;
        }

        File file = getLayoutFile();

        return !(!file.exists() || !isValidZip(file));
    }

    public String getIssueDateString() {
        return getIssueInfo().getDateString();
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setPurchaseDate(Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public boolean hasPagesFile() {
        if (!hasPagesFlag()) {
            return true;
        }

        if (getDirectory(false) == null) {
            return false;
        }

        File file = getPagesDir();

        return !(!file.exists() || !isValidZip(file));
    }

    public String formatIssueDate(String pattern, Locale locale) {
        return getIssueInfo().formatDate(pattern, locale);
    }

    public boolean isTrial() {
        return trial;
    }

    public void setPreviewHeight(int value) {
        previewHeight = value;
    }

    public String getIssueId() {
        return issueId;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    @Override
    public String getCid() {
        return getIssueInfo().getNewspaperId();
    }

    @Override
    public boolean getEnableSmart() {
        return enableSmart;
    }

    @Override
    public String getExpungeVersion() {
        return expungeVersion;
    }

    @Override
    public Date getIssueDate() {
        return getIssueInfo().getDate();
    }

    @Override
    public int getIssueVersion() {
        // Parses the two characters at indexes 18 and 19 of issueId; for example "03" gives 3.
        // Throws if issueId is null, shorter than 20 characters or not numeric there.
        return Integer.parseInt(issueId.substring(18, 20));
    }

    @Override
    public int getPreviewHeight() {
        return previewHeight;
    }

    @Override
    public int getPreviewWidth() {
        return previewWidth;
    }

    @Override
    public String getSchedule() {
        return schedule;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Unlike the other has*File checks, this returns false when its bit is unset, and it checks
     * only that the file exists, not its contents.
     */
    public boolean hasPdfFile() {
        if (!hasPdfFlag()) {
            return false;
        }

        if (getDirectory(false) == null) {
            return false;
        }

        File file = getPdfFile();

        return file.exists();
    }

    /**
     * Computes purchase time minus last-read time. For example, when the last read is after the
     * purchase, the difference is negative and the result is true.
     */
    public boolean isRecent() {
        Date lastRead = getLastReadDate();

        if (lastRead == null) {
            return false;
        }

        if (getPurchaseDate() == null) {
            return false;
        }

        // one year in milliseconds
        return getPurchaseDate().getTime() - getLastReadDate().getTime() < 31536000000L;
    }

    /**
     * Only a real change writes the database and posts an ItemDownloadEvent. The value is stored
     * in starred, which isOpened reads.
     */
    public void setRead(boolean starred) {
        if (starred != this.starred) {
            this.starred = starred;
            MyLibraryItemDbAdapter.updateReadState(this);
            RxBus.getInstance().post(new MyLibraryEvents.ItemDownloadEvent());
        }
    }

    public String getOriginalPublicationName() {
        return originalPublicationName;
    }

    public boolean isCollection() {
        return collection;
    }

    public void setIssueInfo(Issue issue) {
        this.issue = issue;
    }

    @Override
    public boolean isFree() {
        return free;
    }

    /**
     * Needs radio support in the settings and feature flags, smart mode, languageSupport 1, a
     * layout version above 0 and sound enabled. It also needs either a free-app build or a
     * subscribed access state with an online service.
     */
    @Override
    public boolean isRadioSupported() {
        boolean isRadioSupported = AppContainer.peekInstance().getCoreServices().getSettingsOptions().isRadioSupport()
                && AppContainer.peekInstance().getCoreServices().getFeatureFlags().isRadioSupported()
                && getEnableSmart() && getLanguageSupport() == 1 && getLayoutVersion() > 0 && getSoundDisabled() == 0;

        Service service = AppContainer.peekInstance().getAccount().getServiceOrDefault(serviceName);

        Resource<IssueAccessState> access = AppContainer.peekInstance().getLibraryRepo().getCurrentValue(service);
        return isRadioSupported && (AppContainer.peekInstance().getCoreServices().getOemBuildParams().isFreeApp() || ((access != null && access.getData() != null && access.getData().getSubscribed()) && !service.isOffline()));
    }

    public boolean hasSmallPagesFile() {
        if (!hasSmallPagesFlag()) {
            return true;
        }

        if (getDirectory(false) == null) {
            return false;
        }

        File file = getSmallPagesDir();

        return !(!file.exists() || !isValidZip(file));
    }

    public String getPublicationName() {
        return publicationName;
    }

    /**
     * True when there is no override or the override equals the issue's own cid.
     */
    public boolean isOnlyCid() {
        return cidOverride == null || getCid().equals(cidOverride);
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    /**
     * Decoding with inSampleSize 4 reads the image at a quarter of each side, which checks that it
     * decodes while using less memory. A null bitmap means it could not be decoded.
     */
    public boolean hasThumbnailFile() {
        if (!hasThumbnailFlag()) {
            return true;
        }

        if (getDirectory(false) == null) {
            return false;
        }

        File file = getThumbnailFile();

        if (!file.exists()) {
            return false;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options) != null;
    }

    public IssueLayout getLayout() {
        return contents;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLayout(IssueLayout layout) {
        this.contents = layout;
    }

    /**
     * A missing or empty file drops its cache entry and fails. When the cached entry still matches
     * the file, the zip is not opened again; otherwise it is opened and closed once as a check and
     * then cached. Any error gives false.
     */
    protected boolean isValidZip(File file) {
        String path = file.getAbsolutePath().toLowerCase();
        if (!file.exists() || file.length() == 0) {
            zipCache.remove(path);
            return false;
        }

        ZipCacheEntry zce = zipCache.get(path);

        if ((zce != null) && zce.matches(file)) {
            return true;
        }

        zipCache.remove(path);

        try {
            ZipFile zf = new ZipFile(file);
            zf.close();
            zipCache.put(path, new ZipCacheEntry(file));
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Opened if marked read through setRead or if a first-read date exists.
     */
    public boolean isOpened() {
        return starred || firstReadDate != null;
    }

    public MyLibraryItem setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;

        return this;
    }

    public boolean hasZoomsFile() {
        if (!isPdfAvailable()) {
            return true;
        }

        if (getDirectory(false) == null) {
            return false;
        }

        File file = getZoomsDir();

        return !(!file.exists() || !isValidZip(file));
    }

    public File getLayoutFile() {
        File directory = getDirectory(true);
        return new File(directory, "layout");
    }

    public boolean isRightToLeft() {
        return rightToLeft;
    }

    public void setPreventCleanup(boolean preventCleanup) {
        this.preventCleanup = preventCleanup;
    }

    public int getActiveCount() {
        return counter;
    }

    /**
     * In progress means keep-offline (bit 0x1000) or waiting (bit 0x100), not the downloading bit
     * 2.
     */
    public boolean isInProgress() {
        return isKeepOffline() || hasWaitingFlag();
    }

    /**
     * Replaces the list reference; callers of getArticleList keep any list they already hold.
     */
    synchronized void setEntries(List<DownloadChunk> value) {
        entries = value;
    }

    public void clearDirectory() {
        File directory = getDirectory(false);
        if (directory != null && directory.exists()) {
            StreamUtils.deleteRecursively(directory);
        }
    }

    /**
     * Forgets what was read from the issue files (layout, download chunks, progress), as callers
     * do after clearing the directory.
     */
    public void resetState() {
        contents = null;
        loaded = false;
        setEntries(new ArrayList<>());
        progress.set(0);
    }

    public int getLayoutVersion() {
        return layoutVersion;
    }



    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    /**
     * Deletes every top-level file whose name starts with "pdf_" and logs each result. The "pdf"
     * file itself does not match because it has no underscore.
     */
    public void deletePdfRanges() {
        File parentDir = getDirectory(true);
        if (!parentDir.exists()) {
            return;
        }
        File[] pdfRangeFiles = parentDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("pdf_");
            }
        });
        for (File rangeFile : pdfRangeFiles) {
            boolean result = rangeFile.delete();
            Logger.debug("MyLibraryItem", String.format("delete pdf range for issue: %s ; file name: %s ; deleted: %s", getTitle(), rangeFile.getName(), result));
        }
    }

    public List<String> getLabels() {
        return activationHosts;
    }

    /**
     * The ready bit 1 counts only for items that are not thumbnail-only.
     */
    public boolean isDownloaded() {
        return !isThumbnailOnly() && (getFlags() & 1) != 0;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    /**
     * Joins the labels with newlines and no trailing separator; an empty list gives "".
     */
    public String joinLabels() {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String label : activationHosts) {
            if (first) {
                first = false;
            } else {
                builder.append('\n');
            }
            builder.append(label);
        }
        return builder.toString();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    /**
     * Stale files must be removed first so that updateFlags sees the cleared bits; otherwise the
     * ready bit could be reapplied from outdated flagState.
     */
    public void revalidate() {
        removeStaleFiles();
        updateFlags();
        // Progress returns to 0, but getProgressValue still reports 100 for a downloaded item.
        progress.set(0);
    }

    public long getMessageDate() {
        return messageDate;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public void applyAutoUpdate(boolean enabled) {
        autoUpdate = enabled;
        updatesEnabled = enabled;
    }

    /**
     * Only when no layout file exists, writes a zip with one empty "LOG" entry, which isValidZip
     * accepts. An IOException is printed and the method returns normally.
     */
    public void createEmptyLog() {
        File layout = getLayoutFile();

        if (!layout.exists()) {
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(layout))) {
                ZipEntry ze = new ZipEntry("LOG");
                zos.putNextEntry(ze);
                zos.closeEntry();
                zos.flush();
                zos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Long getMessageId() {
        return messageId;
    }

    /**
     * A thumbnail-only item is never ready. Any other item is ready when it is downloaded or has
     * the baseFlags bit 0x40; for example, flags 0x40 without bit 1 still give true.
     */
    public boolean isReady() {
        if (!isThumbnailOnly()) {
            if (!isDownloaded() && (getFlags() & baseFlags) != baseFlags) {
                return false;
            }
            return true;
        }
        return false;
    }

    public void setSoundDisabled(int value) {
        soundDisabled = value;
    }

    /**
     * The download is stopped and the item leaves the queue, database and library synchronously,
     * so a reload right after (My Library's delete) no longer lists it. Page, expunge and stats
     * rows, files and the cache are removed on a background task.
     */
    public void deleteIssue() {
        if (isDownloading()) {
            notifyDownload();
        }
        AppContainer.peekInstance().getDownloadManager().remove(this);
        MyLibraryItemDbAdapter.delete(this);
        // The final alias gives the background task a reference to this item.
        final MyLibraryItem item = this;
        AppContainer.peekInstance().getLibrary().removeItem(item);
        TaskExecutor.getShared().execute(new TaskExecutor.CancellableTask("MyLibraryItem delete") {
            @Override
            public void run() {
                PageDb.deletePages(item);
                ExpungeDb.deleteExpunges(item);
                MyLibraryStatsDbAdapter.deleteReported(issueId);
                // The folder is found again at this point, so a localDir change made before the
                // task runs changes what gets deleted.
                clearDirectory();
                StreamUtils.deleteRecursively(getCacheDir());
            }
        });
    }

    public int getPageCount() {
        return pageCount;
    }

    public boolean isMerged() {
        return mergeFlag;
    }

    public void setPublicationType(Publication.PublicationType publicationType) {
        this.publicationType = publicationType;
    }

    @Override
    public String toString() {
        return String.format("%s (%s)", getTitle(), getIssueId());
    }

    /**
     * Screenshot protection: the activation's value (MaxNumberOfScreenshot / ScreenshotProtection)
     * overrides the configured screenshot-disabled cids; 0 means not protected.
     */
    public boolean isScreenshotProtected() {

        // Missing value: the cid is checked against the configured list. Set value: any non-zero
        // value, such as 3, means protected.
        if (screenshotProtection == null) {
            return AppContainer.peekInstance().getCoreServices().getFeatureFlags().getScreenshotDisabledCids().contains(getCid());
        } else {
            return screenshotProtection != 0;
        }
    }

    public File getPagesDir() {
        File directory = getDirectory(true);
        return new File(directory, "pages");
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void notifyLoad(boolean notify) {
        downloadController.requestDownload(notify);
    }

    public String getCidOverride() {
        return cidOverride;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setPreviewWidth(int value) {
        this.previewWidth = value;
    }

    public void process() {
        ItemProcessor.getInstance().process(this);
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public boolean isPaidService() {
        return paidService;
    }

    public void notifyDownload() {
        downloadController.stopDownload();
    }

    public void notifyReadingChanged() {
        setLoadingFlag(true);
    }

    public void notifyFavoritesChanged() {
        clearLoadingFlag(true);
    }

    public String getExternalId() {
        return externalId;
    }

    public File getPdfFile() {
        File directory = getDirectory(true);
        return new File(directory, "pdf");
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * A downloaded item always reports 100. The listener is read into a local first, so a
     * clearProgressListener in between cannot cause a call on null. The first time the item is
     * seen as downloaded with no last-read date, that date is set and saved.
     */
    protected void updateProgress(int progressValue, boolean forced) {
        if (isDownloaded()) {
            progressValue = 100;
        }
        if (progressValue != progress.get() || forced) {
            progress.set(progressValue);
            ProgressListener listener = progressListener;
            if (listener != null) {
                listener.onProgress(progress.get());
            }
        }
        if (isDownloaded() && (lastReadDate == null)) {
            lastReadDate = new Date();
            MyLibraryItemDbAdapter.updateDownloadDate(this);
        }
    }

    public File getAdviceBagFile() {
        File directory = getDirectory(true);
        return new File(directory, "advertisement_advice_bag");
    }

    /**
     * Downloaded items report 100 no matter what the stored progress is.
     */
    public int getProgressValue() {
        return isDownloaded() ? 100 : progress.get();
    }

    public boolean isCompressed() {
        return compressed;
    }

    /**
     * Sets the last-read date to now and saves it with the same database call that updateProgress
     * uses.
     */
    public void touchLastRead() {
        lastReadDate = new Date();
        MyLibraryItemDbAdapter.updateDownloadDate(this);
    }

    public File getBagFile() {
        File directory = getDirectory(true);
        return new File(directory, "advertisement_bag");
    }

    /**
     * Returns the list itself, not a copy, under the same lock as setEntries.
     */
    public synchronized List<DownloadChunk> getArticleList() {
        return entries;
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * Uses the catalog title for this cid when there is a non-empty one, otherwise
     * originalPublicationName.
     */
    public void refreshPublicationName() {
        Publication publication = AppContainer.peekInstance().getCatalogMetaProvider().findByCid(getCid());
        publicationName = publication != null && !Values.isEmpty(publication.getTitle()) ? publication.getTitle() : originalPublicationName;
    }

    @Override
    public String getPreviewUrl() {
        return null;
    }

    @Override
    public boolean hasSupplements() {
        return false;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getParentCid() {
        return parentCid;
    }

    public String getCertificate() {
        return certificate;
    }

    public boolean isPreventCleanup() {
        return preventCleanup;
    }

    public boolean isTracked() {
        return tracked;
    }

    public boolean isSmartflowDisabled() {
        return smartflowDisabled;
    }

    public boolean isBookmarksDisabled() {
        return bookmarksRestricted;
    }

    public boolean isPagePrintingDisabled() {
        return pagePrintingDisabled;
    }

    public boolean isArticlePrintingDisabled() {
        return articlePrintingDisabled;
    }

    public boolean isEmailSharingDisabled() {
        return articleEmailSharingDisabled;
    }

    public boolean isDiggitDisabled() {
        return diggitDisabled;
    }

    public boolean isDeliciousDisabled() {
        return deliciousDisabled;
    }

    public boolean isFacebookSharingDisabled() {
        return facebookDisabled;
    }

    public boolean isTwitterSharingDisabled() {
        return twitterDisabled;
    }

    public boolean isLivejournalDisabled() {
        return livejournalDisabled;
    }

    public boolean isWordpressDisabled() {
        return wordpressDisabled;
    }

    public boolean isEvernoteSharingDisabled() {
        return evernoteDisabled;
    }

    public boolean isInstapaperSharingDisabled() {
        return instapaperDisabled;
    }

    public boolean isOnenoteSharingDisabled() {
        return onenoteDisabled;
    }

    public boolean isTranslationDisabled() {
        return translationDisabled;
    }

    public boolean isTranslationDisabledByPublisher() {
        return translationDisabledByPublisher;
    }

    public boolean isCopyingDisabled() {
        return copyArticleDisabled;
    }

    /**
     * An item expires when its purchase date has passed.
     */
    public boolean isExpired() {
        return purchaseDate != null && purchaseDate.getTime() < System.currentTimeMillis();
    }

    /**
     * Allowed on mobile data once confirmed at the download prompt, or for every item once the
     * prompt's "Don't ask again" was confirmed.
     */
    public boolean isMobileAllowed() {
        return allowDownload || !AppContainer.peekInstance().getUserProvider().isDownloadPromptEnabled();
    }

    /**
     * setAllowDownload and setDownloadConfirmed both write allowDownload, so isDownloadConfirmed
     * and isMobileAllowed reflect either setter.
     */
    public void setAllowDownload(boolean allowDownload) {
        this.allowDownload = allowDownload;
    }

    public boolean isDownloadConfirmed() {
        return allowDownload;
    }

    public void setDownloadConfirmed(boolean downloadConfirmed) {
        this.allowDownload = downloadConfirmed;
    }

    public NewsstandAd getSupplementSet() {
        return supplements;
    }

    public void setSupplements(NewsstandAd supplements) {
        this.supplements = supplements;
    }

    public boolean isSampleContent() {
        return sampleContent;
    }

    public void setSampleContent(boolean sampleContent) {
        this.sampleContent = sampleContent;
    }

    public boolean isRenewError() {
        return renewError;
    }

    public void setRenewError(boolean renewError) {
        this.renewError = renewError;
    }

    /**
     * Called by updateProgress with a value from 0 to 100, only when the value changes or the
     * update is forced.
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }
}
