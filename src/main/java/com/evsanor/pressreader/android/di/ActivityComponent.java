/*
 * Builds and holds the objects that a group of screens needs, then hands them out through inject
 * calls. The Builder collects module instances, and the private constructor keeps four of them in
 * fields and passes all eight to initialize, which builds a chain of Providers. Each public inject
 * overload passes a screen to a private helper, which sets its dependencies through static setter
 * methods. Most helpers give their screen the same ViewModelFactory, which is backed by a map from
 * ViewModel class to the provider that creates it. Providers wrapped in DoubleCheck.provider
 * create their value on the first get and return that same instance afterwards, while the others
 * get no such caching here.
 */
package com.evsanor.pressreader.android.di;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.evsanor.pressreader.android.article.ArticleViewController;
import com.evsanor.pressreader.android.article.CategoryFeedFragment;
import com.evsanor.pressreader.android.article.NewsfeedController;
import com.evsanor.pressreader.android.article.PaymentConfirmationFragment;
import com.evsanor.pressreader.android.article.SimilarArticlesController;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.ResourceHelper;
import com.evsanor.pressreader.android.core.net.injection.SubscriptionRequests;
import com.evsanor.pressreader.android.core.SyncSettingsFactory;
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;
import com.evsanor.pressreader.android.core.autodelivery.ui.AutoDeliveryFragment;
import com.evsanor.pressreader.android.core.autodelivery.view.AutoDeliveryFragmentInjector;
import com.evsanor.pressreader.android.core.autodelivery.viewmodel.AutoDeliveryViewModel;
import com.evsanor.pressreader.android.core.autodelivery.viewmodel.AutoDeliveryViewModelFactory;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppConfigFactory;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.AppSettingsFactory;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.config.DeviceIdentifierFactory;
import com.evsanor.pressreader.android.core.net.Confirm3DSServiceProvider;
import com.evsanor.pressreader.android.core.net.TrialEligibilityApi;
import com.evsanor.pressreader.android.core.net.client.ClientModule;
import com.evsanor.pressreader.android.core.net.client.ClientModuleFactory;
import com.evsanor.pressreader.android.core.net.parser.IapResponseParser;
import com.evsanor.pressreader.android.core.net.parser.SubscriptionParser;
import com.evsanor.pressreader.android.core.net.parser.SubscriptionParserFactory;
import com.evsanor.pressreader.android.core.net.repository.IssueRepository;
import com.evsanor.pressreader.android.core.net.repository.RepositoryFactory;
import com.evsanor.pressreader.android.core.net.repository.SubscriptionRepository;
import com.evsanor.pressreader.android.core.net.injection.SubscriptionRequestsFactory;
import com.evsanor.pressreader.android.core.net.injection.IssueRequests;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.net.cache.ConfigSingletonFactory;
import com.evsanor.pressreader.android.core.net.cache.SubscriptionCache;
import com.evsanor.pressreader.android.devicemanagement.DeviceManagementFragment;
import com.evsanor.pressreader.android.devicemanagement.DeviceManagementViewModel;
import com.evsanor.pressreader.android.payment.threeds.view.ThreeDsController;
import com.evsanor.pressreader.android.threeds.viewmodel.Confirm3DSInteractorFactory;
import com.evsanor.pressreader.android.threeds.viewmodel.Confirm3DSViewModel;
import com.evsanor.pressreader.android.trial.TrialActivationViewModel;
import com.evsanor.pressreader.android.trial.TrialActivationViewModelFactory;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.AnalyticsProvider;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesPresenterFactory;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesViewModel;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ProvideArticlesFactory;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.network.appinfo.GeneralAppInfo;
import com.evsanor.pressreader.android.network.client.ServerConfig;
import com.evsanor.pressreader.android.network.client.ServiceClient;

import java.util.Map;

import javax.inject.Provider;
import dagger.internal.DoubleCheck;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

public final class ActivityComponent implements AppInjector {

    /**
     * The AppModule the component was built with; provideSyncHelper and provideSyncClient read it
     * on every PaymentConfirmationFragment injection, long after initialize has run.
     */
    private final AppModule appComponent;

