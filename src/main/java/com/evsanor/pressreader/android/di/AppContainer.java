/*
 * Builds and holds the single app-wide container. The first initialize call runs process-wide
 * setup in a fixed order: logging, the Rx error handler, storage, display, network and catalog
 * hooks. It then builds two components from shared module objects. ReaderComponentImpl injects
 * into this container, while ActivityComponent is published through ServiceHolder; after that,
 * AppInitializer runs with the finished instance. Getters either return a stored object or call
 * get() on a Lazy field, and setters let later code swap navigation, route, download and license
 * objects. peekInstance and getInstance() return null until initialize has assigned the instance.
 */
package com.evsanor.pressreader.android.di;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.core.AppInitializer;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.IssueOrderHelper;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.NotificationHelper;
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.ads.AdItemsRepository;
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;
import com.evsanor.pressreader.android.core.tracking.ReadingMapService;
import com.evsanor.pressreader.android.core.analytics.tracker.TrackerRepository;
import com.evsanor.pressreader.android.core.auth.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.auth.conflict.ConflictMode;
import com.evsanor.pressreader.android.core.auth.conflict.ConflictResolver;
import com.evsanor.pressreader.android.core.auth.conflict.FavoritesMigration;
import com.evsanor.pressreader.android.core.catalog.CatalogRegistry;
import com.evsanor.pressreader.android.core.catalog.bundles.BundleHelper;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperCountriesTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperGroupTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspapersToCategoriesTable;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.config.RemoteConfigApplier;
import com.evsanor.pressreader.android.core.config.RemoteConfigCache;
import com.evsanor.pressreader.android.core.downloading.DownloadManager;
import com.evsanor.pressreader.android.core.errorhandling.ErrorHandler;
import com.evsanor.pressreader.android.core.hotspot.HotZoneManager;
import com.evsanor.pressreader.android.core.books.BooksPlaceholder;
import com.evsanor.pressreader.android.core.books.ConfigCache;
import com.evsanor.pressreader.android.core.books.SubscriptionManager;
import com.evsanor.pressreader.android.core.licensing.LicenseManager;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.client.ClientModule;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;
import com.evsanor.pressreader.android.core.resources.ResourceDownloader;
import com.evsanor.pressreader.android.core.autotranslate.AutoTranslationCoordinator;
import com.evsanor.pressreader.android.core.utils.NoOpUrlResolver;
import com.evsanor.pressreader.android.core.utils.TextViewFormatter;
import com.evsanor.pressreader.android.core.utils.UrlResolver;
import com.evsanor.pressreader.android.deeplinking.DeepLinkHandler;
import com.evsanor.pressreader.android.auth.ExternalSystemRepository;
import com.evsanor.pressreader.android.mylibrary.IssueOpenRequest;
import com.evsanor.pressreader.android.navigation.NavigationBarManager;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.personalization.CompositeSource;
import com.evsanor.pressreader.android.personalization.PersonalizationCard;
import com.evsanor.pressreader.android.personalization.PersonalizationSource;
import com.evsanor.pressreader.android.personalization.PremiumTrialCallback;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.AnalyticsProvider;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.NoOpAdViewFactory;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CollectionsCache;
import com.evsanor.pressreader.android.reading.nativeflow.sync.SyncManager;
import com.evsanor.pressreader.android.reading.nativeflow.flows.HomeFeedViewFactory;
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.ArticleAdapterFactory;
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.ViewHolderFactory;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.search.SearchDatabase;
import com.evsanor.pressreader.android.startup.StartupInitializer;

import dagger.Lazy;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder of app-scoped dependencies, built once by initialize. Non-private fields are
 * written from outside through AppContainerSetters. Fields typed Lazy<...> are re-read with get() on
 * every getter call, while plain fields are returned as stored.
 */
public class AppContainer {
    /**
     * The single instance sits in this static field and keeps Context objects reachable through
     * appContext and moduleHolder for the life of the process; the annotation silences the lint
     * warning about that.
     */
    @SuppressLint("StaticFieldLeak")
    private static AppContainer instance;

