/*
 * Builds the reader's object graph from Dagger providers and hands the resulting instances to
 * screens, views and controllers through the ArticleViewInjector methods. A Builder collects up to
 * six modules and passes them to the private constructor, which runs initialize once. initialize
 * creates the provider fields in dependency order and wraps most of them in DoubleCheck, so each
 * wrapped provider yields one instance for the life of this component. Each public inject method
 * forwards to a private helper. The helper pulls values from those providers, or straight from a
 * stored module, and passes them to static setter classes on the target object.
 */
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
 * Instances come only from builder(), because the constructor is private. The cached singletons
 * live exactly as long as this object, so code that wants shared instances must keep and reuse one
 * component rather than building a new one.
 */
public final class ReaderComponentImpl implements ArticleViewInjector {

    /**
     * The inject helpers read it only to call AdViewFactoryFactory.provideInstance.
     */
    private final FrameworkHolder frameworkHolder;

    /**
     * articleViewProvider and articleBlockProvider both supply a PageSizer, but from two different
     * factories over the same ReaderViewModule, ReaderViewFactory and AltReaderViewFactory. They
     * are two separate cached instances: the feed views receive this one and NativeSmartFlow
     * receives the other.
     */
    private Provider<PageSizer> articleViewProvider;

    private Provider<CollectionsCache> collectionsCacheProvider;

    private Provider<ProfileHeaderStore> profileHeaderStoreProvider;

    private Provider<PageSizer> articleBlockProvider;

    private Provider<AppConfig> appPreferencesProvider;

    private Provider<SubscriptionRequests> subscriptionRequestsProvider;

    private Provider<SubscriptionParser> subscriptionParserProvider;

    private Provider<DatabaseHelper> databaseHelperProvider;

    private Provider<SubscriptionCache> subscriptionCacheProvider;

    /**
     * The ServiceRepository built by RepositoryFactory. Many later providers take it as an input,
     * including comments, library events, downloads, catalog, reachability, remote config,
     * authorization, subscriptions, config cache and trial eligibility. It is created once on
     * first use and then shared by all of them.
     */
    private Provider<ServiceRepository> dataStoreProvider;

    private Provider<CommentRepository> commentRepositoryProvider;

    private Provider<ItemVoteRepository> itemVoteRepositoryProvider;

    private Provider<PostDraftStore> postDraftStoreProvider;

    private Provider<MyLibraryEvents> myLibraryEventsProvider;

    private Provider<ResourceDownloader> resourceDownloaderProvider;

    private Provider<NotificationHelper> notificationHelperProvider;

    private Provider<ArticlesViewModel> articlesViewModelProvider;

    private Provider<DeviceManagementViewModel> deviceManagementViewModelProvider;

    private Provider<Confirm3DSViewModel> confirm3DSViewModelProvider;

    private Provider<NewspaperCountriesTable> newspaperCountriesTableProvider;

    private Provider<NewspapersToCategoriesTable> newspapersToCategoriesTableProvider;

    private Provider<NightEditionStorage> nightEditionStorageProvider;

    private Provider<CatalogNameCache> catalogSourceProvider;

    private Provider<NewspaperDao> newspaperDaoProvider;

    private Provider<NewspaperGroupTable> newspaperGroupTableProvider;

    private Provider<SearchDatabase> searchProvider;

    private Provider<ServiceReachabilityChecker> serviceReachabilityCheckerProvider;

    private Provider<NetworkChecker> networkClientProvider;

    private Provider<RemoteConfigCache> preferencesProvider;

    private Provider<HotZoneManager> hotZoneManagerProvider;

    private Provider<AnalyticsEventTracker> analyticsEventTrackerProvider;

    /**
     * interceptorsProvider comes from this package's own SetFactory over the AppModule and the
     * analytics event tracker. otherInterceptorsProvider, on the next field, merges that set
     * through Dagger's SetFactory, and the merged set is what PluginSetFactory receives for the
     * TrackerDispatcher.
     */
    private Provider<Set<AnalyticsTracker>> interceptorsProvider;

    private Provider<Set<AnalyticsTracker>> otherInterceptorsProvider;

    private Provider<TrackerDispatcher> trackerDispatcherProvider;

    private Provider<CrashlyticsErrorHandler> crashlyticsErrorHandlerProvider;

    private Provider<ErrorHandler> errorHandlerProvider;

    private Provider<TrackerRepository> trackerRepositoryProvider;

