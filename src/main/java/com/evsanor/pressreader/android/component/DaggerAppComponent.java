/*
 * Builds the app's dependency graph once, when the component is constructed, from a required
 * AppModule plus two modules that default to new instances. Providers chain from the context and
 * app module to the service client, then to the request services, repositories and parsers, then
 * to the view models, and finally to one ViewModelFactory. The provider fields are the shared
 * state, and most are wrapped in DoubleCheck so that each yields one instance per component.
 * Callers run builder().appModule(...).build() and then call an inject method on each screen
 * object to fill its fields from the graph.
 */
package com.evsanor.pressreader.android.component;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.NotificationHelper;
import com.evsanor.pressreader.android.core.NotificationHelperProvider;
import com.evsanor.pressreader.android.core.RepositoryFactory;
import com.evsanor.pressreader.android.core.ResourceHelper;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker;
import com.evsanor.pressreader.android.core.ServiceReachabilityCheckerFactory;
import com.evsanor.pressreader.android.core.SyncSettingsFactory;
import com.evsanor.pressreader.android.core.analytics.AnalyticsEventTracker;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.analytics.PluginSetFactory;
import com.evsanor.pressreader.android.core.analytics.SessionFactory;
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppConfigFactory;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.AppSettingsFactory;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.config.DeviceIdentifierFactory;
import com.evsanor.pressreader.android.core.config.RemoteConfigCache;
import com.evsanor.pressreader.android.core.config.RemoteConfigCacheFactory;
import com.evsanor.pressreader.android.core.hotspot.HotZoneManager;
import com.evsanor.pressreader.android.core.hotspot.HotZoneManagerFactory;
import com.evsanor.pressreader.android.core.net.NetworkChecker;
import com.evsanor.pressreader.android.core.net.NetworkCheckerFactory;
import com.evsanor.pressreader.android.core.net.TrialEligibilityApi;
import com.evsanor.pressreader.android.core.net.TrialEligibilityApiFactory;
import com.evsanor.pressreader.android.core.net.injection.UserProfileRequests;
import com.evsanor.pressreader.android.core.net.injection.SubscriptionRequestsFactory;
import com.evsanor.pressreader.android.core.net.injection.SubscriptionRequests;
import com.evsanor.pressreader.android.core.net.injection.UserProfileRequestsFactory;
import com.evsanor.pressreader.android.core.net.cache.ConfigSingletonFactory;
import com.evsanor.pressreader.android.core.net.cache.SubscriptionCache;
import com.evsanor.pressreader.android.core.net.cache.ResponseCache;
import com.evsanor.pressreader.android.core.net.cache.SingletonFactory;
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
import com.evsanor.pressreader.android.di.AppModule;
import com.evsanor.pressreader.android.di.ContextProvider;
import com.evsanor.pressreader.android.di.ServerConfigFactory;
import com.evsanor.pressreader.android.di.ContextServicesModule;
import com.evsanor.pressreader.android.di.GeneralAppInfoFactory;
import com.evsanor.pressreader.android.di.ServiceClientFactory;
import com.evsanor.pressreader.android.di.ScreenNavigatorFactory;
import com.evsanor.pressreader.android.di.ResourceHelperFactory;
import com.evsanor.pressreader.android.di.SetFactory;
import com.evsanor.pressreader.android.di.ValueHolder;
import com.evsanor.pressreader.android.di.ViewModelFactory;
import com.evsanor.pressreader.android.di.ViewModelFactoryFactory;
import com.evsanor.pressreader.android.network.appinfo.GeneralAppInfo;
import com.evsanor.pressreader.android.network.client.ServerConfig;
import com.evsanor.pressreader.android.network.client.ServiceClient;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.account.details.controller.AccountDetailsController;
import com.evsanor.pressreader.android.account.details.controller.DefaultServiceFieldSetter;
import com.evsanor.pressreader.android.account.details.controller.EditPersonalInfoController;
import com.evsanor.pressreader.android.account.details.controller.ServiceFieldSetter;
import com.evsanor.pressreader.android.subscription.view.BillingInfoFragment;
import com.evsanor.pressreader.android.subscription.view.BillingInfoFragmentInjector;
import com.evsanor.pressreader.android.subscription.view.SubscriptionPlansFragment;
import com.evsanor.pressreader.android.subscription.view.SubscriptionPlansFragmentInjector;
import com.evsanor.pressreader.android.billing.viewmodel.BillingInfoViewModel;
import com.evsanor.pressreader.android.onboarding.billing.viewmodel.BillingInfoViewModelFactory;
import com.evsanor.pressreader.android.billing.viewmodel.SubscriptionViewModel;
import com.evsanor.pressreader.android.onboarding.billing.viewmodel.SubscriptionViewModelFactory;
import com.evsanor.pressreader.android.registration.controllers.RequestUserInfoController;
import com.evsanor.pressreader.android.registration.controllers.RequestUserInfoInjector;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;
import dagger.internal.DoubleCheck;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