    DeviceIdentifier settings;
    Lazy<ServiceRepository> accountProvider;
    SyncManager syncManager;
    Lazy<ServiceReachabilityChecker> subscriptionsProvider;
    Lazy<DeviceAuthorizationManager> authProvider;
    CollectionsCache flowHolder;
    Lazy<UserProfileRepository> networkClientProvider;
    Lazy<PageSizer> articleViewProvider;
    BundleHelper bundles;
    AdItemsRepository languageState;
    BooksPlaceholder libraryState;
    SubscriptionManager libraryRepo;
    TextViewFormatter taskExecutor;
    private ViewHolderFactory readingFlow;
    private HomeFeedViewFactory flowNavigator;
    Lazy<ConfigCache> recentsProvider;
    Lazy<RemoteConfigCache> bundleProvider;
    Lazy<RemoteConfigApplier> downloadProvider;
    Lazy<DeepLinkHandler> deeplinkProvider;
    private NavigationBarManager themeManager;
    private DownloadManager downloadManager;
    private LicenseManager licenseManager;
    private PersonalizationSource currentRoute;
    Context appContext;
    DatabaseHelper configHolder;
    Lazy<MyLibraryEvents> libraryProvider;
    Lazy<ResourceDownloader> jobQueue;
    Lazy<NotificationHelper> cacheProvider;
    Lazy<AppConfig> coreServices;
    Lazy<AppSettings> userProvider;
    Lazy<NewspaperCountriesTable> catalogProvider;
    Lazy<NewspapersToCategoriesTable> catalogSectionProvider;
    Lazy<NewspaperDao> catalogMetaProvider;
    Lazy<NewspaperGroupTable> catalogPageProvider;
    Lazy<SearchDatabase> searchProvider;
    TrackerDispatcher permissionsAdapter;
    ErrorHandler config;
    Lazy<TrackerRepository> permissionsProvider;
    Lazy<ReadingMapService> securityProvider;
    Lazy<HotZoneManager> networkProvider;
    AutoTranslationCoordinator remoteConfig;
    Lazy<ExternalSystemRepository> translationProvider;
    /**
     * Starts empty, and the constructor adds one FavoritesMigration. getAuthenticators hands out
     * this same mutable list, so entries callers add or remove are seen by every later reader.
     */
    List<ConflictResolver> authenticators = new ArrayList<>();
    /**
     * Private and never reassigned in this class, so getDispatcher always returns this
     * NoOpUrlResolver.
     */
    private UrlResolver dispatcher = new NoOpUrlResolver();
    private AppModule moduleHolder;
    private ReaderViewModule readerViewModule;
    private ClientModule cloudConfig;
    /**
     * This same object is passed to ReaderComponentImpl as its service module. The navigator
     * stored by setScreenNavigator is therefore held in a place the component was also given.
     */
    private ValueHolder themeHolder;
    private AnalyticsProvider articlesViewHolder;
    private FrameworkHolder frameworkHolder;
    private ArticleViewInjector appComponent;

    private AppContainer(Context app, FrameworkHolder frameworkHolder) {
        // Must come first because the Rx error handler installed next reports through
        // Logger.error.
        Logger.init(app);
        // Unhandled RxJava errors are only logged
        RxJavaPlugins.setErrorHandler(throwable -> Logger.error("RX Exception", throwable));

        StartupInitializer.INSTANCE.init(app);

        // Sets AppConfig.databaseName, which AppModule.createSettingsStore later uses as the
        // shared-preferences name, so this has to run before either component is built.
        AppConfig.Companion.initDatabaseName(app);
        MainThreadHandler.initMainHandler();
        DataStorageHelper.init(app);
        DisplayUtils.init(app);
        // The reading flow's article cells (search results, top news previews): phone or tablet holders
        readingFlow = ArticleAdapterFactory.Factory.create();
        NetworkMonitor.init(app);
        HttpRequestHelper.init(app);
        CatalogRegistry.subscribeToEvents();

        // moduleHolder, readerViewModule and cloudConfig are built once and passed to both
        // components below, so both are given the same module instances.
        moduleHolder = new AppModule(app);
        readerViewModule = new ReaderViewModule();
        cloudConfig = new ClientModule();
        themeHolder = new ValueHolder();
        articlesViewHolder = new AnalyticsProvider();
        this.frameworkHolder = frameworkHolder;

        appComponent = ReaderComponentImpl.builder()
                .setDataModule(moduleHolder)
                .setServiceModule(themeHolder)
                .setActivityModule(readerViewModule)
                .setNetworkModule(cloudConfig)
                .setFrameworkHolder(frameworkHolder).build();

        // Hands this container to appComponent. Every getter that calls get() on a Lazy field
        // throws NullPointerException if that field was not assigned before the getter is used.
        appComponent.injectComponent(this);

        // Reuses the client, app and reader-view modules from the first component and adds
        // articlesViewHolder, but is not given themeHolder.
        AppInjector component = ActivityComponent.builder()
                .setClientModule(cloudConfig)
                .setAppModule(moduleHolder)
                .setReaderViewModule(readerViewModule)
                .setAnalyticsProvider(articlesViewHolder)
                .setFrameworkHolder(frameworkHolder)
                .build();
        // Publishes the second component as the AppInjector that screens obtain through
        // ServiceHolder rather than through this container.
        ServiceHolder.instance.setService(component);

        // Registers the favorites conflict resolver in Merge mode, so getAuthenticators returns a
        // one-element list unless callers change it.
        authenticators.add(new FavoritesMigration(ConflictMode.Merge));
    }

