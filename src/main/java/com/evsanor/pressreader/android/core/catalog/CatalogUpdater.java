/*
 * Keeps one service's stored catalog fresh. checkForUpdates decides between a full update, an
 * item-only refresh, or nothing, based on time stamps in shared preferences, locale language and
 * hotzone state. startUpdate combines the parsed catalog, a subscription refresh, the optional
 * custom catalog and latest-issue info, then posts the result on RxBus. resetCatalog wipes every
 * table row for the service. The volatile flags updating, loadingItems and deletePending
 * coordinate overlapping calls, and stopped halts retries after a reset.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.autodelivery.AutoDeliveryManager;
import com.evsanor.pressreader.android.core.catalog.bundles.storage.BundlesTable;
import com.evsanor.pressreader.android.core.catalog.bundles.storage.NewspapersToBundlesTable;
import com.evsanor.pressreader.android.core.catalog.db.CategoriesTable;
import com.evsanor.pressreader.android.core.catalog.db.CountriesTable;
import com.evsanor.pressreader.android.core.catalog.db.LatestDateTable;
import com.evsanor.pressreader.android.core.catalog.db.MyLibraryRecentOrdersTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperGroupTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperSupplementTable;
import com.evsanor.pressreader.android.core.events.CatalogIssueList;
import com.evsanor.pressreader.android.core.events.CatalogIssues;
import com.evsanor.pressreader.android.core.hotspot.HotZoneManager;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.IssueApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.util.xml.XmlNode;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CatalogUpdater {
    private final Service service;
    /**
     * True from the start of a full update until its success or error handler runs. It keeps
     * startUpdate from running twice at once.
     */
    private volatile boolean updating;
    /**
     * Set when an item fetch is built and cleared by saveItems or an error handler. While true,
     * loadItemsOnce yields an empty list instead of fetching again.
     */
    private volatile boolean loadingItems;
    /**
     * Set by resetCatalog while an update runs, so the success handler performs the wipe
     * afterwards.
     */
    private volatile boolean deletePending;
    /**
     * Null means unknown and is queried again from the database. A successful update nulls it and
     * a reset sets it to true.
     */
    private Boolean emptyCache;

    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The constructor runs the update check, so creating an updater can start network work at
     * once.
     */
    CatalogUpdater(Service service) {
        this.service = service;
        checkForUpdates(false);
    }

    /**
     * While an update runs, this re-posts itself every 100 ms on the main handler until the update
     * finishes, then starts a new one.
     */
    public void scheduleUpdate() {
        if (stopped) {
            return;
        }

        if (updating) {
            MainThreadHandler.getMainHandler().postDelayed(this::scheduleUpdate, 100L);
        } else {
            startUpdate();
        }
    }

    /**
     * Set only by resetCatalog and never cleared in this class. Once set, scheduleUpdate and
     * scheduleRetry do nothing. startUpdate does not check it.
     */
    private boolean stopped;

    public void startUpdate() {
        if (updating) {
            return;
        }

        // With no connection no update starts, and a retry is scheduled instead.
        if (NetworkMonitor.isNetworkConnected()) {
            updating = true;

            // The subscription refresh is waited for and its value dropped. Custom catalog entries
            // are then merged in.
            final Single<List<Publication>> base = new CatalogParser(this)
                    .fetchAndParse()
                    .zipWith(AutoDeliveryManager.refreshSubscriptions(), (publications, refreshed) -> publications)
                    .flatMap(this::mergeCustomCatalog)
                    .observeOn(Schedulers.computation());

            // Offline services derive item updates from the parsed list itself. Online services
            // zip with a separate item fetch that starts from an empty list.
            disposables.add((service.isOffline() ? base.flatMap(this::refreshItems)
                    : base.zipWith(loadItemsOnce(), new ListMergeFunction(this))).subscribe(
                    list -> {
                        // Cleared before the deletePending check so that resetCatalog takes its
                        // wiping branch rather than flagging again.
                        updating = false;

                        if (deletePending) {
                            resetCatalog();
                        } else {
                            // Forces the next isCatalogEmpty call to query the database again.
                            emptyCache = null;
                            // Storing the language lets checkForUpdates detect a locale change and
                            // force a new update.
                            AppContainer.peekInstance().getUserProvider().getPreferences().edit()
                                    .putLong("CatalogUpdateDate_" + service.getId(), new Date().getTime())
                                    .putString("ITEMS_UPDATE_DATE_LANGUAGE_" + service.getId(), currentLanguage())
                                    .apply();
                            postCatalogUpdated(list);
                        }
                    },
                    throwable -> {
                        // Both flags are cleared so the retry, one minute later unless stopped,
                        // can fetch items again.
                        Logger.error("Catalog", throwable);
                        scheduleRetry();
                        updating = false;
                        loadingItems = false;
                    }));
        } else {
            scheduleRetry();
        }
    }

    /**
     * Runs fetchCatalogUpdates on the parsed list and hands both lists to CatalogMerger, which
     * saves the updates and yields the parsed list.
     */
    private SingleSource<List<Publication>> refreshItems(List<Publication> list) {
        return Single.just(list).zipWith(fetchCatalogUpdates(list), new CatalogMerger(this));
    }

    /**
     * When custom categories are disabled, this yields an empty list so the merge step still
     * completes.
     */
    private Single<List<CustomCatalogXmlLoader.Publication>> loadCustomCatalog() {
        if (AppContainer.peekInstance().getCoreServices().getCatalogSettings().isCustomCategoriesEnabled()) {
            return new CustomCatalogXmlLoader(this).loadPublications();
        }

        return Single.just(Collections.emptyList());
    }

    /**
     * Retries a full update after 60000 ms, one minute, on the main handler.
     */
    private void scheduleRetry() {
        if (!stopped) {
            MainThreadHandler.getMainHandler().postDelayed(this::startUpdate, 60000L);
        }
    }

    /**
     * Forcing, or a language change, removes the stored catalog and item dates, so
     * lastCatalogUpdate reads 0. The elapsed time then equals the current epoch time and passes
     * any ordinary interval. Otherwise the function starts a full update when the interval has
     * elapsed or the online catalog is empty. Failing that, it refreshes only items if an hour has
     * passed since the last item save.
     */
    public void checkForUpdates(boolean forceUpdate) {
        final SharedPreferences userPrefs = AppContainer.peekInstance().getUserProvider().getPreferences();
        final String KEY_CATALOG_UPDATE_DATE = "CatalogUpdateDate_" + service.getId();
        final String KEY_ITEMS_UPDATE_DATE = "ItemsUpdateDate_" + service.getId();
        final String KEY_ITEMS_UPDATE_DATE_LANGUAGE = "ITEMS_UPDATE_DATE_LANGUAGE_" + service.getId();
        final String currentLanguage = currentLanguage();
        // The stored default is "", so the first check on a device always forces an update.
        if (!currentLanguage.equals(userPrefs.getString(KEY_ITEMS_UPDATE_DATE_LANGUAGE, ""))) {
            forceUpdate = true;
        }
        if (forceUpdate) {
            // Each edit is applied separately. The removal clears the stored language, and the
            // next edit writes the current one back.
            userPrefs.edit().remove(KEY_CATALOG_UPDATE_DATE).remove(KEY_ITEMS_UPDATE_DATE).remove(KEY_ITEMS_UPDATE_DATE_LANGUAGE).apply();
            AppContainer.peekInstance().getUserProvider().getPreferences().edit().putString(KEY_ITEMS_UPDATE_DATE_LANGUAGE, currentLanguage).apply();
        }
        final long lastCatalogUpdate = userPrefs.getLong(KEY_CATALOG_UPDATE_DATE, 0);
        long interval = AppContainer.peekInstance().getCoreServices().getCatalogSettings().getUpdateInterval();
        if (service.isOffline()) {
            // Offline services refresh every 2 minutes, which is 120000 ms, whatever the
            // configured interval.
            interval = 2 * DateUtils.MINUTE_IN_MILLIS;
        }
        final boolean hotzoneEnabled = AppContainer.peekInstance().getCoreServices().getFeatureFlags().isHotspotsEnable();
        final HotZoneManager hotzone = AppContainer.peekInstance().getNetworkProvider();

        // No refresh while a hotzone session is still valid, unless forced
        if (!forceUpdate && hotzoneEnabled && hotzone.isHotzoneEnabled() && hotzone.getState().radiantExpiration > System.currentTimeMillis() / 1000) {
            return;
        }

        // Math.abs makes a clock moved backwards also count as elapsed. The second test starts an
        // update for an online service with no stored catalog.
        if (Math.abs(System.currentTimeMillis() - lastCatalogUpdate) >= interval
                || (!service.isOffline() && isCatalogEmpty())) {
            startUpdate();
        } else {
            // DAY_IN_MILLIS / 24 is 3600000 ms, so items refresh at most hourly between full
            // updates.
            final long lastDate = userPrefs.getLong(KEY_ITEMS_UPDATE_DATE, 0);
            if (Math.abs(System.currentTimeMillis() - lastDate) >= DateUtils.DAY_IN_MILLIS / 24) {
                disposables.add(loadItemsOnce()
                        .observeOn(Schedulers.computation())
                        .subscribe(this::saveItems, throwable -> {
                            loadingItems = false;
                        }));
            }
        }

    }

    /**
     * The flag is set when the Single is built, not when it is subscribed. A second call before
     * saveItems or an error handler runs gets an empty list right away.
     */
    private Single<List<Publication>> loadItemsOnce() {
        if (loadingItems)
            return Single.just(new ArrayList<>());
        else {
            loadingItems = true;

            if (service.isOffline()) {
                return fetchFromLocal();
            } else {
                return fetchCatalogUpdates(new ArrayList<>());
            }
        }
    }

    /**
     * An empty result leaves ItemsUpdateDate unchanged, so the next check tries again instead of
     * waiting an hour.
     */
    private void saveItems(List<Publication> items) {
        loadingItems = false;
        if (!items.isEmpty()) {
            AppContainer.peekInstance().getUserProvider().getPreferences().edit()
                    .putLong("ItemsUpdateDate_" + service.getId(), new Date().getTime())
                    .apply();
            AppContainer.peekInstance().getCatalogMetaProvider().updateDates(service.getId(), items);
            postItemsUpdated(items);
        }
    }

    private List<Publication> persistAndReturnItems(List<Publication> pubs, List<Publication> items) {
        saveItems(items);
        return pubs;
    }

    /**
     * Called by CatalogMerger. The items are saved and the publication list is returned as it was.
     */
    public List<Publication> applyRefreshedItems(List<Publication> pubs, List<Publication> items) {
        persistAndReturnItems(pubs, items);
        return pubs;
    }

    private List<Publication> saveLoadedItems(List<Publication> pubs, List<Publication> items) {
        saveItems(items);
        return pubs;
    }

    /**
     * Same behaviour as applyRefreshedItems: saves the items and returns the publication list
     * unchanged.
     */
    public List<Publication> applyLoadedItems(List<Publication> pubs, List<Publication> items) {
        saveLoadedItems(pubs, items);
        return pubs;
    }

    /**
     * ItemListAppender receives this updater and the parsed list, and maps the custom publications
     * onto it.
     */
    private SingleSource<List<Publication>> mergeCustomCatalog(List<Publication> publications) {
        return loadCustomCatalog().map(new ItemListAppender(this, publications));
    }

    private List postCustomCatalogAndReturn(List publications, List customPublications) {
        RxBus.getInstance().post(new CustomCatalogXmlLoader.CatalogLoadedEvent(this, customPublications));
        return publications;
    }

    /**
     * Posts the custom publications in a CatalogLoadedEvent and returns the main list as it was.
     */
    public List applyCustomCatalog(List publications, List customPublications) {
        postCustomCatalogAndReturn(publications, customPublications);
        return publications;
    }

    /**
     * Keeps only entries whose fields differ from a fresh Publication. The refreshIssues result is
     * waited for but discarded.
     */
    private Single<List<Publication>> fetchCatalogUpdates(List<Publication> result) {
        // Latest-issue info is requested for the given list, which is empty for an online item
        // fetch.
        return IssueApi.getLatestIssueInfo(service, result)
                .observeOn(Schedulers.computation())
                .flatMap(xmlNode -> Single.fromCallable(() -> {
                    List<Publication> changedList = new ArrayList<>();

                    // New formatters are built for each run because SimpleDateFormat is not
                    // thread-safe.
                    final SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    if (xmlNode != null) {
                        final List<XmlNode> cids = xmlNode.getChild("cids").getChildren();
                        for (XmlNode node : cids) {
                            final Publication p = new Publication();
                            p.setCid(node.getAttribute("cid").toLowerCase(Locale.US));
                            boolean changed = false;
                            try {
                                String raw = node.getAttribute("date");
                                // An entry with no date or an unparsable date is skipped entirely,
                                // whatever its other attributes.
                                if (TextUtils.isEmpty(raw)) {
                                    continue;
                                }
                                final Date date = sdf0.parse(raw);
                                if (!date.equals(p.issueDate)) {
                                    p.issueDate = date;
                                    changed = true;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                                continue;
                            }
                            Date activated;
                            try {
                                String raw = node.getAttribute("activated");
                                if (TextUtils.isEmpty(raw)) {
                                    // A missing or unparsable activation time falls back to the
                                    // current time.
                                    activated = new Date();
                                } else {
                                    activated = sdf1.parse(raw);
                                }
                            } catch (ParseException e) {
                                activated = new Date();
                                e.printStackTrace();
                            }
                            if (!activated.equals(p.activatedDate)) {
                                p.activatedDate = activated;
                                changed = true;
                            }
                            if (node.getAttribute("layout-version") != null) {
                                final int layoutVersion = Integer.parseInt(node.getAttribute("layout-version"));
                                if (p.layoutVersion != layoutVersion) {
                                    changed = true;
                                    p.layoutVersion = layoutVersion;
                                }
                            }
                            if (node.getAttribute("sound-disabled") != null) {
                                final int radioDisabled = Integer.parseInt(node.getAttribute("sound-disabled"));
                                if (p.radioDisabled != radioDisabled) {
                                    changed = true;
                                    p.radioDisabled = radioDisabled;
                                }
                            }
                            // expunge-id takes precedence, and expunge-version is read only when
                            // expunge-id is absent.
                            if (node.getAttribute("expunge-id") != null) {
                                final String expungeVersion = node.getAttribute("expunge-id");
                                if (!expungeVersion.equals(p.expungeVersion)) {
                                    changed = true;
                                    p.expungeVersion = expungeVersion;
                                }
                            } else if (node.getAttribute("expunge-version") != null) {
                                final String expungeVersion = node.getAttribute("expunge-version");
                                if (!expungeVersion.equals(p.expungeVersion)) {
                                    changed = true;
                                    p.expungeVersion = expungeVersion;
                                }
                            }
                            if (node.getAttribute("issue-version") != null) {
                                final int issueVersion = Integer.parseInt(node.getAttribute("issue-version"));
                                if (p.issueVersion != issueVersion) {
                                    changed = true;
                                    p.issueVersion = issueVersion;
                                }
                            }
                            if (node.getAttribute("width") != null) {
                                final int width = Integer.parseInt(node.getAttribute("width"));
                                if (p.getPreviewWidth() != width) {
                                    changed = true;
                                }
                                // Width and height are stored even when they match, and only a
                                // difference sets changed.
                                p.setPreviewWidth(width);
                            }
                            if (node.getAttribute("height") != null) {
                                final int height = Integer.parseInt(node.getAttribute("height"));
                                if (p.getPreviewHeight() != height) {
                                    changed = true;
                                }
                                p.setPreviewHeight(height);
                            }

                            if (changed) {
                                changedList.add(p);
                            }
                        }

                        // Releases the XML tree once the changed entries are built.
                        xmlNode.clear();
                    }

                    return changedList;
                }))
                .zipWith(IssueRecord.refreshIssues(service),
                        (updated, refreshed) -> updated);
    }

    /**
     * Loads this service's stored rows, then asks the server which of those cids changed.
     */
    private Single<List<Publication>> fetchFromLocal() {
        return Single.fromCallable(this::loadLocalItems)
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .flatMap(this::fetchCatalogUpdates);
    }

    private List<Publication> loadLocalItems() {
        NewspaperFilter filter = NewspaperFiltersKt.createAllFilter();
        filter.setService(service);
        // Only the columns needed for the change comparison are read.
        filter.setColumns(new String[]{"cid", "date_activated", "date_latest", "expunge_version",
                "layout_version", "radio_disabled", "issue_version"});
        return AppContainer.peekInstance().getCatalogMetaProvider().queryList(filter);
    }

    /**
     * getISO3Language can throw when no three-letter code exists, so it falls back to the
     * two-letter language and then to the full locale string.
     */
    private String currentLanguage() {
        String language;
        try {
            language = Locale.getDefault().getISO3Language();
        } catch (Throwable tr) {
            language = "";
        }
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().getLanguage();
        }
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().toString();
        }
        return language;
    }

    /**
     * True when nothing is stored for this service. The value is cached until an update succeeds
     * or a reset sets it.
     */
    public boolean isCatalogEmpty() {
        if (emptyCache == null) {
            emptyCache = AppContainer.peekInstance().getCatalogMetaProvider().isEmptyForService(service.getId());
        }

        return emptyCache;
    }

    private void postCatalogUpdated(List<Publication> pubs) {
        RxBus.getInstance().post(new CatalogIssues(this, pubs));
    }

    private void postItemsUpdated(List<Publication> pubs) {
        RxBus.getInstance().post(new CatalogIssueList(this, pubs));
    }

    /**
     * Starts no transaction of its own. CatalogParser calls it inside the one it opened. Bundle,
     * latest-date and recent-order rows are left in place, unlike in resetCatalog.
     */
    void clearDatabaseRows(SQLiteDatabase db) {
        AppContainer.peekInstance().getCatalogProvider().deleteByServiceId(db, service.getId());
        AppContainer.peekInstance().getCatalogSectionProvider().deleteByServiceId(db, service.getId());
        AppContainer.peekInstance().getCatalogMetaProvider().deleteForService(db, service.getId());
        NewspaperGroupTable.deleteByServiceId(db, service.getId());
        CountriesTable.deleteByServiceId(db, service.getId());
        NewspaperSupplementTable.deleteByServiceId(db, service.getId());
        CategoriesTable.deleteByServiceId(db, service.getId());
    }

    /**
     * Subscriptions are disposed only when no update runs. While an update runs, deletion is only
     * flagged; the success handler in startUpdate checks the flag and calls back here.
     */
    public void resetCatalog() {
        if (updating) {
            deletePending = true;
        } else {
            // Disposes in-flight subscriptions, including any item-only fetch.
            disposables.clear();

            // From here on, scheduled retries and polled updates stop for this instance.
            stopped = true;
            deletePending = false;
            final SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
            if (db != null) {
                try {
                    // All deletes share one transaction. On an exception, endTransaction rolls
                    // them back, and emptyCache and listeners are left untouched.
                    db.beginTransaction();
                    AppContainer.peekInstance().getCatalogMetaProvider().deleteForService(db, service.getId());
                    AppContainer.peekInstance().getCatalogProvider().deleteByServiceId(db, service.getId());
                    CountriesTable.deleteByServiceId(db, service.getId());
                    NewspaperSupplementTable.deleteByServiceId(db, service.getId());
                    CategoriesTable.deleteByServiceId(db, service.getId());
                    BundlesTable.deleteByServiceId(db, service.getId());
                    NewspapersToBundlesTable.deleteByServiceId(db, service.getId());
                    NewspaperGroupTable.deleteByServiceId(db, service.getId());
                    AppContainer.peekInstance().getCatalogSectionProvider().deleteByServiceId(db, service.getId());
                    LatestDateTable.deleteByServiceId(db, service.getId());
                    MyLibraryRecentOrdersTable.deleteByServiceId(db, service.getId());
                    db.setTransactionSuccessful();
                    AppContainer.peekInstance().getConfigHolder().notifyDatabaseChanged();
                    // After the wipe the store is empty.
                    emptyCache = true;
                } catch (Exception e) {
                    Logger.error("Catalog", e);
                } finally {
                    db.endTransaction();
                }
            }
            // Removing the catalog date runs even when there is no database or the wipe failed, so
            // a later check treats the catalog as stale.
            AppContainer.peekInstance().getUserProvider().getPreferences().edit().remove("CatalogUpdateDate_" + service.getId()).apply();
        }
    }

    public boolean isUpdating() {
        return updating;
    }

    public Service getService() {
        return service;
    }
}