public final class DaggerAppComponent implements ComponentInjector {
   /**
    * Each field is assigned once in initialize and read later by the inject methods. Go by the
    * field's generic type, not its name, to see what it supplies.
    */
   private Provider<ServiceClient> retrofitBuilderProvider;
   private Provider<ServerConfig> retrofitProvider;
   private Provider<GeneralAppInfo> dispatcherProvider;
   private Provider<Context> contextProvider;
   private Provider<ScreenNavigator> moduleProvider;
   private Provider<SubscriptionRequests> networkServiceProvider;
   private Provider<DeviceIdentifier> storageProvider;
   private Provider<SubscriptionCache> loggingProvider;
   private Provider<AppSettings> accountProvider;
   private Provider<AppConfig> prefsProvider;
   private Provider<ServiceRepository> apiServiceProvider;
   private Provider<DatabaseHelper> userRepositoryProvider;
   private Provider<TrialEligibilityApi> apiInterceptorProvider;
   private Provider<SubscriptionRepository> subscriptionRepositoryProvider;
   private Provider<SubscriptionParser> headerProvider;
   private Provider<ResponseCache> tokenProvider;
   private Provider<UserProfileRequests> authProvider;
   private Provider<AccountParser> cookieProvider;
   private Provider<RegistrationParser> loginProvider;
   private Provider<CreditUpdateParser> sessionProvider;
   private Provider<ResourceHelper> appStateProvider;
   private Provider<UserProfileRepository> mainRepositoryProvider;
   private Provider<SubscriptionViewModel> presenterProvider;
   private Provider<NetworkChecker> deviceProvider;
   private Provider<ServiceReachabilityChecker> sharedStateProvider;
   private Provider<NotificationHelper> settingsProvider;
   private Provider<RemoteConfigCache> userProvider;
   private Provider<HotZoneManager> billingApiProvider;
   /**
    * The merged analytics set that PluginSetFactory consumes, built from the collection in
    * firstLaunchInterceptorsProvider.
    */
   private Provider<Set<AnalyticsTracker>> interceptorsProvider;
   private Provider<Set<AnalyticsTracker>> firstLaunchInterceptorsProvider;
   private Provider<AnalyticsEventTracker> ratingApiProvider;
   private Provider<TrackerDispatcher> okHttpClientProvider;
   private Provider<BillingInfoViewModel> billingViewModelProvider;
   /**
    * Maps each ViewModel class to the provider that creates it; ViewModelFactoryFactory builds the
    * shared factory from this map.
    */
   private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> mapOfClassOfAndProviderOf;
   private Provider<ViewModelFactory> viewModelFactoryProvider;