    /**
     * If a container already exists, both the Context and the fresh FrameworkHolder with
     * NoOpAdViewFactory are discarded and the existing instance is returned.
     */
    public static synchronized AppContainer getInstance(Context app) {
        return initialize(app, new FrameworkHolder(new NoOpAdViewFactory()));
    }

    /**
     * Synchronized on the class, so concurrent first calls build exactly one container. Later
     * calls return it unchanged and ignore their arguments.
     */
    public static synchronized AppContainer initialize(Context app, FrameworkHolder frameworkHolder) {
        if (instance != null)
            return instance;

        // instance is assigned only after the constructor returns, so peekInstance returns null
        // for any code running inside the constructor.
        instance = new AppContainer(app, frameworkHolder);
        // Runs after the assignment, so code inside AppInitializer can reach the new container
        // through peekInstance.
        AppInitializer.initialize(instance);

        return instance;
    }

    public static synchronized AppContainer peekInstance() {
        return instance;
    }

    /**
     * Not synchronized itself, but it reads the field through the synchronized peekInstance.
     */
    public static AppContainer getInstance() {
        return peekInstance();
    }

    public final NavigationBarManager getThemeManager() {
        return themeManager;
    }

    /**
     * Reads the navigator stored through setScreenNavigator at the moment of the call.
     */
    public final ScreenNavigator getThemeHolder() {
        return themeHolder.getValue();
    }

    public ClientModule getCloudConfig() {
        return cloudConfig;
    }

    /**
     * The catalog getters call get() on their Lazy field on each call instead of keeping a copy
     * here.
     */
    public final NewspaperGroupTable getCatalogPageProvider() {
        return catalogPageProvider.get();
    }

    public final NewspaperDao getCatalogMetaProvider() {
        return catalogMetaProvider.get();
    }

    public final NewspapersToCategoriesTable getCatalogSectionProvider() {
        return catalogSectionProvider.get();
    }

    public final NewspaperCountriesTable getCatalogProvider() {
        return catalogProvider.get();
    }

    public ViewHolderFactory getReadingFlow() {
        return readingFlow;
    }

    /**
     * The CompositeSource check comes first. A composite is asked for its PersonalizationCard
     * part, a plain PersonalizationCard route is returned as is, and anything else gives null. A
     * null route also gives null, because instanceof is false for null.
     */
    public PersonalizationCard getMediaRoute() {
        return currentRoute instanceof CompositeSource
                ? ((CompositeSource) currentRoute).findSource(PersonalizationCard.class)
                : currentRoute instanceof PersonalizationCard
                ? (PersonalizationCard) currentRoute
                : null;
    }

    /**
     * Builds a new IssueOrderHelper on each call. It resolves the catalog DAO, hot-zone manager,
     * app config, library events, current navigator and notification helper now. The tracker
     * repository and external system repository are passed as unresolved Lazy objects.
     */
    public final IssueOrderHelper createReaderController(Activity activity) {
        return new IssueOrderHelper(activity,
                getCatalogMetaProvider(),
                networkProvider.get(),
                coreServices.get(),
                libraryProvider.get(),
                themeHolder.getValue(),
                cacheProvider.get(),
                permissionsAdapter,
                permissionsProvider,
                translationProvider);
    }

    /**
     * First builds a fresh reader controller for the same activity. It then passes the navigator
     * value current at call time and the notification and library Lazy objects themselves, not
     * their resolved values.
     */
    public final IssueOpenRequest createArticleController(BaseActivity activity) {
        return new IssueOpenRequest(activity, createReaderController(activity), themeHolder.getValue(),
                cacheProvider, libraryProvider
        );
    }

    public final ReadingMapService getSecurityProvider() {
        return securityProvider.get();
    }

    public final ResourceDownloader getJobQueue() {
        return jobQueue.get();
    }

    public final SearchDatabase getSearchProvider() {
        return searchProvider.get();
    }

    public final ArticleViewInjector getAppComponent() {
        return appComponent;
    }

    public final ServiceRepository getAccount() {
        return accountProvider.get();
    }

    public AppModule getModuleHolder() {
        return moduleHolder;
    }

    public final ServiceReachabilityChecker getSubscriptionsProvider() {
        return subscriptionsProvider.get();
    }

