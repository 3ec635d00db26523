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
import com.evsanor.pressreader.android.reading.nativeflow.controllers.NativeFlowController;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.search.SearchDatabase;

import f.a;

/**
 * Static writers for AppContainer's package-private fields, which is why this class sits in the
 * same package. No value is checked. With null, an a<...> field makes its getter throw
 * NullPointerException on get(), and a plain field is simply returned as null. Fields typed a<...>
 * are re-read on every getter call, while plain values are stored once.
 */
public final class AppContainerSetters {
    /**
     * getAppContext returns only what is set here. The Context given to the AppContainer
     * constructor is not stored in this field.
     */
    public static void setAppContext(AppContainer instance, Context value) {
        instance.appContext = value;
    }

    public static void setFlowHolder(AppContainer instance, CollectionsCache value) {
        instance.flowHolder = value;
    }

    /**
     * AppModule.createAppConfig reads this through peekInstance(), so it must be set before that
     * provision runs.
     */
    public static void setCoreServices(AppContainer instance, a<AppConfig> value) {
        instance.coreServices = value;
    }

    /**
     * createAppConfig takes every device and version string from this object, so null here makes
     * that provision fail.
     */
    public static void setSettings(AppContainer container, DeviceIdentifier provider) {
        container.settings = provider;
    }

    public static void setConfigHolder(AppContainer container, DatabaseHelper provider) {
        container.configHolder = provider;
    }

    public static void setCacheProvider(AppContainer container, a<NotificationHelper> provider) {
        container.cacheProvider = provider;
    }

    /**
     * AppModule.createNetworkClient takes the push id from this provider when building its
     * ServiceClient.
     */
    public static void setUserProvider(AppContainer container, a<AppSettings> provider) {
        container.userProvider = provider;
    }

    public static void setLibraryProvider(AppContainer controller,
                                          a<MyLibraryEvents> provider) {
        controller.libraryProvider = provider;
    }

    public static void setDeeplinkProvider(AppContainer controller, a<DeepLinkHandler> provider) {
        controller.deeplinkProvider = provider;
    }

    /**
     * createReaderController passes this provider unresolved into IssueOrderHelper, so a
     * replacement is seen only by controllers created afterwards.
     */
    public static void setPermissionsProvider(AppContainer controller, a<TrackerRepository> permissionsProvider) {
        controller.permissionsProvider = permissionsProvider;
    }

    public static void setJobQueue(AppContainer controller, a<ResourceDownloader> jobQueue) {
        controller.jobQueue = jobQueue;
    }

    public static void setCatalogMetaProvider(AppContainer controller, a<NewspaperDao> provider) {
        controller.catalogMetaProvider = provider;
    }

    public static void setCatalogPageProvider(AppContainer controller, a<NewspaperGroupTable> provider) {
        controller.catalogPageProvider = provider;
    }

    public static void setAuthProvider(AppContainer container, a<DeviceAuthorizationManager> provider) {
        container.authProvider = provider;
    }

    public static void setBundleProvider(AppContainer container, a<RemoteConfigCache> provider) {
        container.bundleProvider = provider;
    }

    public static void setDownloadProvider(AppContainer container, a<RemoteConfigApplier> provider) {
        container.downloadProvider = provider;
    }

    public static void setSecurityProvider(AppContainer container, a<ReadingMapService> provider) {
        container.securityProvider = provider;
    }

    public static void setSearchProvider(AppContainer controller, a<SearchDatabase> provider) {
        controller.searchProvider = provider;
    }

    public static void setAccountProvider(AppContainer view, a<ServiceRepository> provider) {
        view.accountProvider = provider;
    }

    public static void setSubscriptionsProvider(AppContainer view,
                                                a<ServiceReachabilityChecker> provider) {
        view.subscriptionsProvider = provider;
    }

    public static void setTranslationProvider(AppContainer view, a<ExternalSystemRepository> provider) {
        view.translationProvider = provider;
    }

    /**
     * Stored as a single object, unlike the a<...> fields, so replacing it affects only later
     * getLibraryRepo calls.
     */
    public static void setLibraryRepo(AppContainer container, SubscriptionManager provider) {
        container.libraryRepo = provider;
    }

    public static void setRemoteConfig(AppContainer container, AutoTranslationCoordinator provider) {
        container.remoteConfig = provider;
    }

    public static void setTaskExecutor(AppContainer view, TextViewFormatter provider) {
        view.taskExecutor = provider;
    }

    public static void setNetworkClientProvider(AppContainer view, a<UserProfileRepository> provider) {
        view.networkClientProvider = provider;
    }

    /**
     * Handed as a plain object to every IssueOrderHelper built by createReaderController.
     */
    public static void setPermissionsAdapter(AppContainer view, TrackerDispatcher adapter) {
        view.permissionsAdapter = adapter;
    }

    public static void setArticleViewProvider(AppContainer view, a<PageSizer> provider) {
        view.articleViewProvider = provider;
    }

    public static void setConfig(AppContainer view, ErrorHandler provider) {
        view.config = provider;
    }

    public static void setRecentsProvider(AppContainer container, a<ConfigCache> provider) {
        container.recentsProvider = provider;
    }

    public static void setNetworkProvider(AppContainer container, a<HotZoneManager> provider) {
        container.networkProvider = provider;
    }

    public static void setCatalogProvider(AppContainer controller, a<NewspaperCountriesTable> catalogProvider) {
        controller.catalogProvider = catalogProvider;
    }

    public static void setCatalogSectionProvider(AppContainer controller, a<NewspapersToCategoriesTable> sectionProvider) {
        controller.catalogSectionProvider = sectionProvider;
    }

    public static void setNativeFlowController(AppContainer controller, NativeFlowController nativeFlowController) {
        controller.nativeFlowController = nativeFlowController;
    }
}