    private Provider<StatisticsSender> statisticsSenderProvider;

    private Provider<ReadingMapService> readingMapServiceProvider;

    private Provider<AutoTranslationRepository> autoTranslationRepositoryProvider;

    private Provider<AutoTranslationCoordinator> autoTranslationCoordinatorProvider;

    private Provider<ExternalSystemRepository> externalSystemRepositoryProvider;

    private Provider<SyncManager> syncManagerProvider;

    private Provider<AccountSettingsMigrator> accountSettingsMigratorProvider;

    private Provider<DeviceAuthorizationManager> authManagerProvider;

    private Provider<GeneralAppInfo> generalAppInfoProvider;

    private Provider<ServerConfig> serverConfigProvider;

    private Provider<ServiceClient> serviceClientProvider;

    private Provider<UserProfileRequests> userProfileRequestsProvider;

    private Provider<ResponseCache> responseCacheProvider;

    private Provider<AccountParser> accountParserProvider;

    private Provider<RegistrationParser> registrationParserProvider;

    private Provider<CreditUpdateParser> creditUpdateParserProvider;

    private Provider<UserProfileRepository> userProfileRepositoryProvider;

    private Provider<SubscriptionManager> subscriptionManagerProvider;

    private Provider<ConfigCache> configCacheProvider;

    private Provider<RemoteConfigApplier> remoteConfigApplierProvider;

    private Provider<DeepLinkHandler> deepLinkProvider;

    private Provider<ScreenNavigator> screenNavigatorProvider;

    private Provider<TrialEligibilityApi> trialEligibilityApiProvider;

    private Provider<DeviceIdentifier> deviceIdentifierProvider;

    private Provider<AppSettings> appSettingsProvider;

    private Provider<SubscriptionRepository> subscriptionRepositoryProvider;

    private Provider<AdViewFactory> adViewFactoryProvider;

    private Provider<ResourceHelper> resourceHelperProvider;

    private Provider<AutoDeliveryViewModel> autoDeliveryViewModelProvider;

    /**
     * Maps a ViewModel class to the provider that creates it. It holds five entries, matching the
     * capacity passed to MapProviderFactory.builder, and it is the only input to
     * ViewModelFactoryFactory.
     */
    private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelFactoryMap;

    private Provider<ViewModelFactory> viewModelFactoryProvider;

    /**
     * dataModule, serviceModule and networkModule are kept as fields because inject helpers call
     * static module methods on them after construction: ContextProvider.provideContext,
     * ScreenNavigatorFactory.provideInstance and ClientModuleFactory.provide. ReaderViewModule and
     * ContextServicesModule are used only inside initialize and are not stored.
     */
    private final AppModule dataModule;

    private final ValueHolder serviceModule;

    private final ClientModule networkModule;

    /**
     * Not final, because it is assigned inside the first statement of initialize as part of an
     * argument expression. That makes it set before any other factory receives it.
     */
    private Provider<Context> contextProvider;

    /**
     * Requires the AppModule and the FrameworkHolder; the other three modules are created with
     * defaults when not set.
     */
    public static final class Builder {

        /**
         * Each module field stays null until its setter runs. build() treats null as unset and
         * fills in the optional ones.
         */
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

        /**
         * Each setter here rejects null at once through checkNotNull and returns the builder for
         * chaining. Calling a setter twice keeps only the last module passed.
         */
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
            // dataModule is checked before frameworkHolder. If neither was set, the
            // IllegalStateException names AppModule, and FrameworkHolder is reported only after
            // setDataModule has been called.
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
            // The arguments follow the constructor's parameter order: AppModule, ClientModule,
            // ValueHolder, FrameworkHolder, ReaderViewModule, ContextServicesModule.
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

        public Builder setDataModule(AppModule module) {
            this.dataModule = Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * Private, so builder() is the only way to obtain a Builder.
         */
        private Builder() {
        }
    }