    /**
     * The ContextModule passed to the constructor; initialize receives the same instance as its
     * parameter named module.
     */
    private final ContextModule viewModule;

    /**
     * The BillingModule; provideSyncClient reads it to obtain the issues parser each time it
     * builds an issue repository.
     */
    private final BillingModule serviceModule;

    /**
     * The FrameworkHolder; injectEditorViewImpl reads it directly to build an ad view factory on
     * each injection, apart from adViewFactoryProvider.
     */
    private final FrameworkHolder module;

    private Provider<ArticlesViewModel> articlesViewModelProvider;

    private Provider<TrackerDispatcher> trackerDispatcherProvider;

    /**
     * Not wrapped in DoubleCheck, so each get asks the AppModule again through
     * ContextProvider.provideContext.
     */
    private Provider<Context> context;

    private Provider<AdViewFactory> adViewFactoryProvider;

    private Provider<DeviceManagementViewModel> deviceManagementViewModelProvider;

    private Provider<Confirm3DSViewModel> confirm3DSViewModelProvider;

    private Provider<AutoDeliveryViewModel> autoDeliveryViewModelProvider;

    private Provider<ResourceHelper> resourceHelperProvider;

    /**
     * Cached through DoubleCheck, so every screen injected by this component receives one and the
     * same ViewModelFactory instance.
     */
    private Provider<ViewModelFactory> viewModelFactoryProvider;

    /**
     * Keyed by ViewModel class; it is assigned inside the expression that builds
     * viewModelFactoryProvider, and the factory is created from this map.
     */
    private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelProviders;

    private Provider<AppConfig> appConfigProvider;

    private Provider<DeviceIdentifier> deviceIdentifierProvider;

    private Provider<GeneralAppInfo> generalAppInfoProvider;

    private Provider<ServerConfig> serverConfigProvider;

    private Provider<ServiceClient> serviceClientProvider;

    private Provider<SubscriptionRequests> subscriptionRequestsProvider;

    private Provider<SubscriptionCache> subscriptionCacheProvider;

    private Provider<AppSettings> appSettingsProvider;

    private Provider<ScreenNavigator> screenNavigatorProvider;

    private Provider<DatabaseHelper> databaseHelperProvider;

    private Provider<ServiceRepository> serviceRepositoryProvider;

    private Provider<TrialEligibilityApi> trialEligibilityApiProvider;

    private Provider<SubscriptionParser> subscriptionParserProvider;

    private Provider<SubscriptionRepository> subscriptionRepositoryProvider;

