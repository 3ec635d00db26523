/*
 * Static writers that AppContainer's injection relies on. Each method assigns its argument to one
 * package-private field of the given container and does nothing more, with no locking. Field names
 * often differ from the type they hold. For example, injectHotZoneManager writes networkProvider,
 * which getNetworkProvider and createReaderController read. Two of these fields are read through
 * AppContainer.peekInstance() by AppModule provisions, so the order of these writes matters for
 * those provisions.
 */
package com.evsanor.pressreader.android.di;

import android.content.Context;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.NotificationHelper;
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;
import com.evsanor.pressreader.android.core.tracking.ReadingMapService;
import com.evsanor.pressreader.android.core.analytics.tracker.TrackerRepository;
import com.evsanor.pressreader.android.core.auth.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperCountriesTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperGroupTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspapersToCategoriesTable;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.config.RemoteConfigApplier;
import com.evsanor.pressreader.android.core.config.RemoteConfigCache;
import com.evsanor.pressreader.android.core.errorhandling.ErrorHandler;
import com.evsanor.pressreader.android.core.hotspot.HotZoneManager;
import com.evsanor.pressreader.android.core.books.ConfigCache;
import com.evsanor.pressreader.android.core.books.SubscriptionManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;
import com.evsanor.pressreader.android.core.resources.ResourceDownloader;
import com.evsanor.pressreader.android.core.autotranslate.AutoTranslationCoordinator;
import com.evsanor.pressreader.android.core.utils.TextViewFormatter;
import com.evsanor.pressreader.android.deeplinking.DeepLinkHandler;
import com.evsanor.pressreader.android.auth.ExternalSystemRepository;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CollectionsCache;
import com.evsanor.pressreader.android.reading.nativeflow.sync.SyncManager;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.search.SearchDatabase;

import dagger.Lazy;

/**
 * Static writers for AppContainer's package-private fields, which is why this class sits in the
 * same package. No value is checked. With null, a Lazy<...> field makes its getter throw
 * NullPointerException on get(), and a plain field is simply returned as null. Fields typed Lazy<...>
 * are re-read on every getter call, while plain values are stored once.
 */
public final class AppContainerSetters {
    public static void injectContext(AppContainer instance, Context value) {
        // Read back by AppContainer.getAppContext.
        instance.appContext = value;
    }

    public static void injectCollectionsCache(AppContainer instance, CollectionsCache value) {
        // Stored in flowHolder and returned by getFlowHolder.
        instance.flowHolder = value;
    }

    /**
     * AppModule.createGeneralAppInfo reads this through peekInstance(), so it must be set before that
     * provision runs.
     */
    public static void injectAppConfig(AppContainer instance, Lazy<AppConfig> value) {
        instance.coreServices = value;
    }

    /**
     * createGeneralAppInfo takes every device and version string from this object, so null here makes
     * that provision fail.
     */
    public static void injectDeviceIdentifier(AppContainer container, DeviceIdentifier provider) {
        container.settings = provider;
    }

    public static void injectDatabaseHelper(AppContainer container, DatabaseHelper provider) {
        // Stored in configHolder and returned by getConfigHolder.
        container.configHolder = provider;
    }

    public static void injectNotificationHelper(AppContainer container, Lazy<NotificationHelper> provider) {
        // Lands in cacheProvider. getCacheProvider and createReaderController resolve it, while
        // createArticleController passes the Lazy itself onward.
        container.cacheProvider = provider;
    }

    public static void injectAppSettings(AppContainer container, Lazy<AppSettings> provider) {
        // AppModule.createNetworkClient calls getUserProvider().getPushId() through peekInstance,
        // so this must be set before a ServiceClient is provided.
        container.userProvider = provider;
    }

    public static void injectMyLibraryEvents(AppContainer controller,
                                          Lazy<MyLibraryEvents> provider) {
        // libraryProvider is resolved by getLibrary and createReaderController, and
        // createArticleController passes it on as a Lazy.
        controller.libraryProvider = provider;
    }

    public static void injectDeepLinkHandler(AppContainer controller, Lazy<DeepLinkHandler> provider) {
        controller.deeplinkProvider = provider;
    }

    public static void injectTrackerRepository(AppContainer controller, Lazy<TrackerRepository> permissionsProvider) {
        // getPermissions resolves this Lazy. createReaderController passes it to IssueOrderHelper
        // without resolving it.
        controller.permissionsProvider = permissionsProvider;
    }

    public static void injectResourceDownloader(AppContainer controller, Lazy<ResourceDownloader> jobQueue) {
        controller.jobQueue = jobQueue;
    }

