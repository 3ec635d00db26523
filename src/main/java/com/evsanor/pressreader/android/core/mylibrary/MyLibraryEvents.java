/*
 * Keeps an in-memory list of library items loaded from the local item database, and keeps it in
 * step with each service's message feed. The first call to loadedItems fills the list through
 * loadItems and then schedules refreshItemsAsync, which prunes expired, superseded and surplus
 * items and drops stats rows for issues no longer listed. syncMessages sends unreported open-time
 * stats, and SAX listeners turn the response's messages into new or updated items. It then merges
 * those into the database and the list, applies ads, and posts ItemDownloadEvent or
 * ItemRefreshEvent on the bus. The static syncInProgress flag makes a second syncAll or
 * syncAllReactive return at once while a run is underway.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.content.Context;
import android.database.Cursor;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.DimenIds;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.AccessChecker;
import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.ads.NewsstandAd;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.article.PageRegion;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.ImageSizeBuckets;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.mylibrary.book.MyLibraryBookItem;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryStatsDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.document.DocumentLibraryItem;
import com.evsanor.pressreader.android.core.net.AdPlasticBagApi;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.IssueApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.mylibrary.IssueDateComparator;
import com.evsanor.pressreader.android.util.Values;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.xml.sax.Attributes;

/**
 * The item list is held per instance, but the lock and the sync flag are static, so every instance
 * shares them.
 */
public class MyLibraryEvents {
    /**
     * Lookups take the read lock. addItem, removeItem and the merge steps in syncMessages take the
     * write lock around changes to the list.
     */
    private static final ReentrantReadWriteLock itemsLock = new ReentrantReadWriteLock();
    /**
     * Set only inside a block synchronized on the class object, so two callers cannot both see
     * false and both start. It is cleared outside that block, in a finally or in the Rx callbacks,
     * and volatile makes the cleared value visible to the next caller.
     */
    private static volatile boolean syncInProgress;
    /**
     * Supplies the full service list, which syncAll uses when generateThumbnails is true and
     * syncAllReactive uses when useLocalSources is true.
     */
    ServiceRepository serviceSource;
    /**
     * One SimpleDateFormat instance is shared by calls on this object and is not thread-safe,
     * which is why findByCidAndDate formats under a lock on it. The pattern gives eight digits
     * with no separators, year then month then day.
     */
    private final SimpleDateFormat issueDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    /**
     * Null until the first loadedItems call. loadItems replaces the whole reference at once rather
     * than filling an existing list.
     */
    private List<MyLibraryItem> items;

    /**
     * The repository is read only by syncAll and syncAllReactive. Nothing is loaded until the
     * first lookup.
     */
    public MyLibraryEvents(ServiceRepository sources) {
        serviceSource = sources;
    }