   /**
    * Dagger factories keep the provider references passed to them, so each field must be assigned
    * before any later line hands it to another factory. Moving a line above its dependencies would
    * pass a null provider and fail on the first get().
    */
   private void initialize(final AppModule appModuleParam, final ValueHolder settingsModuleParam, final ContextServicesModule contextServicesModuleParam) {
      // Not wrapped in DoubleCheck. It comes first because most of the factories below take the
      // context.
      this.contextProvider = ContextProvider.create(appModuleParam);
      this.dispatcherProvider = DoubleCheck.provider(GeneralAppInfoFactory.create(appModuleParam));
      this.retrofitProvider = DoubleCheck.provider(ServerConfigFactory.create(appModuleParam, this.contextProvider));
      // The ServiceClient needs the context, GeneralAppInfo and ServerConfig providers, so all
      // three are assigned on the lines above.
      this.retrofitBuilderProvider = DoubleCheck.provider(ServiceClientFactory.create(appModuleParam, this.contextProvider, this.dispatcherProvider, this.retrofitProvider));
      this.networkServiceProvider = DoubleCheck.provider(SubscriptionRequestsFactory.create(this.retrofitBuilderProvider));
      // getInstance factories take no dependencies. DoubleCheck still limits each of them to one
      // instance per component.
      this.loggingProvider = DoubleCheck.provider(ConfigSingletonFactory.getInstance());
      this.prefsProvider = DoubleCheck.provider(AppConfigFactory.create(this.contextProvider));
      // Comes from the ValueHolder module and is unwrapped, so the component caches nothing for
      // it.
      this.moduleProvider = ScreenNavigatorFactory.create(settingsModuleParam);
      this.storageProvider = DoubleCheck.provider(DeviceIdentifierFactory.create(this.contextProvider));
      // AppSettings depends on prefs, the navigator and the device identifier, which explains why
      // those three are created first.
      this.accountProvider = DoubleCheck.provider(AppSettingsFactory.create(this.contextProvider, this.prefsProvider, this.moduleProvider, this.storageProvider));
      this.userRepositoryProvider = DoubleCheck.provider(SyncSettingsFactory.create(this.contextProvider, this.accountProvider, this.storageProvider, this.prefsProvider));
      this.apiServiceProvider = DoubleCheck.provider(RepositoryFactory.create(this.contextProvider, this.userRepositoryProvider, this.storageProvider, this.prefsProvider, this.loggingProvider));
      // Unwrapped: every get() on it goes through the factory, while the ServiceRepository it
      // wraps is a DoubleCheck singleton.
      this.apiInterceptorProvider = TrialEligibilityApiFactory.create(this.apiServiceProvider);
      this.headerProvider = DoubleCheck.provider(SubscriptionParserFactory.getInstance());
      // Uses the fully qualified name because the simple name RepositoryFactory is already
      // imported from the core package.
      this.subscriptionRepositoryProvider = DoubleCheck.provider(com.evsanor.pressreader.android.core.net.repository.RepositoryFactory.create(this.networkServiceProvider, this.loggingProvider, this.apiInterceptorProvider, this.headerProvider, this.prefsProvider));
      this.authProvider = DoubleCheck.provider(UserProfileRequestsFactory.create(this.retrofitBuilderProvider, this.dispatcherProvider));
      this.tokenProvider = DoubleCheck.provider(SingletonFactory.getInstance());
      this.cookieProvider = DoubleCheck.provider(AccountParserFactory.getInstance());
      this.loginProvider = DoubleCheck.provider(RegistrationParserFactory.getInstance());
      this.sessionProvider = DoubleCheck.provider(CreditUpdateParserFactory.getInstance());
      // One UserProfileRepository is built from the request service, the cache and three parsers.
      // The three controller inject methods share this same instance.
      this.mainRepositoryProvider = DoubleCheck.provider(UserProfileRepositoryFactory.create(this.authProvider, this.tokenProvider, this.cookieProvider, this.loginProvider, this.sessionProvider));
      this.appStateProvider = DoubleCheck.provider(ResourceHelperFactory.create(contextServicesModuleParam, this.contextProvider));
      // Not wrapped in DoubleCheck, so any reuse of the view model depends on the factory and on
      // the ViewModelProvider that requests it.
      this.presenterProvider = SubscriptionViewModelFactory.create(this.mainRepositoryProvider, this.appStateProvider);
      this.deviceProvider = DoubleCheck.provider(NetworkCheckerFactory.create(this.prefsProvider));
      this.sharedStateProvider = DoubleCheck.provider(ServiceReachabilityCheckerFactory.create(this.deviceProvider, this.apiServiceProvider));
      this.settingsProvider = DoubleCheck.provider(NotificationHelperProvider.getInstance());
      this.userProvider = DoubleCheck.provider(RemoteConfigCacheFactory.create(this.contextProvider, this.apiServiceProvider));
      // HotZoneManager takes six providers, so it has to come after the context, the reachability
      // checker, prefs, AppSettings, NotificationHelper and RemoteConfigCache.
      this.billingApiProvider = DoubleCheck.provider(HotZoneManagerFactory.create(this.contextProvider, this.sharedStateProvider, this.prefsProvider, this.accountProvider, this.settingsProvider, this.userProvider));
      this.ratingApiProvider = SessionFactory.create(this.billingApiProvider);
      // The analytics chain runs HotZoneManager, then the session tracker, then a collection built
      // by the app module's SetFactory, then the merged set, then the dispatcher.
      this.firstLaunchInterceptorsProvider = SetFactory.create(appModuleParam, this.ratingApiProvider);
      // builder(0, 1) reserves no single-element providers and one collection provider, so the
      // final set holds exactly the elements of that one collection.
      this.interceptorsProvider = dagger.internal.SetFactory.<AnalyticsTracker>builder(0, 1).addCollectionProvider(this.firstLaunchInterceptorsProvider).build();
      this.okHttpClientProvider = DoubleCheck.provider(PluginSetFactory.create(this.interceptorsProvider));
      this.billingViewModelProvider = BillingInfoViewModelFactory.create(this.mainRepositoryProvider, this.okHttpClientProvider);
      // The raw Provider casts are needed because Provider<SubscriptionViewModel> is not a subtype
      // of Provider<ViewModel> in Java generics. The capacity of 2 matches the two entries.
      this.mapOfClassOfAndProviderOf = MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(2).put(SubscriptionViewModel.class, (Provider) this.presenterProvider).put(BillingInfoViewModel.class, (Provider) this.billingViewModelProvider).build();
      this.viewModelFactoryProvider = DoubleCheck.provider(ViewModelFactoryFactory.create(this.mapOfClassOfAndProviderOf));
   }