    public static void injectNewspaperDao(AppContainer controller, Lazy<NewspaperDao> provider) {
        // catalogMetaProvider is also resolved inside createReaderController through
        // getCatalogMetaProvider, so that method needs this set.
        controller.catalogMetaProvider = provider;
    }

    public static void injectNewspaperGroupTable(AppContainer controller, Lazy<NewspaperGroupTable> provider) {
        controller.catalogPageProvider = provider;
    }

    public static void injectDeviceAuthorizationManager(AppContainer container, Lazy<DeviceAuthorizationManager> provider) {
        // Read back through getAuthenticator.
        container.authProvider = provider;
    }

    public static void injectRemoteConfigCache(AppContainer container, Lazy<RemoteConfigCache> provider) {
        // Backs getBundleProvider, which calls get() on each use.
        container.bundleProvider = provider;
    }

    public static void injectRemoteConfigApplier(AppContainer container, Lazy<RemoteConfigApplier> provider) {
        // Backs getDownloadProvider.
        container.downloadProvider = provider;
    }

    public static void injectReadingMapService(AppContainer container, Lazy<ReadingMapService> provider) {
        // Backs getSecurityProvider.
        container.securityProvider = provider;
    }

    public static void injectSearchDatabase(AppContainer controller, Lazy<SearchDatabase> provider) {
        controller.searchProvider = provider;
    }

    public static void injectServiceRepository(AppContainer view, Lazy<ServiceRepository> provider) {
        // Stored as accountProvider and resolved by getAccount.
        view.accountProvider = provider;
    }

    public static void injectServiceReachabilityChecker(AppContainer view,
                                                Lazy<ServiceReachabilityChecker> provider) {
        // Stored as subscriptionsProvider and resolved by getSubscriptionsProvider.
        view.subscriptionsProvider = provider;
    }

    public static void injectExternalSystemRepository(AppContainer view, Lazy<ExternalSystemRepository> provider) {
        // translationProvider is resolved by getTranslationProvider and also handed unresolved to
        // IssueOrderHelper by createReaderController.
        view.translationProvider = provider;
    }

    /**
     * Stored as a single object, unlike the Lazy<...> fields, so replacing it affects only later
     * getLibraryRepo calls.
     */
    public static void injectSubscriptionManager(AppContainer container, SubscriptionManager provider) {
        container.libraryRepo = provider;
    }

    public static void injectAutoTranslationCoordinator(AppContainer container, AutoTranslationCoordinator provider) {
        // Returned unchanged by getRemoteConfig.
        container.remoteConfig = provider;
    }

    public static void injectTextViewFormatter(AppContainer view, TextViewFormatter provider) {
        // Stored in taskExecutor and returned by getTaskExecutor.
        view.taskExecutor = provider;
    }

    public static void injectUserProfileRepository(AppContainer view, Lazy<UserProfileRepository> provider) {
        // Backs getNetworkClientProvider.
        view.networkClientProvider = provider;
    }

    public static void injectTrackerDispatcher(AppContainer view, TrackerDispatcher adapter) {
        // permissionsAdapter is returned by getPermissionsAdapter and passed directly to each
        // IssueOrderHelper.
        view.permissionsAdapter = adapter;
    }

    public static void injectPageSizer(AppContainer view, Lazy<PageSizer> provider) {
        // Backs getArticleView.
        view.articleViewProvider = provider;
    }

    public static void injectErrorHandler(AppContainer view, ErrorHandler provider) {
        // Stored in config and returned by getConfig.
        view.config = provider;
    }

    public static void injectConfigCache(AppContainer container, Lazy<ConfigCache> provider) {
        container.recentsProvider = provider;
    }

    public static void injectHotZoneManager(AppContainer container, Lazy<HotZoneManager> provider) {
        // networkProvider is resolved by getNetworkProvider and by createReaderController.
        container.networkProvider = provider;
    }

    public static void injectNewspaperCountriesTable(AppContainer controller, Lazy<NewspaperCountriesTable> catalogProvider) {
        // Backs getCatalogProvider.
        controller.catalogProvider = catalogProvider;
    }

    public static void injectNewspapersToCategoriesTable(AppContainer controller, Lazy<NewspapersToCategoriesTable> sectionProvider) {
        // Backs getCatalogSectionProvider.
        controller.catalogSectionProvider = sectionProvider;
    }

    public static void injectSyncManager(AppContainer controller, SyncManager syncManager) {
        controller.syncManager = syncManager;
    }
}
