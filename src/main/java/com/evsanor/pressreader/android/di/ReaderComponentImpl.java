package com.evsanor.pressreader.android.di;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.evsanor.pressreader.android.article.ArticleViewBinder;
import com.evsanor.pressreader.android.article.ArticleViewController;
import com.evsanor.pressreader.android.article2.ArticleRepositoryImpl;
import com.evsanor.pressreader.android.article2.ArticleRepositoryInjector;
import com.evsanor.pressreader.android.auth.ExternalSystemRepository;
import com.evsanor.pressreader.android.auth.ExternalSystemRepositoryFactory;
import com.evsanor.pressreader.android.core.ActivitySessionTracker;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.NotificationHelper;
import com.evsanor.pressreader.android.core.NotificationHelperProvider;
import com.evsanor.pressreader.android.core.RepositoryFactory;
import com.evsanor.pressreader.android.core.ResourceHelper;
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker;
import com.evsanor.pressreader.android.core.ServiceReachabilityCheckerFactory;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.SessionTrackerInjector;
import com.evsanor.pressreader.android.core.SyncSettingsFactory;
import com.evsanor.pressreader.android.core.analytics.AnalyticsEventTracker;
import com.evsanor.pressreader.android.core.analytics.SessionFactory;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;
import com.evsanor.pressreader.android.core.analytics.PluginSetFactory;
import com.evsanor.pressreader.android.core.analytics.tracker.TrackerRepository;
import com.evsanor.pressreader.android.core.analytics.tracker.TrackerRepositoryFactory;
import com.evsanor.pressreader.android.core.tracking.ReadingMapService;
import com.evsanor.pressreader.android.core.tracking.ReadingMapServiceFactory;
import com.evsanor.pressreader.android.core.auth.AuthorizationController;
import com.evsanor.pressreader.android.core.auth.AuthorizationInjector;
import com.evsanor.pressreader.android.core.auth.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.auth.DeviceAuthorizationManagerFactory;
import com.evsanor.pressreader.android.core.auth.conflict.AccountSettingsMigrator;
import com.evsanor.pressreader.android.core.autodelivery.viewmodel.AutoDeliveryViewModel;
import com.evsanor.pressreader.android.core.autodelivery.viewmodel.AutoDeliveryViewModelFactory;
import com.evsanor.pressreader.android.core.autotranslate.AutoTranslationCoordinator;
import com.evsanor.pressreader.android.core.autotranslate.AutoTranslationCoordinatorFactory;
import com.evsanor.pressreader.android.core.autotranslate.AutoTranslationRepository;
import com.evsanor.pressreader.android.core.autotranslate.AutoTranslationRepositoryFactory;
import com.evsanor.pressreader.android.core.books.ConfigCache;
import com.evsanor.pressreader.android.core.books.ConfigCacheFactory;
import com.evsanor.pressreader.android.core.books.SubscriptionManager;
import com.evsanor.pressreader.android.core.catalog.CatalogNameCache;
import com.evsanor.pressreader.android.core.catalog.CatalogNameCacheFactory;
import com.evsanor.pressreader.android.core.catalog.NightEditionStorage;
import com.evsanor.pressreader.android.core.catalog.CatalogStoreFactory;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperCountriesTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperCountriesTableFactory;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.catalog.db.CatalogServiceFactory;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperGroupTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperGroupTableFactory;
import com.evsanor.pressreader.android.core.catalog.db.NewspapersToCategoriesTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspapersToCategoriesTableFactory;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppConfigFactory;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.AppSettingsFactory;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.config.DeviceIdentifierFactory;
import com.evsanor.pressreader.android.core.config.RemoteConfigApplier;
import com.evsanor.pressreader.android.core.config.RemoteConfigApplierFactory;
import com.evsanor.pressreader.android.core.config.RemoteConfigCache;
import com.evsanor.pressreader.android.core.config.RemoteConfigCacheFactory;
import com.evsanor.pressreader.android.core.errorhandling.CrashlyticsErrorHandler;
import com.evsanor.pressreader.android.core.errorhandling.ErrorHandlerFactory;
import com.evsanor.pressreader.android.core.errorhandling.ErrorHandler;
import com.evsanor.pressreader.android.core.hotspot.HotZoneManager;
import com.evsanor.pressreader.android.core.hotspot.HotZoneManagerFactory;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryFactory;
import com.evsanor.pressreader.android.core.net.Confirm3DSServiceProvider;
import com.evsanor.pressreader.android.core.net.NetworkChecker;
import com.evsanor.pressreader.android.core.net.NetworkCheckerFactory;
import com.evsanor.pressreader.android.core.net.StatisticsSender;
import com.evsanor.pressreader.android.core.net.StatisticsSenderFactory;
import com.evsanor.pressreader.android.core.net.TrialEligibilityApi;
import com.evsanor.pressreader.android.core.net.client.ClientModule;
import com.evsanor.pressreader.android.core.net.client.ClientModuleFactory;
import com.evsanor.pressreader.android.core.net.injection.SubscriptionRequests;
import com.evsanor.pressreader.android.core.net.injection.SubscriptionRequestsFactory;
import com.evsanor.pressreader.android.core.net.injection.UserProfileRequests;
import com.evsanor.pressreader.android.core.net.cache.ConfigSingletonFactory;
import com.evsanor.pressreader.android.core.net.cache.ResponseCache;
import com.evsanor.pressreader.android.core.net.cache.SingletonFactory;
import com.evsanor.pressreader.android.core.net.cache.SubscriptionCache;
import com.evsanor.pressreader.android.core.net.parser.AccountParser;
import com.evsanor.pressreader.android.core.net.parser.AccountParserFactory;
import com.evsanor.pressreader.android.core.net.parser.CreditUpdateParser;
import com.evsanor.pressreader.android.core.net.parser.CreditUpdateParserFactory;
import com.evsanor.pressreader.android.core.net.parser.RegistrationParser;
import com.evsanor.pressreader.android.core.net.parser.RegistrationParserFactory;
import com.evsanor.pressreader.android.core.net.parser.SubscriptionParser;
import com.evsanor.pressreader.android.core.net.parser.SubscriptionParserFactory;
import com.evsanor.pressreader.android.core.net.repository.SubscriptionRepository;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepositoryFactory;
import com.evsanor.pressreader.android.core.resources.ResourceDownloader;
import com.evsanor.pressreader.android.core.resources.ResourceDownloaderFactory;
import com.evsanor.pressreader.android.core.utils.TextViewFormatter;
import com.evsanor.pressreader.android.deeplinking.DeepLinkHandler;
import com.evsanor.pressreader.android.deeplinking.DeepLinkHandlerFactory;
import com.evsanor.pressreader.android.devicemanagement.ContextBoundFactory;
import com.evsanor.pressreader.android.devicemanagement.DeviceManagementViewModel;
import com.evsanor.pressreader.android.trial.TrialActivationViewModel;
import com.evsanor.pressreader.android.trial.TrialActivationViewModelFactory;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.network.appinfo.GeneralAppInfo;
import com.evsanor.pressreader.android.network.client.ServerConfig;
import com.evsanor.pressreader.android.network.client.ServiceClient;
import com.evsanor.pressreader.android.personalization.PremiumTrialController;
import com.evsanor.pressreader.android.personalization.PremiumTrialInjector;
import com.evsanor.pressreader.android.reading.nativeflow.ArticleActionsPopup;
import com.evsanor.pressreader.android.reading.nativeflow.ArticleDetailsView;
import com.evsanor.pressreader.android.reading.nativeflow.ArticleFieldBinder;
import com.evsanor.pressreader.android.reading.nativeflow.ArticleViewListenerBinder;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlowBinder;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesPresenterFactory;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesViewModel;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CollectionsCache;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CollectionsCacheFactory;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CommentRepository;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CommentRepositoryFactory;
import com.evsanor.pressreader.android.reading.nativeflow.cache.ItemVoteRepository;
import com.evsanor.pressreader.android.reading.nativeflow.cache.ItemVoteRepositoryFactory;
import com.evsanor.pressreader.android.reading.nativeflow.cache.PostDraftStore;
import com.evsanor.pressreader.android.reading.nativeflow.cache.PostDraftStoreFactory;
import com.evsanor.pressreader.android.reading.nativeflow.cache.ProfileHeaderStore;
import com.evsanor.pressreader.android.reading.nativeflow.cache.ProfileHeaderStoreFactory;
import com.evsanor.pressreader.android.reading.nativeflow.comments.AddCommentView;
import com.evsanor.pressreader.android.reading.nativeflow.comments.AddCommentViewSetters;
import com.evsanor.pressreader.android.reading.nativeflow.comments.BaseCommentsThreadView;
import com.evsanor.pressreader.android.reading.nativeflow.comments.BaseCommentsThreadViewSetters;
import com.evsanor.pressreader.android.reading.nativeflow.feed.CategoryFeed;
import com.evsanor.pressreader.android.reading.nativeflow.feed.FeedViewHelper;
import com.evsanor.pressreader.android.reading.nativeflow.feed.HomeFeedProvider;
import com.evsanor.pressreader.android.reading.nativeflow.feed.HomeFeedViewInjector;
import com.evsanor.pressreader.android.reading.nativeflow.feed.IssueFlowProvider;
import com.evsanor.pressreader.android.reading.nativeflow.feed.ProfileFeedSource;
import com.evsanor.pressreader.android.reading.nativeflow.feed.ProfileFeedSetters;
import com.evsanor.pressreader.android.reading.nativeflow.feed.ViewBinder;
import com.evsanor.pressreader.android.reading.nativeflow.sync.SyncManager;
import com.evsanor.pressreader.android.reading.nativeflow.sync.SyncManagerFactory;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticleToolsBinder;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticleToolsBlock;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.ReactionsView;
import com.evsanor.pressreader.android.reading.nativeflow.views.ReactionsViewInjector;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections2.CollectionsLoader;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections2.CollectionsLoaderAccess;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections2.FilteredCollectionsLoader;
import com.evsanor.pressreader.android.search.SearchDatabase;
import com.evsanor.pressreader.android.threeds.viewmodel.Confirm3DSInteractorFactory;
import com.evsanor.pressreader.android.threeds.viewmodel.Confirm3DSViewModel;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;
import com.evsanor.pressreader.android.di.SetFactory;