    /**
     * The only way to create this component, since its constructor is private; see Builder.build
     * for which modules are required and which default.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Order matters: each provider is built from providers assigned earlier in this method, so
     * moving a line above its inputs passes a null field into a factory. For example,
     * articlesViewModelProvider needs trackerDispatcherProvider and adViewFactoryProvider, and subscriptionRepositoryProvider needs
     * subscriptionRequestsProvider, subscriptionCacheProvider, trialEligibilityApiProvider, subscriptionParserProvider and appConfigProvider. Here the parameter
     * named module is the ContextModule and hides the FrameworkHolder field of the same name.
     */
    private void initialize(final AppModule appComponentParam, final ClientModule networkParam, final ContextModule module, final FrameworkHolder moduleParam, final AnalyticsProvider articlesParam, final ValueHolder sessionParam, final BillingModule serviceParam, final ContextServicesModule persistenceParam) {
        this.trackerDispatcherProvider = ProvideArticlesFactory.create(articlesParam);
        this.adViewFactoryProvider = AdViewFactoryFactory.create(moduleParam);
        this.articlesViewModelProvider = ArticlesPresenterFactory.create(trackerDispatcherProvider, adViewFactoryProvider);
        // Many providers below take this context, starting with the device management view model
        // on the next line, so it must be assigned before any of them.
        this.context = ContextProvider.create(appComponentParam);
        this.deviceManagementViewModelProvider = DeviceManagementViewModelFactory.create(module, context);
        // Confirm3DSServiceProvider.getInstance() is called once here, when the component is
        // built, not on each view model request.
        this.confirm3DSViewModelProvider = Confirm3DSInteractorFactory.create(Confirm3DSServiceProvider.getInstance());
        // Must come before autoDeliveryViewModelProvider, which is built from it.
        this.resourceHelperProvider = DoubleCheck.provider(ResourceHelperFactory.create(persistenceParam, context));
        this.autoDeliveryViewModelProvider = AutoDeliveryViewModelFactory.create(resourceHelperProvider);
        // The map is assigned to viewModelProviders and handed to the factory in one expression;
        // it has five entries, matching the capacity passed to builder(5). The raw (Provider)
        // casts let each specific provider fit the Provider<ViewModel> value type.
        // TrialActivationViewModelFactory.create() takes no inputs, so that entry depends on no
        // earlier provider.
        this.viewModelFactoryProvider = DoubleCheck.provider(ViewModelFactoryFactory.create(this.viewModelProviders = MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(5)
                .put(ArticlesViewModel.class, (Provider) articlesViewModelProvider)
                .put(DeviceManagementViewModel.class, (Provider) deviceManagementViewModelProvider)
                .put(Confirm3DSViewModel.class, (Provider) confirm3DSViewModelProvider)
                .put(AutoDeliveryViewModel.class, (Provider) autoDeliveryViewModelProvider)
                .put(TrialActivationViewModel.class, (Provider) TrialActivationViewModelFactory.create())
                .build()));

        // DeviceIdentifier and AppConfig are cached, so the settings, database and repository
        // providers below and provideSyncHelper all share one instance of each.
        this.deviceIdentifierProvider = DoubleCheck.provider(DeviceIdentifierFactory.create(context));
        this.appConfigProvider = DoubleCheck.provider(AppConfigFactory.create(context));
        this.generalAppInfoProvider = DoubleCheck.provider(GeneralAppInfoFactory.create(appComponentParam));
        this.serverConfigProvider = DoubleCheck.provider(ServerConfigFactory.create(appComponentParam, context));
        // Needs generalAppInfoProvider and serverConfigProvider, so the two lines above must stay
        // before it; subscriptionRequestsProvider and provideSyncHelper then read this one cached
        // client.
        this.serviceClientProvider = DoubleCheck.provider(ServiceClientFactory.create(appComponentParam, context, generalAppInfoProvider, serverConfigProvider));
        this.subscriptionRequestsProvider = DoubleCheck.provider(SubscriptionRequestsFactory.create(serviceClientProvider));
        // The value from ConfigSingletonFactory.getInstance() is wrapped once, so
        // serviceRepositoryProvider and subscriptionRepositoryProvider share the same subscription
        // cache.
        this.subscriptionCacheProvider = DoubleCheck.provider(ConfigSingletonFactory.getInstance());
        // Must come before appSettingsProvider, which takes it as an input.
        this.screenNavigatorProvider = ScreenNavigatorFactory.create(sessionParam);
        // This starts a chain: appSettingsProvider feeds databaseHelperProvider, which feeds serviceRepositoryProvider, which
        // feeds trialEligibilityApiProvider, which feeds subscriptionRepositoryProvider.
        this.appSettingsProvider = DoubleCheck.provider(AppSettingsFactory.create(context, appConfigProvider, screenNavigatorProvider, deviceIdentifierProvider));
        this.databaseHelperProvider = DoubleCheck.provider(SyncSettingsFactory.create(context, appSettingsProvider, deviceIdentifierProvider, appConfigProvider));
        this.serviceRepositoryProvider = DoubleCheck.provider(com.evsanor.pressreader.android.core.RepositoryFactory.create(context, databaseHelperProvider, deviceIdentifierProvider, appConfigProvider, subscriptionCacheProvider));
        // Unlike its neighbours, this provider is not wrapped in DoubleCheck; it joins the
        // ClientModule parameter with the cached service repository.
        this.trialEligibilityApiProvider = ClientModuleFactory.create(networkParam, serviceRepositoryProvider);
        this.subscriptionParserProvider = DoubleCheck.provider(SubscriptionParserFactory.getInstance());
        this.subscriptionRepositoryProvider = DoubleCheck.provider(RepositoryFactory.create(subscriptionRequestsProvider, subscriptionCacheProvider, trialEligibilityApiProvider, subscriptionParserProvider, appConfigProvider));
    }

