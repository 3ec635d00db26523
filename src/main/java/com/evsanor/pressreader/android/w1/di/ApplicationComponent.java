/*
 * Builds the payment screens' object graph once, in the constructor, and then hands objects to
 * controllers through the two inject methods. Builder requires an AppModule and fills in defaults
 * for the other modules, and the constructor runs initialize, which assigns every provider field
 * in dependency order. Most providers are wrapped in DoubleCheck, so their object is made once and
 * shared; the others are not cached by this class. PaymentOptionsController receives the shared
 * ViewModelFactory, whose map yields PaymentViewModels from paymentViewModelProvider.
 * PaymentController instead receives a PaymentViewModel assembled by hand through
 * createPaymentViewModel.
 */
package com.evsanor.pressreader.android.w1.di;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.RepositoryFactory;
import com.evsanor.pressreader.android.core.ResourceHelper;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.SyncSettingsFactory;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppConfigFactory;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.AppSettingsFactory;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.config.DeviceIdentifierFactory;
import com.evsanor.pressreader.android.core.net.TrialEligibilityApi;
import com.evsanor.pressreader.android.core.net.TrialEligibilityApiFactory;
import com.evsanor.pressreader.android.core.net.injection.InAppPurchaseRequestsFactory;
import com.evsanor.pressreader.android.core.net.injection.SubscriptionRequestsFactory;
import com.evsanor.pressreader.android.core.net.injection.InAppPurchaseRequests;
import com.evsanor.pressreader.android.core.net.injection.IssueRequests;
import com.evsanor.pressreader.android.core.net.injection.UserProfileRequestsFactory;
import com.evsanor.pressreader.android.core.net.injection.SubscriptionRequests;
import com.evsanor.pressreader.android.core.net.injection.UserProfileRequests;
import com.evsanor.pressreader.android.core.net.cache.ConfigSingletonFactory;
import com.evsanor.pressreader.android.core.net.cache.ResponseCache;
import com.evsanor.pressreader.android.core.net.cache.SingletonFactory;
import com.evsanor.pressreader.android.core.net.cache.SubscriptionCache;
import com.evsanor.pressreader.android.core.net.parser.AccountParser;
import com.evsanor.pressreader.android.core.net.parser.AccountParserFactory;
import com.evsanor.pressreader.android.core.net.parser.CreditUpdateParser;
import com.evsanor.pressreader.android.core.net.parser.CreditUpdateParserFactory;
import com.evsanor.pressreader.android.core.net.parser.IapResponseParser;
import com.evsanor.pressreader.android.core.net.parser.IssuesParser;
import com.evsanor.pressreader.android.core.net.parser.ParserFactory;
import com.evsanor.pressreader.android.core.net.parser.RegistrationParser;
import com.evsanor.pressreader.android.core.net.parser.RegistrationParserFactory;
import com.evsanor.pressreader.android.core.net.parser.SubscriptionParser;
import com.evsanor.pressreader.android.core.net.parser.SubscriptionParserFactory;
import com.evsanor.pressreader.android.core.net.repository.IssueRepository;
import com.evsanor.pressreader.android.core.net.repository.SubscriptionRepository;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepositoryFactory;
import com.evsanor.pressreader.android.network.appinfo.GeneralAppInfo;
import com.evsanor.pressreader.android.network.client.ServerConfig;
import com.evsanor.pressreader.android.network.client.ServiceClient;
import com.evsanor.pressreader.android.iap.BillingManager;
import com.evsanor.pressreader.android.di.AppModule;
import com.evsanor.pressreader.android.di.BillingModule;
import com.evsanor.pressreader.android.di.ContextProvider;
import com.evsanor.pressreader.android.di.ServerConfigFactory;
import com.evsanor.pressreader.android.di.ContextServicesModule;
import com.evsanor.pressreader.android.di.GeneralAppInfoFactory;
import com.evsanor.pressreader.android.di.IapManagerFactory;
import com.evsanor.pressreader.android.di.IssueRequestsFactory;
import com.evsanor.pressreader.android.di.IssuesParserFactory;
import com.evsanor.pressreader.android.di.ServiceClientFactory;
import com.evsanor.pressreader.android.di.IssueRepositoryFactory;
import com.evsanor.pressreader.android.di.ScreenNavigatorFactory;
import com.evsanor.pressreader.android.di.ResourceHelperFactory;
import com.evsanor.pressreader.android.di.ValueHolder;
import com.evsanor.pressreader.android.di.ViewModelFactory;
import com.evsanor.pressreader.android.di.ViewModelFactoryFactory;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.payment.PaymentViewModel;
import com.evsanor.pressreader.android.payment.PurchaseFactory;
import com.evsanor.pressreader.android.payment2.LifecycleFactoryInjector;
import com.evsanor.pressreader.android.payment2.OrchestratorInjector;
import com.evsanor.pressreader.android.payment2.PaymentController;
import com.evsanor.pressreader.android.payment2.PaymentOptionsController;