/**
 * Wires the reader screens, views and controllers. Every binding is a Provider created once in
 * initialize(). Those wrapped in DoubleCheck.provider give out one shared instance for the life of
 * this component. The others have no caching here, so each get() goes back to its factory.
 */
public final class ReaderComponentImpl implements ArticleViewInjector {

    /**
     * The inject helpers read it only to call AdViewFactoryFactory.provideInstance.
     */
    private final FrameworkHolder frameworkHolder;

    private Provider<PageSizer> articleViewProvider;

    private Provider<CollectionsCache> readerStateProvider;

    private Provider<ProfileHeaderStore> layoutProvider;

    /**
     * Also yields a PageSizer, but from AltReaderViewFactory rather than ReaderViewFactory, so it
     * is a separate singleton from articleViewProvider. NativeSmartFlow receives this one; the
     * feed views receive the other.
     */
    private Provider<PageSizer> articleBlockProvider;

    private Provider<AppConfig> appPreferencesProvider;

    private Provider<SubscriptionRequests> cacheInterceptorProvider;

    private Provider<SubscriptionParser> cacheControlProvider;

    private Provider<DatabaseHelper> sessionManagerProvider;

    private Provider<SubscriptionCache> retryPolicyProvider;

    private Provider<ServiceRepository> dataStoreProvider;