   /**
    * Calls get() at injection time, so the first injection that needs the repository triggers the
    * lazy creation of the whole repository chain.
    */
   private AccountDetailsController injectMainView(AccountDetailsController instance) {
      ServiceFieldSetter.set(instance, mainRepositoryProvider.get());
      return instance;
   }

   /**
    * Hands over the single ViewModelFactory. The fragment must receive it before it creates its
    * ViewModelProvider.
    */
   private BillingInfoFragment injectBillingInfoFragment(BillingInfoFragment instance) {
      BillingInfoFragmentInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
      return instance;
   }

   private EditPersonalInfoController injectNoticeView(EditPersonalInfoController instance) {
      DefaultServiceFieldSetter.set(instance, mainRepositoryProvider.get());
      return instance;
   }

   private RequestUserInfoController injectSettingsView(RequestUserInfoController instance) {
      RequestUserInfoInjector.setClientService(instance, mainRepositoryProvider.get());
      return instance;
   }

   private SubscriptionPlansFragment injectSubscriptionPlansFragment(SubscriptionPlansFragment instance) {
      // Receives the DoubleCheck SubscriptionRepository, so every plans screen injected by this
      // component gets the same repository.
      SubscriptionPlansFragmentInjector.injectPlansRepository(instance, subscriptionRepositoryProvider.get());
      return instance;
   }

   /**
    * Each public method only forwards to the private helper that matches its parameter type.
    */
   @Override
   public void injectRegistration(RequestUserInfoController controller) {
      injectSettingsView(controller);
   }

   @Override
   public void injectCheckout(EditPersonalInfoController controller) {
      injectNoticeView(controller);
   }

   @Override
   public void injectSubscription(BillingInfoFragment controller) {
      injectBillingInfoFragment(controller);
   }

   @Override
   public void injectPaywall(SubscriptionPlansFragment controller) {
      injectSubscriptionPlansFragment(controller);
   }

   @Override
   public void injectTrial(AccountDetailsController controller) {
      injectMainView(controller);
   }

   /**
    * Private so that creation goes through Builder.build. The whole graph is wired here, while
    * instances are created only on the first get().
    */
   private DaggerAppComponent(AppModule appModuleParam, ValueHolder settingsModuleParam,
       ContextServicesModule contextServicesModuleParam) {

      initialize(appModuleParam, settingsModuleParam, contextServicesModuleParam);
   }

   public static Builder builder() {
      return new Builder();
   }

   public static final class Builder {
      private AppModule appModuleField;

      private ValueHolder serviceModule;

      private ContextServicesModule appModuleExtra;

      private Builder() {
      }

      
      /**
       * Throws IllegalStateException when appModule was never set. The other two modules fall back
       * to new instances.
       */
      public ComponentInjector build() {
         Preconditions.checkBuilderRequirement(appModuleField, AppModule.class);
         // This builder has no setter for this module or the next, so both are created on the
         // first build.
         if (serviceModule == null)
         {
            this.serviceModule = new ValueHolder();
         }
         if (appModuleExtra == null)
         {
            this.appModuleExtra = new ContextServicesModule();
         }
         return new DaggerAppComponent(appModuleField, serviceModule, appModuleExtra);
      }
      
      public Builder appModule(AppModule appModuleField) {
         // Rejects null right away with a NullPointerException rather than waiting for build.
         this.appModuleField = Preconditions.checkNotNull(appModuleField);
         return this;
      }
      
   }
}