import java.util.Map;

import javax.inject.Provider;
import dagger.internal.DoubleCheck;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

public final class ApplicationComponent implements ComponentProvider {
  /**
   * Kept after construction because provideBillingManager, createRequestHandler and
   * createRepository read it outside initialize.
   */
  private final AppModule appModule;

  /**
   * Read after construction by provideBillingManager and createRepository.
   */
  private final BillingModule billingModule;

  /**
   * Not wrapped in DoubleCheck; the hand-built methods call
   * ContextProvider.provideContext(appModule) directly instead of going through this provider.
   */
  private Provider<Context> context;

  private Provider<AppConfig> appConfigProvider;

  private Provider<GeneralAppInfo> generalAppInfoProvider;

  private Provider<DeviceIdentifier> deviceIdentifierProvider;

  private Provider<ServerConfig> serverConfigProvider;

  private Provider<ResponseCache> responseCacheProvider;

  private Provider<ServiceClient> serviceClientProvider;

  private Provider<SubscriptionRequests> subscriptionRequestsProvider;

  private Provider<SubscriptionCache> subscriptionCacheProvider;

  private Provider<UserProfileRequests> userProfileRequestsProvider;

  private Provider<AccountParser> accountParserProvider;

  private Provider<RegistrationParser> registrationParserProvider;

  private Provider<CreditUpdateParser> creditUpdateParserProvider;

  private Provider<TrialEligibilityApi> trialEligibilityApiProvider;

  private Provider<DatabaseHelper> databaseHelperProvider;

  private Provider<AppSettings> appSettingsProvider;

  private Provider<SubscriptionParser> subscriptionParserProvider;

  private Provider<UserProfileRepository> userProfileRepositoryProvider;

  private Provider<ServiceRepository> serviceRepositoryProvider;

  private Provider<InAppPurchaseRequests> inAppPurchaseRequestsProvider;

  private Provider<ScreenNavigator> screenNavigatorProvider;

  private Provider<SubscriptionRepository> subscriptionRepositoryProvider;

  private Provider<ResourceHelper> resourceHelperProvider;

  private Provider<BillingManager> billingManagerProvider;

  private Provider<IssueRequests> issueRequestsProvider;

  private Provider<IssuesParser> issuesParserProvider;

  private Provider<IssueRepository> issueRepositoryProvider;

  /**
   * Used only to fill viewModelMapProvider; createPaymentViewModel never calls it.
   */
  private Provider<PaymentViewModel> paymentViewModelProvider;

  private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelMapProvider;

  private Provider<ViewModelFactory> viewModelFactoryProvider;

  /**
   * Asks IapManagerFactory for a BillingManager on every call rather than using
   * billingManagerProvider. Only createPaymentViewModel calls it.
   */
  private BillingManager provideBillingManager() {
    return IapManagerFactory.provideIapManager(billingModule, ContextProvider.provideContext(appModule));
  }