    /**
     * Builds one item per database row and publishes the list. After that it fills in catalog data
     * for each item, which may write rows back. A row's type ordinal picks the item subclass, and
     * every other field is copied column by column.
     */
    private void loadItems() {
        Cursor c = MyLibraryItemDbAdapter.queryAll();

        MyLibraryItem item;
        // A null cursor leaves items null. loadedItems then returns null, so getItemsCopy turns
        // that into an empty list and refreshItemsAsync checks for null.
        if (c == null) {
            return;
        }

        List<MyLibraryItem> list = new ArrayList<>();

        try {
            // Column indexes are looked up once, before the loop. getColumnIndex returns -1 for an
            // absent column, and only the width and height indexes are checked for that below.
            int idxRowId = c.getColumnIndex("rowid");
            int idxIssueId = c.getColumnIndex("issue_id");
            int idxTitle = c.getColumnIndex("title");
            int idxPageCount = c.getColumnIndex("pages_count");
            int idxEnableSmart = c.getColumnIndex("enable_smart");
            int idxParentName = c.getColumnIndex("parent_name");
            int idxCountry = c.getColumnIndex("country");
            int idxLanguage = c.getColumnIndex("language");
            int idxState = c.getColumnIndex("state");
            int idxLicenseUrls = c.getColumnIndex("license_urls");
            int idxCurrentPage = c.getColumnIndex("current_page_number");
            int idxCertificate = c.getColumnIndex("certificate");
            int idxAdvice = c.getColumnIndex("advice");
            int idxRightToLeft = c.getColumnIndex("is_right_to_left");
            int idxMessageId = c.getColumnIndex("message_id");
            int idxDownloadDate = c.getColumnIndex("download_date");
            int idxExpirationDate = c.getColumnIndex("expiration_date");
            int idxPreventCleanup = c.getColumnIndex("prevent_cleanup");
            int idxServiceName = c.getColumnIndex("service_name");
            int idxLayoutVersion = c.getColumnIndex("layout_version");
            int idxLanguageSupport = c.getColumnIndex("language_support");
            int idxSoundDisabled = c.getColumnIndex("sound_disabled");
            int idxIsOpened = c.getColumnIndex("is_opened");
            int idxIsSmartflowDisabled = c.getColumnIndex("is_smartflow_disabled");
            int idxIsBookmarksRestricted = c.getColumnIndex("is_bookmarks_restricted");
            int idxIsPagePrintingDisabled = c.getColumnIndex("is_page_printing_disabled");
            int idxIsArticlePrintingDisabled = c.getColumnIndex("is_article_printing_disabled");
            int idxIsCommentsDisabled = c.getColumnIndex("is_comments_disabled");
            int idxIsArticleEmailSharingDisabled = c.getColumnIndex("is_article_email_sharing_disabled");
            int idxIsDiggitDisabled = c.getColumnIndex("is_diggit_disabled");
            int idxIsDeliciousDisabled = c.getColumnIndex("is_delicious_disabled");
            int idxIsFacebookDisabled = c.getColumnIndex("is_facebook_disabled");
            int idxIsTwitterDisabled = c.getColumnIndex("is_twitter_disabled");
            int idxIsLiveJournalDisabled = c.getColumnIndex("is_livejournal_disabled");
            int idxIsWordpressDisabled = c.getColumnIndex("is_wordpress_disabled");
            int idxIsEvernoteDisabled = c.getColumnIndex("is_evernote_disabled");
            int idxIsInstapaperDisabled = c.getColumnIndex("is_instapaper_disabled");
            int idxIsOneNoteDisabled = c.getColumnIndex("is_onenote_disabled");
            int idxIsTranslationDisabled = c.getColumnIndex("is_translation_disabled");
            int idxIsTranslationDisabledByPublisher = c.getColumnIndex("is_translation_disabled_by_publisher");
            int idxIsCopyArticleDisabled = c.getColumnIndex("is_copy_article_disabled");
            int idxIsVoteDisabled = c.getColumnIndex("is_vote_disabled");
            int idxEncType = c.getColumnIndex("enc_type");
            int idxSupplementName = c.getColumnIndex("supplement_name");
            int idxParentCid = c.getColumnIndex("parent_cid");
            int idxBackgroundColor = c.getColumnIndex("background_color");
            int idxReadableWidth = c.getColumnIndex("width");
            int idxReadableHeight = c.getColumnIndex("height");
            int idxMessageDate = c.getColumnIndex("message_date");
            int idxExpungeVersion = c.getColumnIndex("expunge_version");
            int idxSentTime = c.getColumnIndex("sent_time");
            int idxMyLibraryEntryType = c.getColumnIndex("mylibrary_type");
            int idxBaseDir = c.getColumnIndex("base_dir");
            int idxSchedule = c.getColumnIndex("schedule");
            int idxDisableFeature1 = c.getColumnIndex("disable_feature1");
            int idxAdditionalRawData = c.getColumnIndex("additional_raw_data");
            int idxSampleContent = c.getColumnIndex("is_sample_content");
            int idxRenewError = c.getColumnIndex("renew_error");

            while (c.moveToNext()) {
                // The stored integer is an ordinal into PublicationType.values(), so reordering
                // that enum would change how existing rows load. Document and Book rows get the
                // raw additional data through their constructors.
                Publication.PublicationType myLibraryEntryType = Publication.PublicationType.values()[c.getInt(idxMyLibraryEntryType)];

                if (myLibraryEntryType == Publication.PublicationType.Document) {
                    item = new DocumentLibraryItem(c.getString(idxAdditionalRawData));
                } else if (myLibraryEntryType == Publication.PublicationType.Book) {
                    item = new MyLibraryBookItem(c.getString(idxAdditionalRawData));
                } else {
                    item = new MyLibraryItem();
                }

                item.rowId = c.getLong(idxRowId);
                item.issueId = c.getString(idxIssueId);
                item.title = c.getString(idxTitle);
                item.pageCount = c.getInt(idxPageCount);
                item.enableSmart = c.getInt(idxEnableSmart) == 1;
                // parent_name, country and language fill sourceId, ownerName and sectionName. The
                // message parser in syncMessages fills the same fields from the parent-name,
                // country and language elements.
                item.sourceId = c.getString(idxParentName);
                item.ownerName = c.getString(idxCountry);
                item.sectionName = c.getString(idxLanguage);
                // The stored state integer is wrapped in a fresh AtomicInteger for each item.
                item.flagState = new AtomicInteger(c.getInt(idxState));

                // Several license URLs are stored in one column, separated by newlines. Empty
                // pieces are skipped, so "a\n\nb" yields two hosts.
                String licenseUrlStr = c.getString(idxLicenseUrls);
                if (!TextUtils.isEmpty(licenseUrlStr)) {
                    for (String licenseUrls : licenseUrlStr.split("\n")) {
                        if (!TextUtils.isEmpty(licenseUrls)) {
                            item.activationHosts.add(licenseUrls);
                        }
                    }
                }

                item.pageNumber = c.getInt(idxCurrentPage);
                item.certificate = c.getString(idxCertificate);
                // The first-read time comes from the stats table keyed by issue id, not from the
                // item row.
                item.firstReadDate = MyLibraryStatsDbAdapter.getOpenTime(item.issueId);
                item.setProcessing(c.getInt(idxAdvice) == 1);
                item.rightToLeft = c.getInt(idxRightToLeft) == 1;
                item.messageId = c.getLong(idxMessageId);
                item.sentTime = c.getLong(idxSentTime);

                // download_date becomes lastReadDate, parsed with the adapter's per-thread
                // formatter. An empty value or a parse failure leaves lastReadDate unset.
                try {
                    String s = c.getString(idxDownloadDate);
                    if (!TextUtils.isEmpty(s)) {
                        item.lastReadDate = MyLibraryItemDbAdapter.dateFormat.get().parse(s);
                    }
                } catch (Exception ignored) { }
                // expiration_date is parsed into purchaseDate. removeExpiredItems compares that
                // date with the current time to decide expiry.
                try {
                    String s = c.getString(idxExpirationDate);
                    if (!TextUtils.isEmpty(s)) {
                        try {
                            item.purchaseDate = MyLibraryItemDbAdapter.utcTimestampFormat.parse(s);
                        } catch (Exception ignored) { }
                    }
                } catch (Exception ignored) { }

                item.preventCleanup = c.getInt(idxPreventCleanup) == 1;
                item.serviceName = c.getString(idxServiceName);
                // These columns hold text numbers. Integer.parseInt throws NumberFormatException
                // for null as well as for bad text, so either case keeps the field's default.
                try {
                    item.soundDisabled = Integer.parseInt(c.getString(idxSoundDisabled));
                } catch (NumberFormatException ignore) {}
                try {
                    item.languageSupport = Integer.parseInt(c.getString(idxLanguageSupport));
                } catch (NumberFormatException ignore) {}
                try {
                    item.backgroundColor = Integer.parseInt(c.getString(idxBackgroundColor));
                } catch (NumberFormatException ignore) {}
                // When layout_version cannot be parsed, smart-enabled items fall back to version 1
                // and all other items keep the default.
                try {
                    item.layoutVersion = Integer.parseInt(c.getString(idxLayoutVersion));
                } catch (NumberFormatException ignore) {
                    if (item.enableSmart) {
                        item.layoutVersion = 1;
                    }
                }

                String expungeVersion = c.getString(idxExpungeVersion);
                // A null or empty expunge version is stored as "0", so callers never see an empty
                // one.
                item.expungeVersion = TextUtils.isEmpty(expungeVersion) ? "0" : expungeVersion;

                // is_opened feeds starred, and is_vote_disabled (below) feeds compressed. The
                // parser in syncMessages maps the vote element to compressed as well.
                item.starred = c.getInt(idxIsOpened) == 1;
                item.smartflowDisabled = c.getInt(idxIsSmartflowDisabled) == 1;
                item.bookmarksRestricted = c.getInt(idxIsBookmarksRestricted) == 1;
                item.pagePrintingDisabled = c.getInt(idxIsPagePrintingDisabled) == 1;
                item.articlePrintingDisabled = c.getInt(idxIsArticlePrintingDisabled) == 1;
                item.commentsDisabled = c.getInt(idxIsCommentsDisabled) == 1;
                item.articleEmailSharingDisabled = c.getInt(idxIsArticleEmailSharingDisabled) == 1;
                item.diggitDisabled = c.getInt(idxIsDiggitDisabled) == 1;
                item.deliciousDisabled = c.getInt(idxIsDeliciousDisabled) == 1;
                item.facebookDisabled = c.getInt(idxIsFacebookDisabled) == 1;
                item.twitterDisabled = c.getInt(idxIsTwitterDisabled) == 1;
                item.livejournalDisabled = c.getInt(idxIsLiveJournalDisabled) == 1;
                item.wordpressDisabled = c.getInt(idxIsWordpressDisabled) == 1;
                item.evernoteDisabled = c.getInt(idxIsEvernoteDisabled) == 1;
                item.instapaperDisabled = c.getInt(idxIsInstapaperDisabled) == 1;
                item.onenoteDisabled = c.getInt(idxIsOneNoteDisabled) == 1;
                item.translationDisabled = c.getInt(idxIsTranslationDisabled) == 1;
                item.translationDisabledByPublisher = c.getInt(idxIsTranslationDisabledByPublisher) == 1;
                item.copyArticleDisabled = c.getInt(idxIsCopyArticleDisabled) == 1;
                item.compressed = c.getInt(idxIsVoteDisabled) == 1;
                item.encryptionMode = c.getInt(idxEncType);
                item.shortTitle = c.getString(idxSupplementName);
                item.parentCid = c.getString(idxParentCid);
                item.screenshotProtection = c.getInt(idxDisableFeature1);
                // externalId gets the same raw additional data that was passed to the Document or
                // Book constructor above.
                item.externalId = c.getString(idxAdditionalRawData);

                // Width and height are read only when their columns exist. Otherwise the preview
                // size stays unset and the bounds fallback below fills it.
                if (idxReadableWidth >= 0) {
                    item.setPreviewWidth(c.getInt(idxReadableWidth));
                }

                if (idxReadableHeight >= 0) {
                    item.setPreviewHeight(c.getInt(idxReadableHeight));
                }

                item.messageDate = c.getLong(idxMessageDate);

                // When the type column holds a value, it sets the publication type from the same
                // ordinal used above to pick the subclass.
                if (idxMyLibraryEntryType >= 0 && !c.isNull(idxMyLibraryEntryType)) {
                    item.setPublicationType(Publication.PublicationType.values()[c.getInt(idxMyLibraryEntryType)]);
                } else {
                    // Fall back to the catalog; only a missing catalog makes it a newspaper
                    try {
                        NewspaperDao catalog = AppContainer.peekInstance().getCatalogMetaProvider();
                        Publication publication = catalog.findByCid(item.getCid());
                        // A cid not found in the catalog leaves the publication type unset.
                        if (publication != null) {
                            item.setPublicationType(publication.getType());
                        }
                    } catch (NullPointerException ignored) {
                        item.setPublicationType(Publication.PublicationType.Newspaper);
                    }
                }

                // An empty base_dir gives a null local directory, not a File for an empty path.
                String dirPath = c.getString(idxBaseDir);
                File directory = TextUtils.isEmpty(dirPath) ? null : new File(dirPath);
                item.setLocalDir(directory);
                // Progress is reset to zero for every item loaded from the database.
                item.updateProgress(0, false);

                item.setSchedule(c.getString(idxSchedule));

                // Missing or non-positive preview dimensions are taken from the page bounds. They
                // are also written back with updateDimensions, so later loads skip this read.
                if (item.getPreviewWidth() <= 0 || item.getPreviewHeight() <= 0) {
                    PageRegion bounds = Page.readBounds(item);
                    if (bounds != null) {
                        item.setPreviewWidth(bounds.width);
                        item.setPreviewHeight(bounds.height);
                        MyLibraryItemDbAdapter.updateDimensions(item);
                    }
                }

                item.setSampleContent(c.getInt(idxSampleContent) == 1);
                item.setRenewError(c.getInt(idxRenewError) == 1);

                list.add(item);
            }
        } finally {
            // The cursor is closed even when a row throws. In that case the method exits before
            // the assignment below, and items keeps its previous value.
            c.close();
        }

        // The new list is assigned only after the cursor is fully read, so readers never see a
        // half-filled list. Catalog updates run afterwards on the published items.
        items = list;

        for (MyLibraryItem i : list) {
            updateFromCatalog(i);
        }
    }