    /**
     * Each inject overload only forwards to a private helper, and the instance the helper returns
     * is dropped.
     */
    @Override
    public void inject(CategoryFeedFragment view) {
        injectArticleViewImpl(view);
    }

    @Override
    public void inject(AutoDeliveryFragment view) {
        injectSearchViewImpl(view);
    }

    @Override
    public void inject(DeviceManagementFragment view) {
        injectSettingsViewImpl(view);
    }

    @Override
    public void inject(ArticleViewController view) {
        injectEditorViewImpl(view);
    }

    @Override
    public void inject(NewsfeedController view) {
        injectTabViewImpl(view);
    }

    @Override
    public void inject(SimilarArticlesController view) {
        injectPageViewImpl(view);
    }

    @Override
    public void inject(ThreeDsController view) {
        injectReaderViewImpl(view);
    }

    @Override
    public void inject(PaymentConfirmationFragment view) {
        injectSyncViewImpl(view);
    }

    /**
     * The factory is fetched from viewModelFactoryProvider when the fragment is injected, not when the
     * component is built.
     */
    private CategoryFeedFragment injectArticleViewImpl(CategoryFeedFragment instance) {
        com.evsanor.pressreader.android.article.ViewModelFactoryBinder.setFactory(instance, viewModelFactoryProvider.get());

        return instance;
    }

    private AutoDeliveryFragment injectSearchViewImpl(AutoDeliveryFragment instance) {
        // Same pattern as the other view helpers: the shared ViewModelFactory is set through a
        // static method on a separate injector class.
        AutoDeliveryFragmentInjector.setViewModelFactory(instance, viewModelFactoryProvider.get());

        return instance;
    }

    private DeviceManagementFragment injectSettingsViewImpl(DeviceManagementFragment instance) {
        com.evsanor.pressreader.android.devicemanagement.ViewModelFactoryInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());