  /**
   * appModule must be set on the returned Builder before build is called.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Runs once, from the constructor; after that the fields are only read. DoubleCheck defers the
   * call to the wrapped factory until the first get, then returns that same object on every later
   * get.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final AppModule appModuleParam, final ValueHolder valueHolderParam,
      final BillingModule billingModuleParam, final ContextServicesModule contextServicesModuleParam) {
    // Order matters. Each factory receives the current value of the fields passed to it, so a
    // field must be assigned before any line that passes it. For example, serviceClientProvider needs
    // generalAppInfoProvider and serverConfigProvider, and appSettingsProvider needs screenNavigatorProvider.
    this.context = ContextProvider.create(appModuleParam);
    this.appConfigProvider = DoubleCheck.provider(AppConfigFactory.create(context));
    this.deviceIdentifierProvider = DoubleCheck.provider(DeviceIdentifierFactory.create(context));
    this.generalAppInfoProvider = DoubleCheck.provider(GeneralAppInfoFactory.create(appModuleParam));
    this.serverConfigProvider = DoubleCheck.provider(ServerConfigFactory.create(appModuleParam, context));
    // Because this provider is DoubleCheck-wrapped, the subscription, user profile, in-app
    // purchase and issue request providers below all share one ServiceClient.
    this.serviceClientProvider = DoubleCheck.provider(ServiceClientFactory.create(appModuleParam, context, generalAppInfoProvider, serverConfigProvider));
    this.subscriptionRequestsProvider = DoubleCheck.provider(SubscriptionRequestsFactory.create(serviceClientProvider));
    // Both serviceRepositoryProvider and subscriptionRepositoryProvider take this provider, so
    // they see the same cache instance.
    this.subscriptionCacheProvider = DoubleCheck.provider(ConfigSingletonFactory.getInstance());
    // This must stay above appSettingsProvider, which takes it as an argument.
    this.screenNavigatorProvider = ScreenNavigatorFactory.create(valueHolderParam);
    this.appSettingsProvider = DoubleCheck.provider(AppSettingsFactory.create(context, appConfigProvider, screenNavigatorProvider, deviceIdentifierProvider));
    // Must follow appSettingsProvider, which it takes, and precede serviceRepositoryProvider,
    // which takes it.
    this.databaseHelperProvider = DoubleCheck.provider(SyncSettingsFactory.create(context, appSettingsProvider, deviceIdentifierProvider, appConfigProvider));
    this.serviceRepositoryProvider = DoubleCheck.provider(RepositoryFactory.create(context, databaseHelperProvider, deviceIdentifierProvider, appConfigProvider, subscriptionCacheProvider));
    // This must stay below serviceRepositoryProvider, which it wraps, and above subscriptionRepositoryProvider and
    // paymentViewModelProvider, which take it.
    this.trialEligibilityApiProvider = TrialEligibilityApiFactory.create(serviceRepositoryProvider);
    this.subscriptionParserProvider = DoubleCheck.provider(SubscriptionParserFactory.getInstance());
    // RepositoryFactory is fully qualified here because the simple name already refers to the
    // imported core.RepositoryFactory used for serviceRepositoryProvider. The subscription
    // requests, cache, trial eligibility, parser and app config providers it takes must all be
    // assigned above.
    this.subscriptionRepositoryProvider = DoubleCheck.provider(com.evsanor.pressreader.android.core.net.repository.RepositoryFactory.create(subscriptionRequestsProvider, subscriptionCacheProvider, trialEligibilityApiProvider, subscriptionParserProvider, appConfigProvider));
    this.userProfileRequestsProvider = DoubleCheck.provider(UserProfileRequestsFactory.create(serviceClientProvider, generalAppInfoProvider));
    this.responseCacheProvider = DoubleCheck.provider(SingletonFactory.getInstance());
    this.accountParserProvider = DoubleCheck.provider(AccountParserFactory.getInstance());
    this.registrationParserProvider = DoubleCheck.provider(RegistrationParserFactory.getInstance());
    this.creditUpdateParserProvider = DoubleCheck.provider(CreditUpdateParserFactory.getInstance());
    // The five providers it takes are assigned just above; userProfileRequestsProvider and
    // responseCacheProvider feed nothing but this repository.
    this.userProfileRepositoryProvider = DoubleCheck.provider(UserProfileRepositoryFactory.create(userProfileRequestsProvider, responseCacheProvider, accountParserProvider, registrationParserProvider, creditUpdateParserProvider));
    this.inAppPurchaseRequestsProvider = DoubleCheck.provider(InAppPurchaseRequestsFactory.create(serviceClientProvider));
    this.resourceHelperProvider = DoubleCheck.provider(ResourceHelperFactory.create(contextServicesModuleParam, context));
    // issueRequestsProvider, issuesParserProvider and issueRepositoryProvider are not
    // DoubleCheck-wrapped, so this class keeps no single instance of them, and
    // issueRepositoryProvider needs the first two assigned before it.
    this.issueRequestsProvider = IssueRequestsFactory.create(appModuleParam, appConfigProvider, context, deviceIdentifierProvider, serviceClientProvider);
    this.issuesParserProvider = IssuesParserFactory.create(billingModuleParam);
    this.issueRepositoryProvider = IssueRepositoryFactory.create(appModuleParam, issueRequestsProvider, issuesParserProvider, ParserFactory.getInstance());
    // Also unwrapped, and only paymentViewModelProvider uses it; createPaymentViewModel goes
    // through provideBillingManager instead.
    this.billingManagerProvider = IapManagerFactory.create(billingModuleParam, context);
    // All eight providers it takes are assigned above, and their order matches the
    // PaymentViewModel constructor call in createPaymentViewModel.
    this.paymentViewModelProvider = PurchaseFactory.create(issueRepositoryProvider, subscriptionRepositoryProvider, userProfileRepositoryProvider, billingManagerProvider, trialEligibilityApiProvider, appConfigProvider, inAppPurchaseRequestsProvider, resourceHelperProvider);
    // The raw Provider cast is needed because Java generics are invariant: a
    // Provider<PaymentViewModel> is not a Provider<ViewModel>. The map has one entry, keyed by
    // PaymentViewModel.class.
    this.viewModelMapProvider = MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(1)
        .put(PaymentViewModel.class, (Provider) paymentViewModelProvider)
        .build();
    // Must come last because it needs viewModelMapProvider, which in turn needs
    // paymentViewModelProvider.
    this.viewModelFactoryProvider = DoubleCheck.provider(ViewModelFactoryFactory.create(viewModelMapProvider));
  }

  /**
   * Every call hands out the same ViewModelFactory, because viewModelFactoryProvider is
   * DoubleCheck-wrapped.
   */
  private PaymentOptionsController injectViewModel(PaymentOptionsController instance) {
    LifecycleFactoryInjector.injectLifecycleFactory(instance, viewModelFactoryProvider.get());
    return instance;
  }