    private Provider<CommentRepository> commentsPresenterProvider;

    private Provider<ItemVoteRepository> articleToolsProvider;

    private Provider<PostDraftStore> smartFlowProvider;

    private Provider<MyLibraryEvents> myLibraryEventsProvider;

    private Provider<ResourceDownloader> resourceDownloaderProvider;

    private Provider<NotificationHelper> notificationHelperProvider;

    private Provider<ArticlesViewModel> articlesViewProvider;

    private Provider<DeviceManagementViewModel> themeManagerProvider;

    private Provider<Confirm3DSViewModel> sharedArticleProvider;

    private Provider<NewspaperCountriesTable> catalogFilterProvider;

    private Provider<NewspapersToCategoriesTable> catalogSorterProvider;

    private Provider<NightEditionStorage> catalogStoreProvider;

    private Provider<CatalogNameCache> catalogSourceProvider;

    private Provider<NewspaperDao> catalogMetaProvider;

    private Provider<NewspaperGroupTable> catalogPageProvider;

    private Provider<SearchDatabase> searchProvider;

    private Provider<ServiceReachabilityChecker> bookmarkStoreProvider;

    private Provider<NetworkChecker> networkClientProvider;

    private Provider<RemoteConfigCache> preferencesProvider;

    private Provider<HotZoneManager> downloadManagerProvider;

    private Provider<AnalyticsEventTracker> cacheProvider;

    private Provider<Set<AnalyticsTracker>> interceptorsProvider;

    /**
     * Built from interceptorsProvider below; TrackerDispatcher consumes this merged set, not the
     * raw one.
     */
    private Provider<Set<AnalyticsTracker>> otherInterceptorsProvider;

    private Provider<TrackerDispatcher> httpClientProvider;

    private Provider<CrashlyticsErrorHandler> cookieStoreProvider;

    private Provider<ErrorHandler> sessionProvider;

    private Provider<TrackerRepository> authInterceptorProvider;

    private Provider<StatisticsSender> requestFactoryProvider;

    private Provider<ReadingMapService> imageLoaderProvider;

    private Provider<AutoTranslationRepository> analyticsProvider;

    private Provider<AutoTranslationCoordinator> autoTranslationCoordinatorProvider;

    private Provider<ExternalSystemRepository> settingsProvider;

    private Provider<SyncManager> renderProvider;

    private Provider<AccountSettingsMigrator> tokenStoreProvider;

    private Provider<DeviceAuthorizationManager> authManagerProvider;

    private Provider<GeneralAppInfo> favoritesProvider;

    private Provider<ServerConfig> themeProvider;

    private Provider<ServiceClient> fontProvider;

    private Provider<UserProfileRequests> retrofitProvider;

    private Provider<ResponseCache> gsonProvider;

    private Provider<AccountParser> jsonConverterProvider;

    private Provider<RegistrationParser> errorHandlerProvider;

    private Provider<CreditUpdateParser> loggingProvider;

    private Provider<UserProfileRepository> responseParserProvider;

    private Provider<SubscriptionManager> pageLoaderProvider;

    private Provider<ConfigCache> fileStorageProvider;

    private Provider<RemoteConfigApplier> accountProvider;

    private Provider<DeepLinkHandler> deepLinkProvider;

    private Provider<ScreenNavigator> connectivityProvider;

    private Provider<TrialEligibilityApi> connectionProvider;

    private Provider<DeviceIdentifier> userProvider;

    private Provider<AppSettings> subscriptionProvider;

    private Provider<SubscriptionRepository> requestBuilderProvider;

    private Provider<AdViewFactory> adViewFactoryProvider;

    private Provider<ResourceHelper> workerProvider;

    private Provider<AutoDeliveryViewModel> contentProvider;

    /**
     * Keyed by ViewModel class; ViewModelFactory looks up the provider for a requested class here.
     */
    private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelFactoryMap;

    private Provider<ViewModelFactory> viewModelFactoryProvider;

    /**
     * The AppModule passed through Builder.setDataModule.
     */
    private final AppModule dataModule;

    private final ValueHolder serviceModule;

    private final ClientModule networkModule;

    /**
     * Not set in the constructor. It is assigned inside the first statement of initialize() and
     * stays null until then.
     */
    private Provider<Context> contextProvider;

    /**
     * Requires the AppModule and the FrameworkHolder; the other three modules are created with
     * defaults when not set.
     */
    public static final class Builder {

        private ReaderViewModule activityModule;

        private ContextServicesModule fragmentModule;

        private ValueHolder serviceModule;

        private AppModule dataModule;

        private ClientModule networkModule;

        private FrameworkHolder frameworkHolder;

        /**
         * Stores the FrameworkHolder. checkNotNull throws NullPointerException on null, so a null
         * module is rejected here rather than at build().
         */
        public Builder setFrameworkHolder(FrameworkHolder module) {
            this.frameworkHolder = Preconditions.checkNotNull(module);
            return this;
        }