    public final ExternalSystemRepository getTranslationProvider() {
        return translationProvider.get();
    }

    public SubscriptionManager getLibraryRepo() {
        return libraryRepo;
    }

    public final AutoTranslationCoordinator getRemoteConfig() {
        return remoteConfig;
    }

    /**
     * Same dispatch as getMediaRoute but for PremiumTrialCallback: a composite is asked through
     * findSource, a direct implementer is cast, and any other route, including null, yields null.
     */
    public PremiumTrialCallback getActiveMediaRoute() {
        return currentRoute instanceof CompositeSource
                ? ((CompositeSource) currentRoute).findSource(PremiumTrialCallback.class)
                : currentRoute instanceof PremiumTrialCallback
                ? (PremiumTrialCallback) currentRoute
                : null;
    }

    public final NotificationHelper getCacheProvider() {
        return cacheProvider.get();
    }

    public final UserProfileRepository getNetworkClientProvider() {
        return networkClientProvider.get();
    }

    public BooksPlaceholder getLibraryState() {
        return libraryState;
    }

    public final AppSettings getUserProvider() {
        return userProvider.get();
    }

    public List<ConflictResolver> getAuthenticators() {
        return authenticators;
    }

    public final TextViewFormatter getTaskExecutor() {
        return taskExecutor;
    }

    public AdItemsRepository getLanguageState() {
        return languageState;
    }

    public UrlResolver getDispatcher() {
        return dispatcher;
    }

    public FrameworkHolder getFrameworkHolder() {
        return this.frameworkHolder;
    }

    public final TrackerDispatcher getPermissionsAdapter() {
        return permissionsAdapter;
    }

    public final AppConfig getCoreServices() {
        return coreServices.get();
    }

    /**
     * Replaces the route that getCurrentRoute, getMediaRoute and getActiveMediaRoute read on their
     * next call; passing null makes the last two return null.
     */
    public void setCurrentRoute(PersonalizationSource route) {
        this.currentRoute = route;
    }

    public RemoteConfigCache getBundleProvider() {
        return bundleProvider.get();
    }

    public void setLanguageState(AdItemsRepository languageState) {
        this.languageState = languageState;
    }

    public RemoteConfigApplier getDownloadProvider() {
        return downloadProvider.get();
    }

    /**
     * downloadManager is written only here, so getDownloadManager returns null until this has been
     * called.
     */
    public void setDownloadManager(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    public ReaderViewModule getFactoryHolder() {
        return readerViewModule;
    }

    /**
     * licenseManager is assigned only by this setter, so getLicenseManager returns null before the
     * first call.
     */
    public void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public AnalyticsProvider getArticlesViewHolder() {
        return articlesViewHolder;
    }

    /**
     * themeManager has no other writer in this class, so getThemeManager returns null until this
     * is called.
     */
    public void setThemeManager(NavigationBarManager themeManager) {
        this.themeManager = themeManager;
    }

    public PersonalizationSource getCurrentRoute() {
        return currentRoute;
    }

    /**
     * Stores the navigator that getThemeHolder and controllers created afterwards read.
     */
    public void setScreenNavigator(ScreenNavigator navigator) {
        themeHolder.setValue(navigator);
    }

    public BundleHelper getBundles() {
        return bundles;
    }

    /**
     * flowNavigator is written only here, so getFlowNavigator returns null until a factory is
     * supplied.
     */
    public void setFlowNavigator(HomeFeedViewFactory flowNavigator) {
        this.flowNavigator = flowNavigator;
    }

    public CollectionsCache getFlowHolder() {
        return flowHolder;
    }

    public Context getAppContext() {
        return appContext;
    }

    public final ErrorHandler getConfig() {
        return config;
    }

    public final TrackerRepository getPermissions() {
        return permissionsProvider.get();
    }

    public final DatabaseHelper getConfigHolder() {
        return configHolder;
    }

    /**
     * Like the other Lazy-backed getters, this calls get() on each use and throws
     * NullPointerException if deeplinkProvider was never assigned.
     */
    public DeepLinkHandler getDeeplinkProvider() {
        return deeplinkProvider.get();
    }

    public final DeviceAuthorizationManager getAuthenticator() {
        return authProvider.get();
    }

    public final DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public final DeviceIdentifier getSettings() {
        return settings;
    }

    public final HomeFeedViewFactory getFlowNavigator() {
        return flowNavigator;
    }

    public final HotZoneManager getNetworkProvider() {
        return networkProvider.get();
    }

    public PageSizer getArticleView() {
        return articleViewProvider.get();
    }

    public final LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public final MyLibraryEvents getLibrary() {
        return libraryProvider.get();
    }
}