  /**
   * Each call builds a new PaymentViewModel through createPaymentViewModel rather than through
   * paymentViewModelProvider, so every PaymentController gets its own instance.
   */
  private PaymentController injectPresenter(PaymentController instance) {
    OrchestratorInjector.injectOrchestrator(instance, createPaymentViewModel());
    return instance;
  }

  /**
   * Builds a new IssueRequests on each call from the shared appConfig, deviceIdentifier and
   * serviceClient instances, and gets the context straight from ContextProvider rather than
   * through the context provider.
   */
  private IssueRequests createRequestHandler() {
    return IssueRequestsFactory.provideInstance(appModule,appConfigProvider.get(),ContextProvider.provideContext(appModule),deviceIdentifierProvider.get(),serviceClientProvider.get());
  }

  /**
   * This is built on every call. Its request handler and issues parser come straight from the
   * factories, not from issueRequestsProvider or issuesParserProvider.
   */
  private IssueRepository createRepository() {
    return IssueRepositoryFactory.provideInstance(appModule,createRequestHandler(),IssuesParserFactory.provideIssuesParser(billingModule),new IapResponseParser());
  }

  /**
   * Takes the same arguments as paymentViewModelProvider, but the issue repository, billing
   * manager and trial eligibility API are built fresh on each call. The other five come from
   * DoubleCheck providers and are shared by every PaymentViewModel.
   */
  private PaymentViewModel createPaymentViewModel() {
    return new PaymentViewModel(createRepository(),subscriptionRepositoryProvider.get(),userProfileRepositoryProvider.get(),provideBillingManager(),createTrialEligibilityApi(),appConfigProvider.get(),inAppPurchaseRequestsProvider.get(),resourceHelperProvider.get());
  }

  /**
   * A new TrialEligibilityApi is created per call, wrapping the serviceRepositoryProvider value.
   */
  private TrialEligibilityApi createTrialEligibilityApi() {
    return new TrialEligibilityApi(serviceRepositoryProvider.get());
  }

  /**
   * Sets only the controller's viewModelProvider field.
   */
  @Override
  public void inject(PaymentOptionsController target) {
    injectViewModel(target);
  }

  /**
   * Injecting the same controller twice replaces its viewModel with a second new instance.
   */
  @Override
  public void inject(PaymentController target) {
    injectPresenter(target);
  }

  /**
   * Private, so instances come only from Builder.build. valueHolderParam and
   * contextServicesModuleParam are used only inside initialize and are not stored.
   */
  private ApplicationComponent(AppModule appModuleParam, final ValueHolder valueHolderParam,
      final BillingModule billingModuleParam, final ContextServicesModule contextServicesModuleParam) {
    this.appModule = appModuleParam;
    this.billingModule = billingModuleParam;
    initialize(appModuleParam, valueHolderParam, billingModuleParam, contextServicesModuleParam);
  }

  /**
   * Only appModule has a setter, so valueHolder, billingModule and contextServicesModule are
   * always the defaults created in build.
   */
  public static final class Builder {
    private ValueHolder valueHolder;

    private BillingModule billingModule;

    private AppModule appModule;

    private ContextServicesModule contextServicesModule;

    private Builder() {
    }

    /**
     * Fails through checkBuilderRequirement if appModule was never set. Each call returns a new
     * component with its own providers, but the default modules are created only on the first
     * call, because they are stored in this Builder's fields and reused afterwards.
     */
    public ComponentProvider build() {
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      if (valueHolder == null) {
        this.valueHolder = new ValueHolder();
      }
      if (billingModule == null) {
        this.billingModule = new BillingModule();
      }
      if (contextServicesModule == null) {
        this.contextServicesModule = new ContextServicesModule();
      }
      return new ApplicationComponent(appModule, valueHolder, billingModule, contextServicesModule);
    }

    /**
     * checkNotNull rejects null, and calling this again replaces the module set earlier.
     */
    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