        public Builder setActivityModule(ReaderViewModule module) {
            this.activityModule = Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * Throws IllegalStateException if setDataModule or setFrameworkHolder was never called. A
         * default is created only when a module is unset, so a module passed in always wins.
         * Defaults are written back to the builder fields, so a second build() reuses the same
         * module objects. It still creates a new component with its own singletons.
         */
        public ArticleViewInjector build() {
            Preconditions.checkBuilderRequirement(dataModule, AppModule.class);
            if (networkModule == null) {
                this.networkModule = new ClientModule();
            }
            if (serviceModule == null) {
                this.serviceModule = new ValueHolder();
            }
            Preconditions.checkBuilderRequirement(frameworkHolder, FrameworkHolder.class);
            if (activityModule == null) {
                this.activityModule = new ReaderViewModule();
            }
            if (fragmentModule == null) {
                this.fragmentModule = new ContextServicesModule();
            }
            // Argument order must match the constructor: AppModule, ClientModule, ValueHolder,
            // FrameworkHolder, ReaderViewModule, ContextServicesModule.
            return new ReaderComponentImpl(dataModule, networkModule, serviceModule, frameworkHolder, activityModule, fragmentModule);
        }

        public Builder setNetworkModule(ClientModule module) {
            this.networkModule = Preconditions.checkNotNull(module);
            return this;
        }

        public Builder setServiceModule(ValueHolder module) {
            this.serviceModule = Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * Stores the AppModule; the component keeps it in dataModule.
         */
        public Builder setDataModule(AppModule module) {
            this.dataModule = Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * Private, so builders come only from ReaderComponentImpl.builder().
         */
        private Builder() {
        }
    }

    /**
     * Each public inject method delegates by parameter type to a private helper whose name does
     * not match that type. Follow the argument type, not the helper name, when tracing what a
     * class receives.
     */
    @Override
    public void inject(NativeSmartFlow object) {
        injectNativeSmartFlow(object);
    }

    @Override
    public void inject(ArticleDetailsView object) {
        injectArticleDetailsView(object);
    }

    @Override
    public void inject(CollectionsLoader object) {
        injectArticleListView(object);
    }

    @Override
    public void inject(AuthorizationController object) {
        injectAuthActivity(object);
    }

    @Override
    public void injectComponent(AppContainer object) {
        injectReaderActivity(object);
    }

    @Override
    public void inject(ArticleRepositoryImpl object) {
        injectFilterView(object);
    }

    @Override
    public void inject(BaseCommentsThreadView object) {
        injectCommentsThreadView(object);
    }

    @Override
    public void inject(ArticleViewController object) {
        injectArticleFragment(object);
    }

    @Override
    public void inject(ReactionsView object) {
        injectArticleView(object);
    }

    @Override
    public void inject(AddCommentView object) {
        injectAddCommentView(object);
    }

    @Override
    public void inject(CategoryFeed object) {
        injectNativeFlowView(object);
    }

    @Override
    public void inject(FilteredCollectionsLoader object) {
        injectMenuView(object);
    }

    @Override
    public void inject(ActivitySessionTracker object) {
        injectSettingsView(object);
    }

    @Override
    public void inject(ProfileFeedSource object) {
        injectHeaderView(object);
    }

    @Override
    public void inject(IssueFlowProvider object) {
        injectSectionView(object);
    }

    @Override
    public void inject(PremiumTrialController object) {
        injectCatalogView(object);
    }

    @Override
    public void inject(ArticleActionsPopup object) {
        injectNavigationView(object);
    }

    /**
     * themeProvider is wrapped in DoubleCheck, so repeated calls return the same ServerConfig
     * instance.
     */
    @Override
    public ServerConfig getServerConfig() {
        return themeProvider.get();
    }

    @Override
    public void inject(ArticleToolsBlock object) {
        injectArticleToolsBlock(object);
    }

    @Override
    public void inject(HomeFeedProvider object) {
        injectFooterView(object);
    }

    /**
     * Reachable only through Builder.build(). The module fields are stored for the inject helpers,
     * which read them directly. initialize() takes the same modules as parameters and does not
     * read these fields.
     */
    private ReaderComponentImpl(AppModule configModuleParam, ClientModule networkModuleParam, ValueHolder serviceModuleParam, FrameworkHolder frameworkHolderParam, ReaderViewModule activityModuleParam, ContextServicesModule fragmentModuleParam) {
        this.frameworkHolder = frameworkHolderParam;
        this.dataModule = configModuleParam;
        this.serviceModule = serviceModuleParam;
        this.networkModule = networkModuleParam;
        initialize(configModuleParam, networkModuleParam, serviceModuleParam, frameworkHolderParam, activityModuleParam, fragmentModuleParam);
    }

    /**
     * Statement order is dependency order. Each factory receives a Provider field's current value,
     * so a provider must be assigned before any line that passes it on. Moving a line above one of
     * its dependencies hands that factory a null provider. The unchecked suppression covers the
     * raw Provider casts in the ViewModel map.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final AppModule configModuleParam, final ClientModule networkModuleParam, final ValueHolder serviceModuleParam, final FrameworkHolder frameworkHolderParam, final ReaderViewModule activityModuleParam, final ContextServicesModule fragmentModuleParam) {
        // contextProvider is assigned inline because this is its first use. It has no DoubleCheck,
        // so each get() asks the AppModule again.
        this.articleViewProvider = DoubleCheck.provider(ReaderViewFactory.create(activityModuleParam, contextProvider = ContextProvider.create(configModuleParam)));
        this.readerStateProvider = DoubleCheck.provider(CollectionsCacheFactory.getInstance());
        this.layoutProvider = DoubleCheck.provider(ProfileHeaderStoreFactory.getInstance());
        this.articleBlockProvider = DoubleCheck.provider(AltReaderViewFactory.create(activityModuleParam, contextProvider));
        this.appPreferencesProvider = DoubleCheck.provider(AppConfigFactory.create(contextProvider));
        // Not cached: each get() goes through the ValueHolder module.
        this.connectivityProvider = ScreenNavigatorFactory.create(serviceModuleParam);
        this.userProvider = DoubleCheck.provider(DeviceIdentifierFactory.create(contextProvider));
        // AppSettings depends on AppConfig, ScreenNavigator and DeviceIdentifier, so all three
        // must be assigned above this line.
        this.subscriptionProvider = DoubleCheck.provider(AppSettingsFactory.create(contextProvider, appPreferencesProvider, connectivityProvider, userProvider));
        this.sessionManagerProvider = DoubleCheck.provider(SyncSettingsFactory.create(contextProvider, subscriptionProvider, userProvider, appPreferencesProvider));
        // This SubscriptionCache instance is shared by ServiceRepository on the next line and by
        // SubscriptionRepository further down.
        this.retryPolicyProvider = DoubleCheck.provider(ConfigSingletonFactory.getInstance());
        this.dataStoreProvider = DoubleCheck.provider(RepositoryFactory.create(contextProvider, sessionManagerProvider, userProvider, appPreferencesProvider, retryPolicyProvider));
        this.commentsPresenterProvider = DoubleCheck.provider(CommentRepositoryFactory.create(dataStoreProvider));
        this.articleToolsProvider = DoubleCheck.provider(ItemVoteRepositoryFactory.getInstance());
        this.smartFlowProvider = DoubleCheck.provider(PostDraftStoreFactory.getInstance());
        this.myLibraryEventsProvider = DoubleCheck.provider(MyLibraryFactory.create(dataStoreProvider));
        this.resourceDownloaderProvider = DoubleCheck.provider(ResourceDownloaderFactory.create(contextProvider, userProvider, dataStoreProvider));
        this.notificationHelperProvider = DoubleCheck.provider(NotificationHelperProvider.getInstance());
        this.catalogFilterProvider = DoubleCheck.provider(NewspaperCountriesTableFactory.getInstance());
        this.catalogSorterProvider = DoubleCheck.provider(NewspapersToCategoriesTableFactory.getInstance());
        // Not cached itself; sharing comes only from the DoubleCheck around CatalogNameCache, its
        // only consumer here.
        this.catalogStoreProvider = CatalogStoreFactory.create(contextProvider);
        this.catalogSourceProvider = DoubleCheck.provider(CatalogNameCacheFactory.create(catalogStoreProvider));
        this.catalogMetaProvider = DoubleCheck.provider(CatalogServiceFactory.create(dataStoreProvider, catalogSourceProvider, appPreferencesProvider));
        this.catalogPageProvider = DoubleCheck.provider(NewspaperGroupTableFactory.getInstance());
        this.searchProvider = DoubleCheck.provider(SearchDatabaseFactory.create(configModuleParam, sessionManagerProvider));
        this.networkClientProvider = DoubleCheck.provider(NetworkCheckerFactory.create(appPreferencesProvider));
        this.bookmarkStoreProvider = DoubleCheck.provider(ServiceReachabilityCheckerFactory.create(networkClientProvider, dataStoreProvider));
        this.preferencesProvider = DoubleCheck.provider(RemoteConfigCacheFactory.create(contextProvider, dataStoreProvider));
        this.downloadManagerProvider = DoubleCheck.provider(HotZoneManagerFactory.create(contextProvider, bookmarkStoreProvider, appPreferencesProvider, subscriptionProvider, notificationHelperProvider, preferencesProvider));
        // Not cached; it feeds only the analytics tracker set below.
        this.cacheProvider = SessionFactory.create(downloadManagerProvider);
        this.interceptorsProvider = SetFactory.create(configModuleParam, cacheProvider);
        // SetFactory sized for 0 single-element providers and 1 collection provider. The resulting
        // set is exactly the elements returned by interceptorsProvider. Adding another
        // contribution means raising the matching size.
        this.otherInterceptorsProvider = dagger.internal.SetFactory.<AnalyticsTracker>builder(0, 1).addCollectionProvider(interceptorsProvider).build();
        // The single TrackerDispatcher is shared with AutoTranslationRepository, the articles
        // ViewModel provider and several inject helpers.
        this.httpClientProvider = DoubleCheck.provider(PluginSetFactory.create(otherInterceptorsProvider));
        this.cookieStoreProvider = DoubleCheck.provider(ErrorHandlerFactory.getInstance());
        this.sessionProvider = DoubleCheck.provider(BindErrorHandlerFactory.create(configModuleParam, cookieStoreProvider));
        this.authInterceptorProvider = DoubleCheck.provider(TrackerRepositoryFactory.create(contextProvider));
        // Not cached; ReadingMapService on the next line is its only consumer and is itself a
        // singleton.
        this.requestFactoryProvider = StatisticsSenderFactory.create(bookmarkStoreProvider);
        this.imageLoaderProvider = DoubleCheck.provider(ReadingMapServiceFactory.create(requestFactoryProvider));
        this.analyticsProvider = DoubleCheck.provider(AutoTranslationRepositoryFactory.create(appPreferencesProvider, subscriptionProvider, httpClientProvider));
        this.autoTranslationCoordinatorProvider = DoubleCheck.provider(AutoTranslationCoordinatorFactory.create(bookmarkStoreProvider, downloadManagerProvider, appPreferencesProvider, analyticsProvider));
        this.settingsProvider = DoubleCheck.provider(ExternalSystemRepositoryFactory.getInstance());
        this.renderProvider = DoubleCheck.provider(SyncManagerFactory.create(smartFlowProvider));
        // Not cached; consumed only by DeviceAuthorizationManager on the next line.
        this.tokenStoreProvider = AccountSettingsMigratorFactory.create(configModuleParam);
        this.authManagerProvider = DoubleCheck.provider(DeviceAuthorizationManagerFactory.create(subscriptionProvider, userProvider, dataStoreProvider, tokenStoreProvider));
        this.favoritesProvider = DoubleCheck.provider(GeneralAppInfoFactory.create(configModuleParam));
        this.themeProvider = DoubleCheck.provider(ServerConfigFactory.create(configModuleParam, contextProvider));
        // ServiceClient needs GeneralAppInfo and ServerConfig, both assigned just above.
        this.fontProvider = DoubleCheck.provider(ServiceClientFactory.create(configModuleParam, contextProvider, favoritesProvider, themeProvider));
        this.retrofitProvider = DoubleCheck.provider(com.evsanor.pressreader.android.core.net.injection.UserProfileRequestsFactory.create(fontProvider, favoritesProvider));
        this.gsonProvider = DoubleCheck.provider(SingletonFactory.getInstance());
        this.jsonConverterProvider = DoubleCheck.provider(AccountParserFactory.getInstance());
        this.errorHandlerProvider = DoubleCheck.provider(RegistrationParserFactory.getInstance());
        this.loggingProvider = DoubleCheck.provider(CreditUpdateParserFactory.getInstance());
        this.responseParserProvider = DoubleCheck.provider(UserProfileRepositoryFactory.create(retrofitProvider, gsonProvider, jsonConverterProvider, errorHandlerProvider, loggingProvider));
        this.pageLoaderProvider = DoubleCheck.provider(SubscriptionManagerFactory.create(configModuleParam, contextProvider, dataStoreProvider));
        this.fileStorageProvider = DoubleCheck.provider(ConfigCacheFactory.create(contextProvider, dataStoreProvider));
        this.accountProvider = DoubleCheck.provider(RemoteConfigApplierFactory.create(contextProvider, appPreferencesProvider, preferencesProvider));
        // Not cached. AppContainer receives it through DoubleCheck.lazy, which keeps the first
        // instance it obtains for that injection.
        this.deepLinkProvider = DeepLinkHandlerFactory.create(appPreferencesProvider, connectivityProvider, myLibraryEventsProvider);
        this.cacheInterceptorProvider = DoubleCheck.provider(SubscriptionRequestsFactory.create(fontProvider));
        // Not cached: each get() goes back to the ClientModule. PremiumTrialController does not
        // use this field; it goes through provideConnection() instead.
        this.connectionProvider = ClientModuleFactory.create(networkModuleParam, dataStoreProvider);
        this.cacheControlProvider = DoubleCheck.provider(SubscriptionParserFactory.getInstance());
        this.requestBuilderProvider = DoubleCheck.provider(com.evsanor.pressreader.android.core.net.repository.RepositoryFactory.create(cacheInterceptorProvider, retryPolicyProvider, connectionProvider, cacheControlProvider, appPreferencesProvider));
        // Built from the FrameworkHolder and consumed only by the articles ViewModel provider. The
        // inject helpers call AdViewFactoryFactory.provideInstance directly instead.
        this.adViewFactoryProvider = AdViewFactoryFactory.create(frameworkHolderParam);
        // None of the ViewModel providers has a DoubleCheck, so nothing in this component caches
        // them between lookups through ViewModelFactory.
        this.articlesViewProvider = ArticlesPresenterFactory.create(httpClientProvider, adViewFactoryProvider);
        this.themeManagerProvider = ContextBoundFactory.create(contextProvider);
        this.sharedArticleProvider = Confirm3DSInteractorFactory.create(Confirm3DSServiceProvider.getInstance());
        this.workerProvider = DoubleCheck.provider(ResourceHelperFactory.create(fragmentModuleParam, contextProvider));
        this.contentProvider = AutoDeliveryViewModelFactory.create(workerProvider);
        // The expected size of 5 matches the five put() calls. The raw Provider casts are needed
        // because each entry's provider is typed to a concrete ViewModel subclass, while the map's
        // value type is Provider<ViewModel>.
        this.viewModelFactoryMap = MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(5).put(ArticlesViewModel.class, (Provider) articlesViewProvider).put(DeviceManagementViewModel.class, (Provider) themeManagerProvider).put(Confirm3DSViewModel.class, (Provider) sharedArticleProvider).put(AutoDeliveryViewModel.class, (Provider) contentProvider).put(TrialActivationViewModel.class, (Provider) TrialActivationViewModelFactory.create()).build();
        // One ViewModelFactory per component, wrapping the map above.
        this.viewModelFactoryProvider = DoubleCheck.provider(ViewModelFactoryFactory.create(viewModelFactoryMap));
    }

    /**
     * Every dependency here is resolved eagerly when injection runs, including the whole
     * ServiceRepository chain. ScreenNavigator is taken straight from the ValueHolder module
     * rather than from connectivityProvider.
     */
    private AuthorizationController injectAuthActivity(AuthorizationController instance) {
        AuthorizationInjector.injectDeviceAuthorizationManager(instance, this.authManagerProvider.get());
        AuthorizationInjector.injectServiceRepository(instance, this.dataStoreProvider.get());
        AuthorizationInjector.injectTrackerDispatcher(instance, this.httpClientProvider.get());
        AuthorizationInjector.injectDeviceIdentifier(instance, this.userProvider.get());
        AuthorizationInjector.injectAppSettings(instance, this.subscriptionProvider.get());
        AuthorizationInjector.injectAppConfig(instance, this.appPreferencesProvider.get());
        AuthorizationInjector.injectScreenNavigator(instance, ScreenNavigatorFactory.provideInstance(this.serviceModule));
        return instance;
    }

    /**
     * CollectionsLoader and FilteredCollectionsLoader receive the same CollectionsCache instance.
     */
    private CollectionsLoader injectArticleListView(CollectionsLoader instance) {
        CollectionsLoaderAccess.injectCollectionsCache(instance, this.readerStateProvider.get());
        return instance;
    }

    private FilteredCollectionsLoader injectMenuView(FilteredCollectionsLoader instance) {
        CollectionsLoaderAccess.injectCollectionsCache(instance, this.readerStateProvider.get());
        return instance;
    }

    private IssueFlowProvider injectSectionView(IssueFlowProvider instance) {
        // IssueFlowProvider, HomeFeedProvider, CategoryFeed and ProfileFeedSource all receive the
        // same PageSizer from ReaderViewFactory.
        FeedViewHelper.injectPageSizer(instance, this.articleViewProvider.get());
        return instance;
    }

    private ArticleToolsBlock injectArticleToolsBlock(ArticleToolsBlock instance) {
        ArticleToolsBinder.injectCollectionsCache(instance, this.readerStateProvider.get());
        ArticleToolsBinder.injectAppConfig(instance, this.appPreferencesProvider.get());
        ArticleToolsBinder.injectAppSettings(instance, this.subscriptionProvider.get());
        return instance;
    }

    private ArticleViewController injectArticleFragment(ArticleViewController instance) {
        // The ViewModelFactory is the shared one. The ad view factory is requested from the
        // FrameworkHolder on every injection, not taken from adViewFactoryProvider.
        ArticleViewBinder.setFactory(instance, this.viewModelFactoryProvider.get());
        ArticleViewBinder.setAdViewFactory(instance, AdViewFactoryFactory.provideInstance(this.frameworkHolder));
        return instance;
    }

    private AddCommentView injectAddCommentView(AddCommentView instance) {
        // AddCommentView and BaseCommentsThreadView receive the same CommentRepository instance.
        AddCommentViewSetters.injectCommentRepository(instance, this.commentsPresenterProvider.get());
        AddCommentViewSetters.injectAppConfig(instance, this.appPreferencesProvider.get());
        return instance;
    }

    private HomeFeedProvider injectFooterView(HomeFeedProvider instance) {
        HomeFeedViewInjector.injectPageSizer(instance, this.articleViewProvider.get());
        return instance;
    }

    /**
     * Dependencies passed with get() are built while injection runs. Those wrapped in
     * DoubleCheck.lazy are built on the receiver's first Lazy.get(). A Lazy over a DoubleCheck
     * provider still yields the component-wide instance. Turning a lazy entry into an eager one
     * makes its whole dependency graph build during injection.
     */
    private AppContainer injectReaderActivity(AppContainer instance) {
        // Context comes directly from the AppModule, not through contextProvider.
        AppContainerSetters.injectContext(instance, ContextProvider.provideContext(this.dataModule));
        AppContainerSetters.injectDatabaseHelper(instance, this.sessionManagerProvider.get());
        AppContainerSetters.injectMyLibraryEvents(instance, DoubleCheck.lazy(this.myLibraryEventsProvider));
        AppContainerSetters.injectResourceDownloader(instance, DoubleCheck.lazy(this.resourceDownloaderProvider));
        AppContainerSetters.injectNotificationHelper(instance, DoubleCheck.lazy(this.notificationHelperProvider));
        AppContainerSetters.injectAppConfig(instance, DoubleCheck.lazy(this.appPreferencesProvider));
        AppContainerSetters.injectAppSettings(instance, DoubleCheck.lazy(this.subscriptionProvider));
        AppContainerSetters.injectNewspaperCountriesTable(instance, DoubleCheck.lazy(this.catalogFilterProvider));
        AppContainerSetters.injectNewspapersToCategoriesTable(instance, DoubleCheck.lazy(this.catalogSorterProvider));
        AppContainerSetters.injectNewspaperDao(instance, DoubleCheck.lazy(this.catalogMetaProvider));
        AppContainerSetters.injectNewspaperGroupTable(instance, DoubleCheck.lazy(this.catalogPageProvider));
        AppContainerSetters.injectSearchDatabase(instance, DoubleCheck.lazy(this.searchProvider));
        AppContainerSetters.injectTrackerDispatcher(instance, this.httpClientProvider.get());
        AppContainerSetters.injectErrorHandler(instance, this.sessionProvider.get());
        AppContainerSetters.injectTrackerRepository(instance, DoubleCheck.lazy(this.authInterceptorProvider));
        AppContainerSetters.injectReadingMapService(instance, DoubleCheck.lazy(this.imageLoaderProvider));
        AppContainerSetters.injectHotZoneManager(instance, DoubleCheck.lazy(this.downloadManagerProvider));
        AppContainerSetters.injectAutoTranslationCoordinator(instance, this.autoTranslationCoordinatorProvider.get());
        AppContainerSetters.injectExternalSystemRepository(instance, DoubleCheck.lazy(this.settingsProvider));
        AppContainerSetters.injectDeviceIdentifier(instance, this.userProvider.get());
        AppContainerSetters.injectServiceRepository(instance, DoubleCheck.lazy(this.dataStoreProvider));
        AppContainerSetters.injectSyncManager(instance, this.renderProvider.get());
        AppContainerSetters.injectServiceReachabilityChecker(instance, DoubleCheck.lazy(this.bookmarkStoreProvider));
        AppContainerSetters.injectDeviceAuthorizationManager(instance, DoubleCheck.lazy(this.authManagerProvider));
        AppContainerSetters.injectCollectionsCache(instance, this.readerStateProvider.get());
        AppContainerSetters.injectUserProfileRepository(instance, DoubleCheck.lazy(this.responseParserProvider));
        AppContainerSetters.injectPageSizer(instance, DoubleCheck.lazy(this.articleViewProvider));
        AppContainerSetters.injectSubscriptionManager(instance, this.pageLoaderProvider.get());
        // A new TextViewFormatter on each injection, shared with nothing else.
        AppContainerSetters.injectTextViewFormatter(instance, new TextViewFormatter());
        AppContainerSetters.injectConfigCache(instance, DoubleCheck.lazy(this.fileStorageProvider));
        AppContainerSetters.injectRemoteConfigCache(instance, DoubleCheck.lazy(this.preferencesProvider));
        AppContainerSetters.injectRemoteConfigApplier(instance, DoubleCheck.lazy(this.accountProvider));
        AppContainerSetters.injectDeepLinkHandler(instance, DoubleCheck.lazy(this.deepLinkProvider));
        return instance;
    }

    private ReactionsView injectArticleView(ReactionsView instance) {
        ReactionsViewInjector.injectItemVoteRepository(instance, this.articleToolsProvider.get());
        return instance;
    }

    /**
     * build() on the returned builder requires setDataModule and setFrameworkHolder to have been
     * called.
     */
    public static ReaderComponentImpl.Builder builder() {
        return new Builder();
    }

    private NativeSmartFlow injectNativeSmartFlow(NativeSmartFlow instance) {
        // Uses the PageSizer from articleBlockProvider (AltReaderViewFactory), unlike the feed
        // views.
        NativeSmartFlowBinder.injectPageSizer(instance, this.articleBlockProvider.get());
        NativeSmartFlowBinder.injectAdViewFactory(instance, AdViewFactoryFactory.provideInstance(this.frameworkHolder));
        NativeSmartFlowBinder.injectAppConfig(instance, this.appPreferencesProvider.get());
        return instance;
    }

    private ArticleDetailsView injectArticleDetailsView(ArticleDetailsView instance) {
        ArticleViewListenerBinder.injectAdViewFactory(instance, AdViewFactoryFactory.provideInstance(this.frameworkHolder));
        return instance;
    }

    private ArticleActionsPopup injectNavigationView(ArticleActionsPopup instance) {
        ArticleFieldBinder.injectCollectionsCache(instance, this.readerStateProvider.get());
        ArticleFieldBinder.injectAppConfig(instance, this.appPreferencesProvider.get());
        return instance;
    }

    private BaseCommentsThreadView injectCommentsThreadView(BaseCommentsThreadView instance) {
        BaseCommentsThreadViewSetters.injectCommentRepository(instance, this.commentsPresenterProvider.get());
        return instance;
    }

    private CategoryFeed injectNativeFlowView(CategoryFeed instance) {
        ViewBinder.injectPageSizer(instance, this.articleViewProvider.get());
        return instance;
    }

    private ArticleRepositoryImpl injectFilterView(ArticleRepositoryImpl instance) {
        // The same PostDraftStore instance that SyncManager was built with.
        ArticleRepositoryInjector.injectArticleSource(instance, this.smartFlowProvider.get());
        return instance;
    }

    private ActivitySessionTracker injectSettingsView(ActivitySessionTracker instance) {
        SessionTrackerInjector.injectSyncController(instance, this.subscriptionProvider.get());
        return instance;
    }

    private PremiumTrialController injectCatalogView(PremiumTrialController instance) {
        // provideConnection() goes to the ClientModule anew on each injection. The other three
        // dependencies are component singletons.
        PremiumTrialInjector.setApi(instance, provideConnection());
        PremiumTrialInjector.setAnalytics(instance, this.httpClientProvider.get());
        PremiumTrialInjector.setTrialService(instance, this.requestBuilderProvider.get());
        PremiumTrialInjector.setSubscriptionService(instance, this.responseParserProvider.get());
        return instance;
    }

    /**
     * Calls the ClientModule kept from the builder, passing the singleton ServiceRepository.
     */
    private TrialEligibilityApi provideConnection() {
        return ClientModuleFactory.provide(this.networkModule, this.dataStoreProvider.get());
    }

    private ProfileFeedSource injectHeaderView(ProfileFeedSource instance) {
        ProfileFeedSetters.setPageSizer(instance, this.articleViewProvider.get());
        ProfileFeedSetters.setCollectionsCache(instance, this.readerStateProvider.get());
        ProfileFeedSetters.setProfileHeaderStore(instance, this.layoutProvider.get());
        return instance;
    }
}