    /**
     * Deletes reported-stats rows whose issue id is not in the current item list. Example: items A
     * and B, reported A and C, so only C is deleted.
     */
    private void deleteStaleIssues() {
        HashSet<String> current = new HashSet<>();
        List<MyLibraryItem> items = getItemsCopy();

        for (MyLibraryItem item : items) {
            current.add(item.getIssueId());
        }

        List<String> list = new ArrayList<>();
        // A null cursor returns before anything is deleted.
        Cursor c = MyLibraryStatsDbAdapter.queryReported();
        if (c == null) {
            return;
        }

        try {
            int index = c.getColumnIndex("issue_id");

            while (c.moveToNext()) {
                list.add(c.getString(index));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            c.close();
        }

        for (String id : list) {
            if (!current.contains(id)) {
                MyLibraryStatsDbAdapter.deleteReported(id);
            }
        }
    }

    /**
     * Returns the first item, in list order, whose issue id starts with the prefix, or null.
     * syncMessages calls it with the first 12 characters of an incoming issue id.
     */
    private MyLibraryItem findByIssuePrefix(String issuePrefix) {
        itemsLock.readLock().lock();
        try {
            for (MyLibraryItem item : this.loadedItems()) {
                if (item.getIssueId().startsWith(issuePrefix)) {
                    return item;
                }
            }
            return null;
        } finally {
            itemsLock.readLock().unlock();
        }
    }

    /**
     * -1 in either languageSupport or backgroundColor marks catalog data as missing, and a catalog
     * hit fills both and saves the item. A non-positive catalog color is stored as 0. A catalog
     * miss leaves both at -1, so the lookup is tried again on every load.
     */
    private void updateFromCatalog(MyLibraryItem item) {
        if (item.languageSupport == -1 || item.backgroundColor == -1) {
            NewspaperDao catalog = AppContainer.peekInstance().getCatalogMetaProvider();
            Publication newspaper = catalog.findByCid(item.getCid());

            if (newspaper != null) {
                item.languageSupport = newspaper.isLanguageSupported() ? 1 : 0;
                item.backgroundColor = newspaper.getColor() > 0 ? newspaper.getColor() : 0;

                MyLibraryItemDbAdapter.update(item);
            }
        }
    }

    /**
     * Double-checked lazy load, synchronized on the lock object's own monitor rather than on its
     * read or write lock. If loadItems leaves items null because of a null cursor, the next call
     * tries the load again.
     */
    private List<MyLibraryItem> loadedItems() {
        if (items == null) {
            synchronized (itemsLock) {
                if (items == null) {
                    loadItems();
                    // The pruning task runs on the shared executor. By the time it calls
                    // loadedItems, items is normally set, so it reuses the loaded list.
                    refreshItemsAsync();
                }
            }
        }

        return items;
    }

    /**
     * Changes the list it is given. Both callers pass a fresh copy, so the items.remove calls here
     * land only in that copy. deleteIssue is what acts on each item itself.
     */
    private static void removeExpiredItems(List<MyLibraryItem> items) {
        // Guard against null list and return early.
        if (items == null || items.isEmpty()) {
            return;
        }
        String title = "MyLibraryCatalog";
        long currentTime = System.currentTimeMillis();
        boolean changed = false;

        Context context = AppContainer.peekInstance().getAppContext();
        // The expiry period in days comes from a string resource. It falls back to 14 when the
        // string does not parse as an integer.
        String expirationDays = context.getString(StringIds.issue_expiration_days);
        int readDays = Values.parseIntOrDefault(expirationDays, 14);

        // Network state is read once and used for the whole pass. The first two passes act only
        // when offline.
        boolean online = NetworkMonitor.isNetworkConnected();
        // Each pass loops over a snapshot so that removing from items inside the loop cannot
        // disturb the iteration.
        List<MyLibraryItem> itemsCopy = new ArrayList<>(items);
        for (MyLibraryItem item : itemsCopy) {
            // The first pass looks only at processing items that are not thumbnail-only.
            if (item.isThumbnailOnly() || !item.isProcessing()) {
                continue;
            }

            if (!online) {
                boolean expired = false;
                // A purchaseDate earlier than now marks the item expired. This date is the parsed
                // expiration-date from the message or the database column.
                if (item.getPurchaseDate() != null && item.getPurchaseDate().getTime() < currentTime) {
                    expired = true;
                }

                if (!expired && item.getLastReadDate() != null) {
                    // Expiry is the issue date plus readDays whole days. The cast to long keeps
                    // the product from overflowing: 14 days is 14*24*60*60*1000 = 1,209,600,000
                    // ms. This check runs only when the item has a last-read date.
                    long staleTime = item.getIssueDate().getTime() + ((long) readDays) * 24 * 60 * 60 * 1000L;
                    if (staleTime < currentTime) {
                        expired = true;
                    }
                }

                if (expired) {
                    item.deleteIssue();
                    items.remove(item);
                    changed = true;
                }
            }
        }

        itemsCopy = new ArrayList<>(items);
        for (MyLibraryItem item : itemsCopy) {
            // The second pass handles recent items, and only while offline.
            if (!item.isRecent() || online) {
                continue;
            }

            // When the grace-period check returns true, the item is deleted whatever its purchase
            // date. The check is repeated for each recent item.
            boolean tamperedClock = AccessChecker.isWithinGracePeriod(AppContainer.peekInstance().getAppContext());
            boolean expired = item.getPurchaseDate().getTime() < currentTime;

            if (tamperedClock || expired) {
                Logger.d(title, "Deleting item because of clock: " + tamperedClock + " expiration: " + expired);
                item.deleteIssue();
                items.remove(item);
                changed = true;
            }
        }

        // Remove pending items of titles that already have a settled item
        HashSet<String> active = new HashSet<>();
        itemsCopy = new ArrayList<>(items);
        // A settled item is one that is neither processing nor synced. Its cid goes into the set
        // that the next pass checks.
        for (MyLibraryItem item : itemsCopy) {
            if (!item.isProcessing() && !item.isSynced()) {
                active.add(item.getCid());
            }
        }

        itemsCopy = new ArrayList<>(items);
        for (MyLibraryItem item : itemsCopy) {
            // Example: cid X has one settled item and one processing item, so the processing one
            // is deleted. Thumbnail-only items are never deleted here.
            if (item.isThumbnailOnly() || !item.isProcessing() || !active.contains(item.getCid())) {
                continue;
            }

            item.deleteIssue();
            items.remove(item);
            changed = true;
        }

        // Keep at most maxIssues items per title, newest first
        if (!items.isEmpty()) {
            // A value of zero or less turns off the per-title cap.
            int maxIssues = AppContainer.peekInstance().getUserProvider().getMaxIssues();
            if (maxIssues > 0) {
                Hashtable<String, ArrayList<MyLibraryItem>> itemsByCid = new Hashtable<>();
                ArrayList<MyLibraryItem> dateSorted = new ArrayList<>(items);
                // Items are walked in IssueDateComparator order, and each cid keeps its first
                // maxIssues eligible items. Example: maxIssues 2 and three eligible items of one
                // cid, so the third in that order is deleted. Thumbnail-only, processing and
                // synced items are skipped and do not count toward the cap.
                Collections.sort(dateSorted, new IssueDateComparator());

                for (MyLibraryItem item : dateSorted) {
                    if (item.isThumbnailOnly() || item.isProcessing() || item.isSynced()) {
                        continue;
                    }

                    ArrayList<MyLibraryItem> eligibleForThisCid = itemsByCid.get(item.getCid());
                    if (eligibleForThisCid == null) {
                        eligibleForThisCid = new ArrayList<>();
                        itemsByCid.put(item.getCid(), eligibleForThisCid);
                    }

                    if (eligibleForThisCid.size() >= maxIssues) {
                        item.deleteIssue();
                        items.remove(item);
                        changed = true;
                    } else {
                        eligibleForThisCid.add(item);
                    }
                }
            }
        }

        // One event is posted for the whole call, and only if some pass removed an item.
        if (changed) {
            RxBus.getInstance().post(new ItemDownloadEvent());
        }
    }

    /**
     * Runs the synchronized syncServiceWithFlag on the calling thread. syncServiceAsync places
     * that call on the io scheduler.
     */
    private void runSyncService(Service source, boolean generateThumbnails) {
        syncServiceWithFlag(source, generateThumbnails);
    }

    /**
     * Note the argument order is reversed from runSyncService. onErrorComplete turns a failing
     * service into a normal completion, so the concatMap chain in syncAllReactive goes on to the
     * next service.
     */
    private CompletableSource syncServiceAsync(boolean generateThumbnails, Service source) {
        return Completable.fromAction(() -> runSyncService(source, generateThumbnails))
                      .subscribeOn(Schedulers.io())
                      .onErrorComplete();
    }

    /**
     * Does not touch the list if it has not been loaded yet. The event is posted in either case,
     * after the write lock is released.
     */
    public void removeItem(MyLibraryItem item) {
        itemsLock.writeLock().lock();
        try {
            if (items != null) {
                items.remove(item);
            }
        } finally {
            itemsLock.writeLock().unlock();
        }
        RxBus.getInstance().post(new ItemDownloadEvent());
    }

    /**
     * Like removeItem, the list is changed only when it is already loaded, and the event is posted
     * in either case.
     */
    public void addItem(MyLibraryItem item) {
        itemsLock.writeLock().lock();
        try {
            if (items != null) {
                items.add(item);
            }
        } finally {
            itemsLock.writeLock().unlock();
        }
        RxBus.getInstance().post(new ItemDownloadEvent());
    }

    /**
     * In the background, prunes a copy of the loaded list and then clears stats rows for issues
     * that are no longer present.
     */
    public void refreshItemsAsync() {
        TaskExecutor.getShared().execute(new TaskExecutor.CancellableTask("MyLibraryCatalog getItemsList") {

            @Override
            public void run() {
                List<MyLibraryItem> list = loadedItems();
                if (list != null) {
                    MyLibraryEvents.removeExpiredItems(new ArrayList<>(list));
                    deleteStaleIssues();
                }
            }
        });
    }

    /**
     * Calls deleteIssue on each item of a snapshot. It does not remove items from the list itself.
     * deleteStaleIssues then compares reported stats against whatever the list holds afterwards.
     */
    public void deleteAllAsync() {
        TaskExecutor.getShared()
                    .execute(new TaskExecutor.CancellableTask("MyLibraryCatalog deleteAll") {
                        @Override
                        public void run() {
                            List<MyLibraryItem> itemsCopy = getItemsCopy();
                            for (MyLibraryItem item : itemsCopy) {
                                item.deleteIssue();
                            }

                            deleteStaleIssues();
                        }
                    });
    }

    /**
     * Full issue-id match, ignoring case. The stats-response listener in syncMessages uses it to
     * refresh firstReadDate.
     */
    public MyLibraryItem findByKeyIgnoreCase(String key) {
        itemsLock.readLock().lock();
        try {
            for (MyLibraryItem item : this.loadedItems()) {
                if (item.getIssueId()
                        .equalsIgnoreCase(key)) {
                    return item;
                }
            }
            return null;
        } finally {
            itemsLock.readLock().unlock();
        }
    }

    /**
     * Builds the key as the cid plus the date as yyyyMMdd, lower-cases it, and returns the first
     * item whose lower-cased issue id starts with it. Example: cid "ABC" gives "abc" followed by
     * eight date digits. An empty cid or null date returns null without reading the list.
     */
    public MyLibraryItem findByCidAndDate(String cid, Date date) {
        if (TextUtils.isEmpty(cid) || date == null) {
            return null;
        }
        itemsLock.readLock()
                 .lock();
        try {
            String key;
            // Held only while formatting, because the formatter is shared by all calls on this
            // object.
            synchronized (issueDateFormat) {
                key = cid + issueDateFormat.format(date);
            }
            key = key.toLowerCase();

            for (MyLibraryItem item : this.loadedItems()) {
                if (item.getIssueId()
                        .toLowerCase()
                        .startsWith(key)) {
                    return item;
                }
            }
            return null;
        } finally {
            itemsLock.readLock()
                     .unlock();
        }
    }

    /**
     * Scans a snapshot, so no lock is held during the loop. Null entries are skipped.
     */
    public MyLibraryItem findById(long id) {
        for (MyLibraryItem item : getItemsCopy()) {
            if (item != null && item.getRowId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Matches on the item's message id, comparing its long value with the argument.
     */
    public MyLibraryItem findByParentId(long id) {
        itemsLock.readLock().lock();
        try {
            for (MyLibraryItem item : this.loadedItems()) {
                if (item.getMessageId().longValue() == id) {
                    return item;
                }
            }
            return null;
        } finally {
            itemsLock.readLock().unlock();
        }
    }

    /**
     * An empty cid returns an empty list. Otherwise it returns a new list of every item with
     * exactly that cid, in list order.
     */
    public List<MyLibraryItem> getByCid(String cid) {
        List<MyLibraryItem> byCid = new ArrayList<>();
        if (TextUtils.isEmpty(cid)) {
            return byCid;
        }

        itemsLock.readLock().lock();
        try {
            for (MyLibraryItem item : this.loadedItems()) {
                if (item.getCid().equals(cid)) {
                    byCid.add(item);
                }
            }
        } finally {
            itemsLock.readLock().unlock();
        }

        return byCid;
    }

    /**
     * Returns a new list each time, and an empty one when loading produced nothing, so callers can
     * iterate it without holding the lock.
     */
    public List<MyLibraryItem> getItemsCopy() {
        itemsLock.readLock().lock();
        try {
            List<MyLibraryItem> list = loadedItems();
            if (list == null) {
                list = new ArrayList<>(0);
            }
            return new ArrayList<>(list);
        } finally {
            itemsLock.readLock().unlock();
        }
    }

    /**
     * Syncs each service in turn on the calling thread, with fresh lists for each.
     * generateThumbnails picks between the repository's full service list and the account's active
     * services. The finally clears the flag even if a sync throws.
     */
    public void syncAll(boolean generateThumbnails, boolean isPeriodic) {
        synchronized (MyLibraryEvents.class) {
            if (syncInProgress) {
                return;
            }
            syncInProgress = true;
        }
        try {
            List<Service> services;
            if (generateThumbnails) {
                services = serviceSource.getAllServices();
            } else {
                services = AppContainer.peekInstance().getAccount().getActiveServices();
            }
            if (!services.isEmpty()) {
                for (Service source : services) {
                    syncMessages(source, generateThumbnails, new ArrayList<>(), new ArrayList<>(), isPeriodic);
                }
            }
        } finally {
            syncInProgress = false;
        }
    }

    /**
     * Synchronized on this instance, as is syncMessages, so calls on one instance run one at a
     * time.
     */
    public synchronized boolean syncService(Service service) {
        return syncServiceWithFlag(service, false);
    }

    /**
     * Discards the new and updated lists after the merge. The caller only gets back whether the
     * request succeeded.
     */
    public synchronized boolean syncServiceWithFlag(Service service, boolean generateThumbnails) {
        List<MyLibraryItem> newIssues = new ArrayList<>();
        List<MyLibraryItem> updatedIssues = new ArrayList<>();
        return syncMessages(service, generateThumbnails, newIssues, updatedIssues, false);
    }

    /**
     * Builds a request carrying unreported stats and registers SAX listeners. These fill
     * newIssue.value for the message being parsed, or leave it null for messages that are only
     * deleted. After the request it merges new and updated items into the database and list, then
     * prunes and posts events. The returned flag covers only the request.
     */
    protected synchronized boolean syncMessages(final Service service, boolean generateThumbnails, final List<MyLibraryItem> newIssues, final List<MyLibraryItem> updatedIssues, boolean isPeriodic) {
        final MutableRef<MyLibraryItem> newIssue = new MutableRef<>();
        final List<Long> forRemovalIDs = new ArrayList<>();
        final Map<UUID, String> forSendTimes = new HashMap<>();
        final String requestName = "get-messages";

        HttpRequestHelper http = new HttpRequestHelper(requestName);
        StringBuilder statsXml = new StringBuilder();
        // Each unreported row becomes an open element with a random UUID mapped to its issue id,
        // so the response's open-reports-result can be matched back. Example: two rows give a
        // print-reports element with two opens.
        Cursor c = MyLibraryStatsDbAdapter.queryUnreported();

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    statsXml.append("<print-reports>");
                    int idxIssueId = c.getColumnIndex("issue_id");
                    int idxOpenTime = c.getColumnIndex("open_time");

                    while (c.moveToNext()) {
                        String id = c.getString(idxIssueId);
                        String time = c.getString(idxOpenTime);
                        UUID uuid = UUID.randomUUID();
                        forSendTimes.put(uuid, id);
                        String data = String.format("<open guid=\"%s\" issueid=\"%s\" datetime=\"%s\" />", uuid, id, time);
                        statsXml.append(data);
                    }
                    statsXml.append("</print-reports>");
                }
            } finally {
                c.close();
            }
        }

        // The thumbnail width element is always sent, with or without stats.
        statsXml.append("<thumbnail-width>768</thumbnail-width>");
        http.setExtraContent(statsXml.toString());
        // An open entry with status "1" and a known guid marks its issue reported and refreshes
        // firstReadDate on the loaded item. Any other status, a missing attribute or an unknown
        // guid is ignored.
        Element openReports = http.getResponseElement().getChild("open-reports-result");
        openReports.getChild("open").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                String status = attributes.getValue("status");
                String guidStr = attributes.getValue("guid");
                UUID guid = guidStr != null ? UUID.fromString(guidStr) : null;

                if (status != null && guid != null && status.equals("1")) {
                    String issueId = forSendTimes.get(guid);
                    if (issueId != null) {
                        MyLibraryStatsDbAdapter.markReported(issueId);
                        MyLibraryItem item = findByKeyIgnoreCase(issueId);
                        if (item != null) {
                            item.firstReadDate = MyLibraryStatsDbAdapter.getOpenTime(issueId);
                        }
                    }
                }
            }
        });

        // Starts at the current time and goes up by one for each message. Example: base T gives
        // T+1 and T+2 to two messages, so messageDate values within one response are distinct and
        // follow document order.
        final MutableRef<Long> nowUtcTimeMillis = new MutableRef<>();
        nowUtcTimeMillis.value = System.currentTimeMillis();
        // Created inside each call rather than shared, so it needs no lock.
        final SimpleDateFormat timeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

        Element message = http.getResponseElement().getChild("message");

        message.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attr) {
                nowUtcTimeMillis.value = nowUtcTimeMillis.value + 1;

                String type = attr.getValue("type");
                long messageId = Long.parseLong(attr.getValue("id"));

                // Both types create a new item. Only the purchase-advise type marks it as
                // processing. The message id is queued for deletion only when the target list
                // exists.
                if (type.equalsIgnoreCase("newspaper") || type.equalsIgnoreCase("newspaper-purchase-advise")) {
                    if (newIssues == null) {
                        newIssue.value = null;
                    } else {
                        newIssue.value = new MyLibraryItem();
                        newIssue.value.setProcessing(type.equalsIgnoreCase("newspaper-purchase-advise"));
                        newIssues.add(newIssue.value);
                        forRemovalIDs.add(messageId);
                    }
                } else if (type.equalsIgnoreCase("newspaper-update")) {
                    if (updatedIssues == null) {
                        newIssue.value = null;
                    } else {
                        newIssue.value = new MyLibraryItem();
                        updatedIssues.add(newIssue.value);
                        forRemovalIDs.add(messageId);
                    }
                } else {
                    // other message types are only deleted
                    newIssue.value = null;
                    forRemovalIDs.add(messageId);
                }

                // Fields shared by every created item are filled at the start tag. The child
                // listeners below fill the rest as their end tags arrive.
                if (newIssue.value != null) {
                    newIssue.value.messageId = messageId;
                    try {
                        // A sent-time that fails to parse is printed and leaves sentTime at its
                        // default.
                        newIssue.value.sentTime = timeFormat.parse(attr.getValue("sent-time")).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    newIssue.value.serviceName = service.getName();
                    newIssue.value.messageDate = nowUtcTimeMillis.value;
                }
            }
        });

        // The issue id also looks up any recorded open time for that issue in the stats table.
        message.getChild("issue-id").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.issueId = body;
                    newIssue.value.firstReadDate = MyLibraryStatsDbAdapter.getOpenTime(body);
                }
            }
        });

        message.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.title = body;
                }
            }
        });

        // Integer.parseInt is used here without whitespace stripping, unlike sound-disabled.
        message.getChild("pages").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.pageCount = Integer.parseInt(body);
                }
            }
        });

        // Boolean.parseBoolean gives true only for "true", in any letter case. Any other text
        // gives false.
        message.getChild("enable-smart").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.enableSmart = Boolean.parseBoolean(body);
                }
            }
        });

        message.getChild("parent-name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.sourceId = body;
                }
            }
        });

        message.getChild("supplement-name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.shortTitle = body;
                }
            }
        });

        message.getChild("parent-cid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.parentCid = body;
                }
            }
        });

        // All whitespace is removed, so " en \n" is stored as "en". language below does the same.
        message.getChild("country").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.ownerName = body.replaceAll("\\s", "");
                }
            }
        });

        message.getChild("language").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.sectionName = body.replaceAll("\\s", "");
                }
            }
        });

        // Whitespace is removed before parsing, so " 1 " parses as 1.
        message.getChild("sound-disabled").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.soundDisabled = Integer.parseInt(body.replaceAll("\\s", ""));
                }
            }
        });

        // This and the following flag listeners set true only when the body is exactly "1". "true"
        // or " 1" gives false.
        message.getChild("smartflow-disabled").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.smartflowDisabled = "1".equals(body);
                }
            }
        });

        message.getChild("bookmarks-restricted").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.bookmarksRestricted = "1".equals(body);
                }
            }
        });

        message.getChild("page-printing-disabled").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.pagePrintingDisabled = "1".equals(body);
                }
            }
        });

        message.getChild("article-printing-disabled").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.articlePrintingDisabled = "1".equals(body);
                }
            }
        });

        message.getChild("comments-disabled").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.commentsDisabled = "1".equals(body);
                }
            }
        });

        message.getChild("article-email-sharing-disabled").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.articleEmailSharingDisabled = "1".equals(body);
                }
            }
        });

        message.getChild("diggit-disabled").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.diggitDisabled = "1".equals(body);
                }
            }
        });

        message.getChild("delicious-disabled").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.deliciousDisabled = "1".equals(body);
                }
            }
        });

        message.getChild("facebook-disabled").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.facebookDisabled = "1".equals(body);
                }
            }
        });

        message.getChild("twitter-disabled").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.twitterDisabled = "1".equals(body);
                }
            }
        });

        message.getChild("livejournal-disabled").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.livejournalDisabled = "1".equals(body);
                }
            }
        });

        message.getChild("wordpress-disabled").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.wordpressDisabled = "1".equals(body);
                }
            }
        });

        message.getChild("evernote-disabled").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.evernoteDisabled = "1".equals(body);
                }
            }
        });

        message.getChild("instapaper-disabled").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.instapaperDisabled = "1".equals(body);
                }
            }
        });

        message.getChild("onenote-disabled").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.onenoteDisabled = "1".equals(body);
                }
            }
        });

        message.getChild("translation-disabled").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.translationDisabled = "1".equals(body);
                }
            }
        });

        message.getChild("translation-disabled-by-publisher").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.translationDisabledByPublisher = "1".equals(body);
                }
            }
        });

        message.getChild("copy-article-disabled").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.copyArticleDisabled = "1".equals(body);
                }
            }
        });

        // The vote element sets compressed. loadItems reads the same field from is_vote_disabled.
        message.getChild("vote").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    newIssue.value.compressed = "1".equals(body);
                }
            }
        });

        // The body is a base URL that gets client version, activation number, hashed device id,
        // the same 768 thumbnail width sent in the request, and a size bucket appended. The bucket
        // input is the thumbnail dimension in pixels divided by display density. Example: 240 px
        // at density 2.0 gives 120. Each URL becomes one activation host, which loadItems reads
        // back from the newline-separated column.
        message.getChild("get-license-url3").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value != null) {
                    String licenseUrl = String.format(Locale.US, "%s&clientVer=%s&activationNumber=%s&ClientNumber=%d" + "&ClientAddress=00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00&thumbnailWidth=%d" + "&optionalParameters=true||%s|1&statistics=",
                            body,
                            AppContainer.peekInstance().getSettings().getClientVersion(),
                            service.getActivationNumber(),
                            AppContainer.peekInstance().getSettings().hashCodeOfDeviceId(),
                            768,
                            ImageSizeBuckets.nearestSmallSize((int) (AppContainer.peekInstance().getAppContext()
                                    .getResources()
                                    .getDimensionPixelOffset(DimenIds.thumbnail_size) / DisplayUtils.density)));
                    newIssue.value.activationHosts.add(licenseUrl);
                }
            }
        });

        // The date is parsed as yyyy-MM-dd into purchaseDate, which removeExpiredItems compares
        // with the current time. A parse failure is printed and leaves the field unset.
        message.getChild("expiration-date").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(final String body) {
                if (newIssue.value == null) {
                    return;
                }
                try {
                    newIssue.value.purchaseDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(body);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        boolean success;
        try {
            // After the request returns, forRemovalIDs holds the ids gathered by the message
            // listener. Deleting them is handed to the executor with a copy, because the list is
            // cleared right after.
            http.request(service);
            if (!forRemovalIDs.isEmpty()) {
                final List<Long> removalsCopy = new ArrayList<>(forRemovalIDs);
                final String endpoint = "Delete messages";
                TaskExecutor.getShared().execute(new TaskExecutor.CancellableTask(endpoint) {
                    @Override
                    public void run() {
                        try {
                            IssueApi.deleteMessages(service, removalsCopy);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // True means only that the request and the scheduling did not throw. The merge below
            // runs either way, on whatever the listeners gathered.
            success = true;
        } catch (Throwable t) {
            t.printStackTrace();
            success = false;
        }

        forRemovalIDs.clear();

        boolean itemsChanged = false;
        if (newIssues != null && !newIssues.isEmpty()) {
            // Incoming items are merged in IssueDateComparator order.
            Collections.sort(newIssues, new IssueDateComparator());

            for (int i = 0; i < newIssues.size(); i++) {
                MyLibraryItem item = newIssues.get(i);
                // The catalog lookup is scoped to this service. A hit sets type, schedule,
                // language support and color, with a non-positive color stored as 0, so
                // updateFromCatalog has nothing left to do for these items.
                NewspaperDao catalog = AppContainer.peekInstance().getCatalogMetaProvider();
                Publication newspaper = catalog.findByCid(service, item.getCid());

                if (newspaper != null) {
                    item.setPublicationType(newspaper.getType());
                    item.setSchedule(newspaper.getSchedule());
                    item.languageSupport = newspaper.isLanguageSupported() ? 1 : 0;
                    item.backgroundColor = newspaper.getColor() > 0 ? newspaper.getColor() : 0;
                }

                // first if clause is executed only if item was added before
                MyLibraryItem found = findByIssuePrefix(item.issueId
                                                            .substring(0, 12));

                // Issues are matched on their first 12 characters, so two ids that differ only
                // after that count as the same slot. A match that is not processing is left
                // untouched and the incoming item is dropped.
                if (found != null) {
                    // The incoming item takes over the processing row: its row id and message id,
                    // plus the older messageDate and sentTime when positive. It is then saved and
                    // replaces the old object in the list.
                    if (found.isProcessing()) {
                        item.rowId = found.rowId;
                        item.messageId = found.messageId;
                        if (found.messageDate > 0) {
                            item.messageDate = found.messageDate;
                        }
                        if (found.sentTime > 0) {
                            item.sentTime = found.sentTime;
                        }
                        MyLibraryItemDbAdapter.update(item);

                        item.clearDirectory();

                        itemsLock.writeLock().lock();
                        loadedItems().remove(found);
                        loadedItems().add(item);
                        itemsLock.writeLock().unlock();
                    }
                } else {
                    // With no match, the item gets a local directory and a database row, and its
                    // rowId is set from the insert before it is added to the list.
                    item.updateLocalDir();

                    long id = MyLibraryItemDbAdapter.insert(item);
                    item.rowId = id;

                    item.clearDirectory();
                    newIssues.add(item);
                    itemsLock.writeLock().lock();
                    loadedItems().add(item);
                    itemsLock.writeLock().unlock();
                }
            }
            // Set whenever new items arrived, even if none of them were merged.
            itemsChanged = true;
        }

        if (updatedIssues != null && !updatedIssues.isEmpty()) {
            Collections.sort(updatedIssues, new IssueDateComparator());

            for (int i = 0; i < updatedIssues.size(); i++) {
                MyLibraryItem item = updatedIssues.get(i);
                // Update messages use the same 12-character match. An update with no match is
                // ignored and does not set itemsChanged.
                MyLibraryItem found = findByIssuePrefix(item.issueId
                                                            .substring(0, 12));

                if (found != null) {
                    // The same full id means the issue stays and only its layout is cleared. A
                    // different id means the old issue is deleted and the new one inserted,
                    // keeping the old positive messageDate and sentTime.
                    if (found.getIssueId()
                             .equals(item.getIssueId())) {
                        found.clearLayout();
                    } else {
                        if (found.messageDate > 0) {
                            item.messageDate = found.messageDate;
                        }
                        if (found.sentTime > 0) {
                            item.sentTime = found.sentTime;
                        }

                        // The write lock covers the delete, the insert and the list add, so
                        // readers never see the slot empty partway through.
                        itemsLock.writeLock()
                                 .lock();
                        found.deleteIssue();
                        long id = MyLibraryItemDbAdapter.insert(item);
                        item.rowId = id;
                        loadedItems().add(item);
                        itemsLock.writeLock()
                                 .unlock();
                    }
                    itemsChanged = true;
                }
            }
        }

        // Runs only when ad display is on. Ads are fetched for the account's current service, not
        // the service being synced, and applied to every loaded item while the write lock is held.
        // Failures are printed, and the items keep whatever was applied before the failure.
        if (AppContainer.peekInstance().getCoreServices().getAdvertisementSettings().isAdvertisementDisplayEnabled()) {
            itemsLock.writeLock()
                     .lock();
            try {
                List<NewsstandAd> allAds = AdPlasticBagApi.fetchAdPlasticBags(AppContainer.peekInstance()
                                                                                          .getAccount()
                                                                                          .getCurrentService(), loadedItems());
                for (MyLibraryItem item : loadedItems()) {
                    NewsstandAd.applyAds(allAds, item);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            itemsLock.writeLock()
                     .unlock();
        }

        if (itemsChanged) {
            // Pruning works on a copy, and its own event is posted only if it removed something.
            removeExpiredItems(new ArrayList<>(loadedItems()));

            // ItemRefreshEvent is posted only when update messages arrived. ItemDownloadEvent is
            // posted for any change. A periodic sync skips the download manager refresh.
            if (updatedIssues != null && !updatedIssues.isEmpty()) {
                RxBus.getInstance().post(new ItemRefreshEvent());
            }
            RxBus.getInstance().post(new ItemDownloadEvent());
            if (!isPeriodic) {
                AppContainer.peekInstance().getDownloadManager().refresh(-1L);
            }
        }

        return success;
    }


    /**
     * Syncs the account's active services, not the repository's full list.
     */
    public void syncAllAsync() {
        syncAllReactive(false);
    }

    /**
     * Same guard as syncAll, but the services are synced one after another through
     * concatMapCompletable, each on the io scheduler, and this call returns without waiting. The
     * flag is cleared when the chain completes or errors.
     */
    public void syncAllReactive(boolean useLocalSources) {
        synchronized (MyLibraryEvents.class) {
            if (syncInProgress) {
                return;
            }
            syncInProgress = true;
        }
        List<Service> services;
        if (useLocalSources) {
            services = serviceSource.getAllServices();
        } else {
            services = AppContainer.peekInstance().getAccount().getActiveServices();
        }
        // With no services the flag is cleared at once, because no chain is started to clear it.
        if (services.isEmpty()) {
            syncInProgress = false;
        } else {
            Observable.fromIterable(services)
                    .concatMapCompletable(service -> syncServiceAsync(useLocalSources, service))
                    .subscribe(() -> {
                        syncInProgress = false;
                    }, throwable -> {
                        syncInProgress = false;
                        throwable.printStackTrace();
                    });
        }
    }

    /**
     * Posted after list changes: addItem, removeItem, removeExpiredItems when it removed
     * something, and syncMessages when items changed.
     */
    public static class ItemDownloadEvent {
    }

    /**
     * Posted only by syncMessages, and only when update messages were received and items changed.
     */
    public static class ItemRefreshEvent {
    }
}