        return instance;
    }

    private ArticleViewController injectEditorViewImpl(ArticleViewController instance) {
        com.evsanor.pressreader.android.article.ArticleViewBinder.setFactory(instance, viewModelFactoryProvider.get());

        // The article state comes straight from the FrameworkHolder field through
        // AdViewFactoryFactory.provideInstance, not through adViewFactoryProvider.
        com.evsanor.pressreader.android.article.ArticleViewBinder.setAdViewFactory(instance, AdViewFactoryFactory.provideInstance(module));

        return instance;
    }

    private NewsfeedController injectTabViewImpl(NewsfeedController instance) {
        com.evsanor.pressreader.android.article.ViewModelFactoryInjector.setViewModelFactory(instance, viewModelFactoryProvider.get());

        return instance;
    }

    private SimilarArticlesController injectPageViewImpl(SimilarArticlesController instance) {
        com.evsanor.pressreader.android.article.FragmentFactoryBinder.setFactory(instance, viewModelFactoryProvider.get());

        return instance;
    }

    private ThreeDsController injectReaderViewImpl(ThreeDsController instance) {
        com.evsanor.pressreader.android.payment.threeds.view.ViewModelFactoryInjector.injectFactory(instance, viewModelFactoryProvider.get());

        return instance;
    }

    /**
     * The issue repository is built fresh on each injection by provideSyncClient, while the
     * subscription repository comes from subscriptionRepositoryProvider.
     */
    private PaymentConfirmationFragment injectSyncViewImpl(PaymentConfirmationFragment instance) {
        // The issue repository is built first, so an exception while building it leaves the
        // subscription repository unset on the fragment.
        com.evsanor.pressreader.android.article.PaymentConfirmationFragmentInjector.injectIssueApi(instance, provideSyncClient());
        com.evsanor.pressreader.android.article.PaymentConfirmationFragmentInjector.injectBundleApi(instance, subscriptionRepositoryProvider.get());

        return instance;
    }

    /**
     * Builds IssueRequests from the app module and the current AppConfig, device identifier and
     * service client values.
     */
    private IssueRequests provideSyncHelper() {
        // The context comes from ContextProvider.provideContext rather than the context field, so
        // if the AppModule returns a null Context this call throws NullPointerException.
        return IssueRequestsFactory.provideInstance(appComponent, appConfigProvider.get(), ContextProvider.provideContext(appComponent), deviceIdentifierProvider.get(), serviceClientProvider.get());
    }

    private IssueRepository provideSyncClient() {
        // Each call runs provideSyncHelper again and creates a new IapResponseParser, so each
        // PaymentConfirmationFragment injection gets its own parser object.
        return IssueRepositoryFactory.provideInstance(appComponent, provideSyncHelper(), IssuesParserFactory.provideIssuesParser(serviceModule), new IapResponseParser());
    }

    /**
     * Stores the four modules that the inject helpers read later, then calls initialize with all
     * eight; initialize itself works only from its parameters.
     */
    private ActivityComponent(final AppModule deps, ClientModule parser, ContextModule networkParam, FrameworkHolder serviceParam, AnalyticsProvider persistenceParam, ValueHolder deleteRepoParam, BillingModule errorMapperParam, ContextServicesModule manager) {

        this.module = serviceParam;
        this.viewModule = networkParam;
        this.appComponent = deps;
        this.serviceModule = errorMapperParam;
        initialize(deps, parser, networkParam, serviceParam, persistenceParam, deleteRepoParam, errorMapperParam, manager);
    }

    /**
     * Collects modules before build; each setter rejects null through Preconditions.checkNotNull,
     * which throws NullPointerException, and returns the builder for chaining.
     */
    public static final class Builder {

        private ClientModule clientModule;

        private ContextModule contextModule;

        private FrameworkHolder frameworkHolder;

        private AnalyticsProvider analyticsProvider;

        private ValueHolder valueHolder;

        private BillingModule billingModule;

        private AppModule appModule;

        private ContextServicesModule contextServicesModule;

        /**
         * Private, so builders come only from ActivityComponent.builder().
         */
        private Builder() {
        }


        /**
         * The argument is passed to Preconditions.checkNotNull and then dropped. It is never stored and does not
         * reach the built component.
         */
        @Deprecated
        public Builder setReaderViewModule(ReaderViewModule readerViewModuleParam) {
            Preconditions.checkNotNull(readerViewModuleParam);
            return this;
        }

        /**
         * Replaces the AnalyticsProvider that build would otherwise create with a new default
         * instance.
         */
        public Builder setAnalyticsProvider(AnalyticsProvider analyticsProviderParam) {
            this.analyticsProvider = Preconditions.checkNotNull(analyticsProviderParam);
            return this;
        }

        public Builder setClientModule(ClientModule clientModuleParam) {
            this.clientModule = Preconditions.checkNotNull(clientModuleParam);
            return this;
        }

        public Builder setFrameworkHolder(FrameworkHolder frameworkHolderParam) {
            this.frameworkHolder = Preconditions.checkNotNull(frameworkHolderParam);
            return this;
        }

        public Builder setAppModule(AppModule appModuleParam) {
            this.appModule = Preconditions.checkNotNull(appModuleParam);
            return this;
        }

        /**
         * Builds the component; the app and framework modules must be set, the others default to new instances.
         */
        public AppInjector build() {
            // Throws IllegalStateException naming AppModule if setAppModule was not called;
            // FrameworkHolder is checked the same way below, after the client and context defaults
            // are filled in.
            Preconditions.checkBuilderRequirement(appModule, AppModule.class);

            if (clientModule == null) {
                this.clientModule = new ClientModule();
            }
            if (contextModule == null) {
                this.contextModule = new ContextModule();
            }
            Preconditions.checkBuilderRequirement(frameworkHolder, FrameworkHolder.class);
            if (analyticsProvider == null) {
                this.analyticsProvider = new AnalyticsProvider();
            }
            if (valueHolder == null) {
                this.valueHolder = new ValueHolder();
            }
            if (billingModule == null) {
                this.billingModule = new BillingModule();
            }
            if (contextServicesModule == null) {
                this.contextServicesModule = new ContextServicesModule();
            }
            // Argument order must match the private constructor: app, client, context, framework,
            // analytics, value, billing and context services modules.
            return new ActivityComponent(appModule, clientModule, contextModule, frameworkHolder,
                    analyticsProvider, valueHolder, billingModule, contextServicesModule);


        }
    }

}