    /**
     * Each public inject overload only delegates to a private helper. The helper that fills a
     * given type is found by its parameter type, not by its name; for example, ReactionsView is
     * handled by injectArticleView.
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

    /**
     * Fills an AppContainer. Unlike the other entry points it is named injectComponent, and its
     * helper injects the largest set of dependencies in this class.
     */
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
     * serverConfigProvider is wrapped in DoubleCheck, so repeated calls return the same ServerConfig
     * instance.
     */
    @Override
    public ServerConfig getServerConfig() {
        return serverConfigProvider.get();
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
     * Stores the four modules that later inject helpers read, then runs initialize. initialize
     * works from the parameters, not from these fields, so the order of the assignments relative
     * to each other does not matter.
     */
    private ReaderComponentImpl(AppModule configModuleParam, ClientModule networkModuleParam, ValueHolder serviceModuleParam, FrameworkHolder frameworkHolderParam, ReaderViewModule activityModuleParam, ContextServicesModule fragmentModuleParam) {
        this.frameworkHolder = frameworkHolderParam;
        this.dataModule = configModuleParam;
        this.serviceModule = serviceModuleParam;
        this.networkModule = networkModuleParam;
        initialize(configModuleParam, networkModuleParam, serviceModuleParam, frameworkHolderParam, activityModuleParam, fragmentModuleParam);
    }

    /**
     * The unchecked warning comes from the raw Provider casts used when filling the ViewModel map
     * near the end of this method.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final AppModule configModuleParam, final ClientModule networkModuleParam, final ValueHolder serviceModuleParam, final FrameworkHolder frameworkHolderParam, final ReaderViewModule activityModuleParam, final ContextServicesModule fragmentModuleParam) {
        // ContextProvider wraps the AppModule and is not cached; every provider that needs a
        // Context receives this same object. The assignment inside the argument list is what sets
        // the contextProvider field.
        this.articleViewProvider = DoubleCheck.provider(ReaderViewFactory.create(activityModuleParam, contextProvider = ContextProvider.create(configModuleParam)));
        this.collectionsCacheProvider = DoubleCheck.provider(CollectionsCacheFactory.getInstance());
        this.profileHeaderStoreProvider = DoubleCheck.provider(ProfileHeaderStoreFactory.getInstance());
        this.articleBlockProvider = DoubleCheck.provider(AltReaderViewFactory.create(activityModuleParam, contextProvider));
        this.appPreferencesProvider = DoubleCheck.provider(AppConfigFactory.create(contextProvider));
        // Not wrapped in DoubleCheck, so this component caches no ScreenNavigator and each get()
        // calls the factory again. The cached AppSettings and the unscoped DeepLinkHandler both
        // capture this provider.
        this.screenNavigatorProvider = ScreenNavigatorFactory.create(serviceModuleParam);
        this.deviceIdentifierProvider = DoubleCheck.provider(DeviceIdentifierFactory.create(contextProvider));
        // Each create call receives the provider objects that are already in the fields at that
        // moment. A provider must therefore be assigned on an earlier line than any line that
        // passes it. For example, swapping this line with the one above would hand
        // AppSettingsFactory a null deviceIdentifierProvider.
        this.appSettingsProvider = DoubleCheck.provider(AppSettingsFactory.create(contextProvider, appPreferencesProvider, screenNavigatorProvider, deviceIdentifierProvider));
        this.databaseHelperProvider = DoubleCheck.provider(SyncSettingsFactory.create(contextProvider, appSettingsProvider, deviceIdentifierProvider, appPreferencesProvider));
        this.subscriptionCacheProvider = DoubleCheck.provider(ConfigSingletonFactory.getInstance());
        // Built from the database helper and the subscription cache created just above, plus the
        // context, device identifier and app config providers.
        this.dataStoreProvider = DoubleCheck.provider(RepositoryFactory.create(contextProvider, databaseHelperProvider, deviceIdentifierProvider, appPreferencesProvider, subscriptionCacheProvider));
        this.commentRepositoryProvider = DoubleCheck.provider(CommentRepositoryFactory.create(dataStoreProvider));
        this.itemVoteRepositoryProvider = DoubleCheck.provider(ItemVoteRepositoryFactory.getInstance());
        this.postDraftStoreProvider = DoubleCheck.provider(PostDraftStoreFactory.getInstance());
        this.myLibraryEventsProvider = DoubleCheck.provider(MyLibraryFactory.create(dataStoreProvider));
        this.resourceDownloaderProvider = DoubleCheck.provider(ResourceDownloaderFactory.create(contextProvider, deviceIdentifierProvider, dataStoreProvider));
        this.notificationHelperProvider = DoubleCheck.provider(NotificationHelperProvider.getInstance());
        this.newspaperCountriesTableProvider = DoubleCheck.provider(NewspaperCountriesTableFactory.getInstance());
        this.newspapersToCategoriesTableProvider = DoubleCheck.provider(NewspapersToCategoriesTableFactory.getInstance());
        // NightEditionStorage is unscoped. The cached CatalogNameCache created next holds this
        // provider, not a single instance.
        this.nightEditionStorageProvider = CatalogStoreFactory.create(contextProvider);
        this.catalogSourceProvider = DoubleCheck.provider(CatalogNameCacheFactory.create(nightEditionStorageProvider));
        this.newspaperDaoProvider = DoubleCheck.provider(CatalogServiceFactory.create(dataStoreProvider, catalogSourceProvider, appPreferencesProvider));
        this.newspaperGroupTableProvider = DoubleCheck.provider(NewspaperGroupTableFactory.getInstance());
        // SearchDatabaseFactory takes the AppModule itself as well as the cached DatabaseHelper,
        // so search shares that helper with the AppContainer.
        this.searchProvider = DoubleCheck.provider(SearchDatabaseFactory.create(configModuleParam, databaseHelperProvider));
        this.networkClientProvider = DoubleCheck.provider(NetworkCheckerFactory.create(appPreferencesProvider));
        this.serviceReachabilityCheckerProvider = DoubleCheck.provider(ServiceReachabilityCheckerFactory.create(networkClientProvider, dataStoreProvider));
        this.preferencesProvider = DoubleCheck.provider(RemoteConfigCacheFactory.create(contextProvider, dataStoreProvider));
        this.hotZoneManagerProvider = DoubleCheck.provider(HotZoneManagerFactory.create(contextProvider, serviceReachabilityCheckerProvider, appPreferencesProvider, appSettingsProvider, notificationHelperProvider, preferencesProvider));
        // Unscoped, built from the cached HotZoneManager. It feeds only the interceptor set below.
        this.analyticsEventTrackerProvider = SessionFactory.create(hotZoneManagerProvider);
        this.interceptorsProvider = SetFactory.create(configModuleParam, analyticsEventTrackerProvider);
        // builder(0, 1) declares no single-element providers and one collection provider, so the
        // resulting set contains exactly the elements of the set from interceptorsProvider.
        this.otherInterceptorsProvider = dagger.internal.SetFactory.<AnalyticsTracker>builder(0, 1).addCollectionProvider(interceptorsProvider).build();
        this.trackerDispatcherProvider = DoubleCheck.provider(PluginSetFactory.create(otherInterceptorsProvider));
        this.crashlyticsErrorHandlerProvider = DoubleCheck.provider(ErrorHandlerFactory.getInstance());
        // The bound ErrorHandler comes from the AppModule together with the cached
        // CrashlyticsErrorHandler, so both the bound handler and the Crashlytics handler are
        // single instances.
        this.errorHandlerProvider = DoubleCheck.provider(BindErrorHandlerFactory.create(configModuleParam, crashlyticsErrorHandlerProvider));
        this.trackerRepositoryProvider = DoubleCheck.provider(TrackerRepositoryFactory.create(contextProvider));
        // Unscoped, but its only consumer is the cached ReadingMapService on the next line, so in
        // practice it is asked for only when that service is first built.
        this.statisticsSenderProvider = StatisticsSenderFactory.create(serviceReachabilityCheckerProvider);
        this.readingMapServiceProvider = DoubleCheck.provider(ReadingMapServiceFactory.create(statisticsSenderProvider));
        this.autoTranslationRepositoryProvider = DoubleCheck.provider(AutoTranslationRepositoryFactory.create(appPreferencesProvider, appSettingsProvider, trackerDispatcherProvider));
        this.autoTranslationCoordinatorProvider = DoubleCheck.provider(AutoTranslationCoordinatorFactory.create(serviceReachabilityCheckerProvider, hotZoneManagerProvider, appPreferencesProvider, autoTranslationRepositoryProvider));
        this.externalSystemRepositoryProvider = DoubleCheck.provider(ExternalSystemRepositoryFactory.getInstance());
        this.syncManagerProvider = DoubleCheck.provider(SyncManagerFactory.create(postDraftStoreProvider));
        // Unscoped and taken from the AppModule. Only the cached DeviceAuthorizationManager below
        // receives it.
        this.accountSettingsMigratorProvider = AccountSettingsMigratorFactory.create(configModuleParam);
        this.authManagerProvider = DoubleCheck.provider(DeviceAuthorizationManagerFactory.create(appSettingsProvider, deviceIdentifierProvider, dataStoreProvider, accountSettingsMigratorProvider));
        this.generalAppInfoProvider = DoubleCheck.provider(GeneralAppInfoFactory.create(configModuleParam));
        // The ServerConfig that getServerConfig returns. ServiceClient on the next line is built
        // from this same cached ServerConfig and the cached GeneralAppInfo.
        this.serverConfigProvider = DoubleCheck.provider(ServerConfigFactory.create(configModuleParam, contextProvider));
        this.serviceClientProvider = DoubleCheck.provider(ServiceClientFactory.create(configModuleParam, contextProvider, generalAppInfoProvider, serverConfigProvider));
        this.userProfileRequestsProvider = DoubleCheck.provider(com.evsanor.pressreader.android.core.net.injection.UserProfileRequestsFactory.create(serviceClientProvider, generalAppInfoProvider));
        this.responseCacheProvider = DoubleCheck.provider(SingletonFactory.getInstance());
        this.accountParserProvider = DoubleCheck.provider(AccountParserFactory.getInstance());
        this.registrationParserProvider = DoubleCheck.provider(RegistrationParserFactory.getInstance());
        this.creditUpdateParserProvider = DoubleCheck.provider(CreditUpdateParserFactory.getInstance());
        this.userProfileRepositoryProvider = DoubleCheck.provider(UserProfileRepositoryFactory.create(userProfileRequestsProvider, responseCacheProvider, accountParserProvider, registrationParserProvider, creditUpdateParserProvider));
        this.subscriptionManagerProvider = DoubleCheck.provider(SubscriptionManagerFactory.create(configModuleParam, contextProvider, dataStoreProvider));
        this.configCacheProvider = DoubleCheck.provider(ConfigCacheFactory.create(contextProvider, dataStoreProvider));
        this.remoteConfigApplierProvider = DoubleCheck.provider(RemoteConfigApplierFactory.create(contextProvider, appPreferencesProvider, preferencesProvider));
        this.deepLinkProvider = DeepLinkHandlerFactory.create(appPreferencesProvider, screenNavigatorProvider, myLibraryEventsProvider);
        // Assigned here, not near its field, because it is built from serviceClientProvider, which
        // is created a few lines above.
        this.subscriptionRequestsProvider = DoubleCheck.provider(SubscriptionRequestsFactory.create(serviceClientProvider));
        // Unscoped. PremiumTrialController instead gets a TrialEligibilityApi from
        // provideConnection, so the controller and the SubscriptionRepository each obtain their
        // own instance from the factory.
        this.trialEligibilityApiProvider = ClientModuleFactory.create(networkModuleParam, dataStoreProvider);
        this.subscriptionParserProvider = DoubleCheck.provider(SubscriptionParserFactory.getInstance());
        // Written with its full package name because the simple name RepositoryFactory already
        // refers to the imported core class used for the ServiceRepository.
        this.subscriptionRepositoryProvider = DoubleCheck.provider(com.evsanor.pressreader.android.core.net.repository.RepositoryFactory.create(subscriptionRequestsProvider, subscriptionCacheProvider, trialEligibilityApiProvider, subscriptionParserProvider, appPreferencesProvider));
        // Built from the FrameworkHolder and consumed only by the articles ViewModel provider. The
        // inject helpers call AdViewFactoryFactory.provideInstance directly instead.
        this.adViewFactoryProvider = AdViewFactoryFactory.create(frameworkHolderParam);
        // The ViewModel providers on this and the next two lines are not cached, so each get()
        // creates a new ViewModel through its factory.
        this.articlesViewModelProvider = ArticlesPresenterFactory.create(trackerDispatcherProvider, adViewFactoryProvider);
        this.deviceManagementViewModelProvider = ContextBoundFactory.create(contextProvider);
        this.confirm3DSViewModelProvider = Confirm3DSInteractorFactory.create(Confirm3DSServiceProvider.getInstance());
        // ResourceHelper is cached and comes from the ContextServicesModule. The unscoped
        // AutoDeliveryViewModel provider on the next line receives it.
        this.resourceHelperProvider = DoubleCheck.provider(ResourceHelperFactory.create(fragmentModuleParam, contextProvider));
        this.autoDeliveryViewModelProvider = AutoDeliveryViewModelFactory.create(resourceHelperProvider);
        // Registers five ViewModel classes. The raw Provider casts let the typed providers fit the
        // map's Provider<ViewModel> values. TrialActivationViewModelFactory.create() takes no
        // dependencies and is not stored in any field.
        this.viewModelFactoryMap = MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(5).put(ArticlesViewModel.class, (Provider) articlesViewModelProvider).put(DeviceManagementViewModel.class, (Provider) deviceManagementViewModelProvider).put(Confirm3DSViewModel.class, (Provider) confirm3DSViewModelProvider).put(AutoDeliveryViewModel.class, (Provider) autoDeliveryViewModelProvider).put(TrialActivationViewModel.class, (Provider) TrialActivationViewModelFactory.create()).build();
        // Cached, so every ArticleViewController injected by this component receives the same
        // ViewModelFactory over the same map.
        this.viewModelFactoryProvider = DoubleCheck.provider(ViewModelFactoryFactory.create(viewModelFactoryMap));
    }

    /**
     * Every dependency here is resolved eagerly when injection runs, including the whole
     * ServiceRepository chain. ScreenNavigator is taken straight from the ValueHolder module
     * rather than from screenNavigatorProvider.
     */
    private AuthorizationController injectAuthActivity(AuthorizationController instance) {
        AuthorizationInjector.injectDeviceAuthorizationManager(instance, this.authManagerProvider.get());
        AuthorizationInjector.injectServiceRepository(instance, this.dataStoreProvider.get());
        AuthorizationInjector.injectTrackerDispatcher(instance, this.trackerDispatcherProvider.get());
        AuthorizationInjector.injectDeviceIdentifier(instance, this.deviceIdentifierProvider.get());
        AuthorizationInjector.injectAppSettings(instance, this.appSettingsProvider.get());
        AuthorizationInjector.injectAppConfig(instance, this.appPreferencesProvider.get());
        AuthorizationInjector.injectScreenNavigator(instance, ScreenNavigatorFactory.provideInstance(this.serviceModule));
        return instance;
    }

    private CollectionsLoader injectArticleListView(CollectionsLoader instance) {
        // CollectionsLoader and FilteredCollectionsLoader both receive the one cached
        // CollectionsCache, which is also shared with the tools block, the actions popup, the
        // profile feed and the AppContainer.
        CollectionsLoaderAccess.injectCollectionsCache(instance, this.collectionsCacheProvider.get());
        return instance;
    }

    private FilteredCollectionsLoader injectMenuView(FilteredCollectionsLoader instance) {
        CollectionsLoaderAccess.injectCollectionsCache(instance, this.collectionsCacheProvider.get());
        return instance;
    }

    private IssueFlowProvider injectSectionView(IssueFlowProvider instance) {
        // IssueFlowProvider, HomeFeedProvider, CategoryFeed and ProfileFeedSource all receive the
        // same PageSizer from ReaderViewFactory.
        FeedViewHelper.injectPageSizer(instance, this.articleViewProvider.get());
        return instance;
    }

    private ArticleToolsBlock injectArticleToolsBlock(ArticleToolsBlock instance) {
        // All three values are cached singletons, so this tools block shares its cache, config and
        // settings with the other views.
        ArticleToolsBinder.injectCollectionsCache(instance, this.collectionsCacheProvider.get());
        ArticleToolsBinder.injectAppConfig(instance, this.appPreferencesProvider.get());
        ArticleToolsBinder.injectAppSettings(instance, this.appSettingsProvider.get());
        return instance;
    }

    private ArticleViewController injectArticleFragment(ArticleViewController instance) {
        // The ViewModelFactory is cached. The AdViewFactory comes fresh from
        // AdViewFactoryFactory.provideInstance on each injection rather than from
        // adViewFactoryProvider.
        ArticleViewBinder.setFactory(instance, this.viewModelFactoryProvider.get());
        ArticleViewBinder.setAdViewFactory(instance, AdViewFactoryFactory.provideInstance(this.frameworkHolder));
        return instance;
    }

    private AddCommentView injectAddCommentView(AddCommentView instance) {
        // AddCommentView and BaseCommentsThreadView receive the same cached CommentRepository,
        // which is built over the shared ServiceRepository.
        AddCommentViewSetters.injectCommentRepository(instance, this.commentRepositoryProvider.get());
        AddCommentViewSetters.injectAppConfig(instance, this.appPreferencesProvider.get());
        return instance;
    }

    private HomeFeedProvider injectFooterView(HomeFeedProvider instance) {
        HomeFeedViewInjector.injectPageSizer(instance, this.articleViewProvider.get());
        return instance;
    }

    private AppContainer injectReaderActivity(AppContainer instance) {
        // The Context comes from the stored AppModule through the static provideContext, not
        // through the contextProvider field.
        AppContainerSetters.injectContext(instance, ContextProvider.provideContext(this.dataModule));
        // Values passed through get() are built now. Values wrapped by DoubleCheck.lazy are built
        // only when the AppContainer first calls get() on the Lazy, and each Lazy then keeps that
        // value. For cached providers both ways reach the same instance that other users of the
        // component see.
        AppContainerSetters.injectDatabaseHelper(instance, this.databaseHelperProvider.get());
        AppContainerSetters.injectMyLibraryEvents(instance, DoubleCheck.lazy(this.myLibraryEventsProvider));
        AppContainerSetters.injectResourceDownloader(instance, DoubleCheck.lazy(this.resourceDownloaderProvider));
        AppContainerSetters.injectNotificationHelper(instance, DoubleCheck.lazy(this.notificationHelperProvider));
        AppContainerSetters.injectAppConfig(instance, DoubleCheck.lazy(this.appPreferencesProvider));
        AppContainerSetters.injectAppSettings(instance, DoubleCheck.lazy(this.appSettingsProvider));
        AppContainerSetters.injectNewspaperCountriesTable(instance, DoubleCheck.lazy(this.newspaperCountriesTableProvider));
        AppContainerSetters.injectNewspapersToCategoriesTable(instance, DoubleCheck.lazy(this.newspapersToCategoriesTableProvider));
        AppContainerSetters.injectNewspaperDao(instance, DoubleCheck.lazy(this.newspaperDaoProvider));
        AppContainerSetters.injectNewspaperGroupTable(instance, DoubleCheck.lazy(this.newspaperGroupTableProvider));
        AppContainerSetters.injectSearchDatabase(instance, DoubleCheck.lazy(this.searchProvider));
        // The eager values here and on the following lines (tracker dispatcher, error handler,
        // auto-translation coordinator, device identifier, sync manager, collections cache and
        // subscription manager) are constructed during injection, together with whatever their
        // factories resolve.
        AppContainerSetters.injectTrackerDispatcher(instance, this.trackerDispatcherProvider.get());
        AppContainerSetters.injectErrorHandler(instance, this.errorHandlerProvider.get());
        AppContainerSetters.injectTrackerRepository(instance, DoubleCheck.lazy(this.trackerRepositoryProvider));
        AppContainerSetters.injectReadingMapService(instance, DoubleCheck.lazy(this.readingMapServiceProvider));
        AppContainerSetters.injectHotZoneManager(instance, DoubleCheck.lazy(this.hotZoneManagerProvider));
        // Resolved eagerly. Its first get() builds the coordinator from the reachability checker,
        // hot zone manager, app config and auto-translation repository providers.
        AppContainerSetters.injectAutoTranslationCoordinator(instance, this.autoTranslationCoordinatorProvider.get());
        AppContainerSetters.injectExternalSystemRepository(instance, DoubleCheck.lazy(this.externalSystemRepositoryProvider));
        AppContainerSetters.injectDeviceIdentifier(instance, this.deviceIdentifierProvider.get());
        AppContainerSetters.injectServiceRepository(instance, DoubleCheck.lazy(this.dataStoreProvider));
        AppContainerSetters.injectSyncManager(instance, this.syncManagerProvider.get());
        AppContainerSetters.injectServiceReachabilityChecker(instance, DoubleCheck.lazy(this.serviceReachabilityCheckerProvider));
        AppContainerSetters.injectDeviceAuthorizationManager(instance, DoubleCheck.lazy(this.authManagerProvider));
        AppContainerSetters.injectCollectionsCache(instance, this.collectionsCacheProvider.get());
        AppContainerSetters.injectUserProfileRepository(instance, DoubleCheck.lazy(this.userProfileRepositoryProvider));
        AppContainerSetters.injectPageSizer(instance, DoubleCheck.lazy(this.articleViewProvider));
        AppContainerSetters.injectSubscriptionManager(instance, this.subscriptionManagerProvider.get());
        // A new TextViewFormatter is created on each injection and is not shared with any other
        // object.
        AppContainerSetters.injectTextViewFormatter(instance, new TextViewFormatter());
        AppContainerSetters.injectConfigCache(instance, DoubleCheck.lazy(this.configCacheProvider));
        AppContainerSetters.injectRemoteConfigCache(instance, DoubleCheck.lazy(this.preferencesProvider));
        AppContainerSetters.injectRemoteConfigApplier(instance, DoubleCheck.lazy(this.remoteConfigApplierProvider));
        // deepLinkProvider is unscoped, so this Lazy builds one DeepLinkHandler the first time the
        // container asks for it and keeps it. Another AppContainer injected later gets a different
        // handler.
        AppContainerSetters.injectDeepLinkHandler(instance, DoubleCheck.lazy(this.deepLinkProvider));
        return instance;
    }

    private ReactionsView injectArticleView(ReactionsView instance) {
        // ItemVoteRepository is cached, so all ReactionsView instances see the same vote data.
        ReactionsViewInjector.injectItemVoteRepository(instance, this.itemVoteRepositoryProvider.get());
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
        // Uses the PageSizer from AltReaderViewFactory, unlike the feed views, which get the
        // ReaderViewFactory one. The AdViewFactory is created anew on each injection.
        NativeSmartFlowBinder.injectPageSizer(instance, this.articleBlockProvider.get());
        NativeSmartFlowBinder.injectAdViewFactory(instance, AdViewFactoryFactory.provideInstance(this.frameworkHolder));
        NativeSmartFlowBinder.injectAppConfig(instance, this.appPreferencesProvider.get());
        return instance;
    }

    private ArticleDetailsView injectArticleDetailsView(ArticleDetailsView instance) {
        // Only an AdViewFactory is injected, and it is built on each call from the stored
        // FrameworkHolder.
        ArticleViewListenerBinder.injectAdViewFactory(instance, AdViewFactoryFactory.provideInstance(this.frameworkHolder));
        return instance;
    }

    private ArticleActionsPopup injectNavigationView(ArticleActionsPopup instance) {
        // Shares the cached CollectionsCache and AppConfig with the tools block.
        ArticleFieldBinder.injectCollectionsCache(instance, this.collectionsCacheProvider.get());
        ArticleFieldBinder.injectAppConfig(instance, this.appPreferencesProvider.get());
        return instance;
    }

    private BaseCommentsThreadView injectCommentsThreadView(BaseCommentsThreadView instance) {
        BaseCommentsThreadViewSetters.injectCommentRepository(instance, this.commentRepositoryProvider.get());
        return instance;
    }

    private CategoryFeed injectNativeFlowView(CategoryFeed instance) {
        ViewBinder.injectPageSizer(instance, this.articleViewProvider.get());
        return instance;
    }

    private ArticleRepositoryImpl injectFilterView(ArticleRepositoryImpl instance) {
        // Receives the same cached PostDraftStore that SyncManagerFactory was given, so the
        // repository and the sync manager work on one store.
        ArticleRepositoryInjector.injectArticleSource(instance, this.postDraftStoreProvider.get());
        return instance;
    }

    private ActivitySessionTracker injectSettingsView(ActivitySessionTracker instance) {
        // The cached AppSettings instance is passed in through the setter named
        // injectSyncController.
        SessionTrackerInjector.injectSyncController(instance, this.appSettingsProvider.get());
        return instance;
    }

    private PremiumTrialController injectCatalogView(PremiumTrialController instance) {
        // provideConnection builds the TrialEligibilityApi at the moment of injection. The
        // analytics dispatcher and both repositories passed below are cached singletons.
        PremiumTrialInjector.setApi(instance, provideConnection());
        PremiumTrialInjector.setAnalytics(instance, this.trackerDispatcherProvider.get());
        PremiumTrialInjector.setTrialService(instance, this.subscriptionRepositoryProvider.get());
        PremiumTrialInjector.setSubscriptionService(instance, this.userProfileRepositoryProvider.get());
        return instance;
    }

    /**
     * Called on each PremiumTrialController injection. It asks the stored ClientModule for a
     * TrialEligibilityApi over the cached ServiceRepository, which forces that repository to be
     * built if it does not exist yet.
     */
    private TrialEligibilityApi provideConnection() {
        return ClientModuleFactory.provide(this.networkModule, this.dataStoreProvider.get());
    }

    private ProfileFeedSource injectHeaderView(ProfileFeedSource instance) {
        // Gets the ReaderViewFactory PageSizer shared with the other feeds, together with the
        // cached CollectionsCache and ProfileHeaderStore.
        ProfileFeedSetters.setPageSizer(instance, this.articleViewProvider.get());
        ProfileFeedSetters.setCollectionsCache(instance, this.collectionsCacheProvider.get());
        ProfileFeedSetters.setProfileHeaderStore(instance, this.profileHeaderStoreProvider.get());
        return instance;
    }
}
