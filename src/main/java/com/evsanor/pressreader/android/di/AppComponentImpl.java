/*
 * Builds and holds the app's dependency graph. initialize wires every dependency as a Provider,
 * and the ones meant to be shared are wrapped in DoubleCheck so each is created once per
 * component. The inject methods then push these objects into views, fragments, controllers and
 * adapters through static binder calls. Most screens receive only the shared ViewModelFactory,
 * which is backed by a fixed map of fourteen ViewModel providers keyed by class. A few helpers
 * build objects fresh on every call, mixing cached providers with direct provideInstance calls on
 * the stored modules, and a component can only be made through Builder.
 */
package com.evsanor.pressreader.android.di;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.evsanor.pressreader.android.article.MyLibraryControllerBinder;
import com.evsanor.pressreader.android.article.IssueOrderFragment;
import com.evsanor.pressreader.android.article.IssueOrderFragmentInjector;
import com.evsanor.pressreader.android.article.MyLibraryController;
import com.evsanor.pressreader.android.books.BookFactory;
import com.evsanor.pressreader.android.books.BooksViewModel;
import com.evsanor.pressreader.android.core.ResourceHelper;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;
import com.evsanor.pressreader.android.core.autodelivery.viewmodel.AutoDeliveryViewModel;
import com.evsanor.pressreader.android.core.autodelivery.viewmodel.AutoDeliveryViewModelFactory;
import com.evsanor.pressreader.android.core.books.BookService;
import com.evsanor.pressreader.android.core.books.remote.BookAccessApi;
import com.evsanor.pressreader.android.core.books.remote.BookSearchCache;
import com.evsanor.pressreader.android.core.books.remote.LicenseApi;
import com.evsanor.pressreader.android.core.books.remote.BooksApiClient;
import com.evsanor.pressreader.android.core.catalog.db.BookCatalogCache;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppConfigFactory;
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
import com.evsanor.pressreader.android.core.net.injection.SubscriptionRequests;
import com.evsanor.pressreader.android.core.net.cache.ConfigSingletonFactory;
import com.evsanor.pressreader.android.core.net.cache.SubscriptionCache;
import com.evsanor.pressreader.android.devicemanagement.ContextBoundFactory;
import com.evsanor.pressreader.android.devicemanagement.DeviceManagementViewModel;
import com.evsanor.pressreader.android.iap.BillingManager;
import com.evsanor.pressreader.android.mylibrary.NewspaperControllerFactory;
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper;
import com.evsanor.pressreader.android.mylibrary.filter.ControllerFactory;
import com.evsanor.pressreader.android.mylibrary.filter.MyLibraryViewModel;
import com.evsanor.pressreader.android.network.appinfo.GeneralAppInfo;
import com.evsanor.pressreader.android.network.client.ServerConfig;
import com.evsanor.pressreader.android.network.client.ServiceClient;
import com.evsanor.pressreader.android.threeds.viewmodel.Confirm3DSInteractorFactory;
import com.evsanor.pressreader.android.threeds.viewmodel.Confirm3DSViewModel;
import com.evsanor.pressreader.android.publications.adapter.ArticlesViewBinder;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesView;
import com.evsanor.pressreader.android.publications.adapter.SearchResultsArticlesAdapter;
import com.evsanor.pressreader.android.publications.adapter.SearchResultsArticlesAdapterBinder;
import com.evsanor.pressreader.android.publications.view.BooksRowView;
import com.evsanor.pressreader.android.publications.view.BooksRowViewBinder;
import com.evsanor.pressreader.android.publications.view.PublicationsListView;
import com.evsanor.pressreader.android.publications.view.PublicationsListViewBinder;
import com.evsanor.pressreader.android.publications.viewcontroller.IssuesFragment;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationDetailsController;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationSearchController;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsEntryBinder;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsFilterBinder;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsFragment;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsGroupBinder;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsHubBinder;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsHubViewController;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsListBinder;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsListController;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsRootController;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsSecondaryBinder;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsStateBinder;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.AnalyticsProvider;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesPresenterFactory;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesViewModel;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ProvideArticlesFactory;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory;
import com.evsanor.pressreader.android.di.AdViewFactoryFactory;
import com.evsanor.pressreader.android.catalogsearch.SearchRepository;
import com.evsanor.pressreader.android.catalogsearch.SearchViewModel;
import com.evsanor.pressreader.android.search.viewmodel.CatalogSearchViewModel;
import com.evsanor.pressreader.android.search.viewmodel.CatalogSearchViewModelFactory;
import com.evsanor.pressreader.android.search.viewmodel.HubSearchViewModel;
import com.evsanor.pressreader.android.search.viewmodel.PublicationsSearchViewModel;
import com.evsanor.pressreader.android.search.viewmodel.PublicationsSearchViewModelFactory;
import com.evsanor.pressreader.android.search.viewmodel.HubSearchViewModelFactory;
import com.evsanor.pressreader.android.search.viewmodel.PublicationDetailsViewModel;
import com.evsanor.pressreader.android.search.viewmodel.PublicationDetailsViewModelFactory;
import com.evsanor.pressreader.android.search.viewmodel.PublicationsHubViewModel;
import com.evsanor.pressreader.android.search.viewmodel.PublicationsHubViewModelFactory;
import com.evsanor.pressreader.android.search.viewmodel.SearchViewModelFactory;
import com.evsanor.pressreader.android.search.viewmodel.ServiceSwitchViewModel;
import com.evsanor.pressreader.android.search.viewmodel.ServiceSwitchViewModelFactory;
import com.evsanor.pressreader.android.permissions.PermissionChecker;
import com.evsanor.pressreader.android.trial.TrialActivationViewModel;
import com.evsanor.pressreader.android.trial.TrialActivationViewModelFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

/**
 * Needed because initialize stores each typed ViewModel provider in the map through a raw Provider
 * cast, which Java would otherwise report as unchecked and raw.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppComponentImpl implements PublicationsViewInjector {
  // The four module fields are the only constructor inputs kept after wiring, because the inject
  // helpers call static provideInstance methods on them directly. This one holds the
  // FrameworkHolder and supplies the ad view factories.
  private final FrameworkHolder appModule;

  // Holds the BooksDataModule; createOpenBookHelper reads a ServiceRepository from it on every
  // call.
  private final BooksDataModule scopeModule;

  // Holds the BillingModule, which supplies each BillingManager and issues parser built by the
  // helpers.
  private final BillingModule networkModule;

  // Holds the AppModule, the source of the Context and of the issue repository pieces used by
  // createClient.
  private final AppModule applicationModule;

  // Cached per component and shared by search, publication details, the library controller, and
  // the subscription and issue stacks.
  private Provider<AppConfig> appConfigProvider;

  // Not wrapped in DoubleCheck, so each get() goes back to ContextProvider. It is assigned inside
  // the first statement of initialize, before any factory that reads it.
  private Provider<Context> context;

  private Provider<TrackerDispatcher> trackerDispatcherProvider;

  private Provider<AdViewFactory> adViewFactoryProvider;

  // Like most ViewModel providers here, this one is unscoped, so every get() builds a new
  // ArticlesViewModel.
  private Provider<ArticlesViewModel> articleViewModelProvider;

  private Provider<DeviceManagementViewModel> deviceManagementViewModelProvider;

  private Provider<Confirm3DSViewModel> confirm3DSViewModelProvider;

  // Cached; one ResourceHelper serves the auto-delivery, hub, search, hub search, details and
  // catalog search ViewModels.
  private Provider<ResourceHelper> resourceHelperProvider;

  private Provider<AutoDeliveryViewModel> autoDeliveryViewModelProvider;

  private Provider<BooksApiClient> booksApiClientProvider;

  private Provider<BookCatalogCache> bookCatalogCacheProvider;

  private Provider<BookSearchCache> bookSearchCacheProvider;

  private Provider<LicenseApi> licenseApiProvider;

  private Provider<BookAccessApi> bookAccessApiProvider;

  // Cached: one book service sits behind the library, books, hub and search ViewModels and the
  // open-book helpers, and it is also handed directly to adapters and rows.
  private Provider<BookService> bookServiceProvider;

  // Left uncached, so each get() goes back to AccountFactory. The same provider feeds the
  // open-book helper provider, publication details and the trial eligibility API.
  private Provider<ServiceRepository> serviceRepositoryProvider;

  private Provider<OpenBookHelper> openBookHelperProvider;

  private Provider<MyLibraryViewModel> myLibraryViewModelProvider;

  private Provider<BooksViewModel> booksViewModelProvider;

  private Provider<PermissionChecker> permissionCheckerProvider;

  private Provider<PublicationsHubViewModel> publicationsHubViewModelProvider;

  private Provider<SearchRepository> searchRepositoryProvider;

  // There are two different SearchViewModel types. This one, from the search package, is a map
  // entry that is built on each request. The catalogsearch one below is cached and only feeds
  // PublicationsSearchViewModel.
  private Provider<com.evsanor.pressreader.android.search.viewmodel.SearchViewModel> searchViewModelProvider;

  private Provider<SearchViewModel> catalogsearchSearchViewModelProvider;

  private Provider<PublicationsSearchViewModel> publicationsSearchViewModelProvider;

  private Provider<HubSearchViewModel> hubSearchViewModelProvider;

  private Provider<PublicationDetailsViewModel> publicationDetailsViewModelProvider;

  private Provider<CatalogSearchViewModel> catalogSearchViewModelProvider;

  // Maps each ViewModel class to its provider rather than to an instance, so building the map
  // creates no ViewModel.
  private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelFactoryMap;

  // Cached, so every injected screen receives the same ViewModelFactory instance.
  private Provider<ViewModelFactory> viewModelFactory;

  private Provider<GeneralAppInfo> generalAppInfoProvider;

  private Provider<ServerConfig> serverConfigProvider;

  private Provider<ServiceClient> serviceClientProvider;

  private Provider<SubscriptionRequests> subscriptionRequestsProvider;

  private Provider<SubscriptionCache> subscriptionCacheProvider;

  private Provider<TrialEligibilityApi> trialEligibilityApiProvider;

  private Provider<SubscriptionParser> subscriptionParserProvider;

  private Provider<SubscriptionRepository> subscriptionRepositoryProvider;

  // Cached; only createClient reads it, once for each issue repository it builds.
  private Provider<DeviceIdentifier> deviceIdentifierProvider;

  // Private, so only Builder.build creates a component, after it has filled in defaults and
  // checked the required modules. Four of the modules are kept as fields; the other four are used
  // only during wiring.
  private AppComponentImpl(AppModule applicationModuleParam, ClientModule clientModuleParam,
      AnalyticsProvider analyticsParam, FrameworkHolder appModuleParam, BooksDataModule scopeModuleParam,
      BillingModule networkModuleParam, ContextServicesModule servicesModuleParam, AppConfigProviders configProvidersParam) {
    this.appModule = appModuleParam;
    this.scopeModule = scopeModuleParam;
    this.networkModule = networkModuleParam;
    this.applicationModule = applicationModuleParam;
    initialize(applicationModuleParam, clientModuleParam, analyticsParam, appModuleParam, scopeModuleParam, networkModuleParam, servicesModuleParam, configProvidersParam);

  }

  // Order matters here. Each factory captures the Provider references it is given when it is
  // created, so a field must be assigned before any line that passes it on; a line moved above its
  // dependencies would hand a null provider to that factory. DoubleCheck-wrapped providers create
  // their object on the first get() and return the same object afterwards, while unwrapped ones go
  // back to their factory on every get().
  @SuppressWarnings("unchecked")
  private void initialize(final AppModule applicationModuleParam, final ClientModule clientModuleParam,
      final AnalyticsProvider analyticsParam, final FrameworkHolder appModuleParam, final BooksDataModule scopeModuleParam,
      final BillingModule networkModuleParam, final ContextServicesModule servicesModuleParam, final AppConfigProviders configProvidersParam) {
    // The Context provider is created and stored in context within this same statement, so it is
    // ready for the lines that follow; AppConfig is then cached on top of it.
    this.appConfigProvider = DoubleCheck.provider(AppConfigFactory.create(this.context = ContextProvider.create(applicationModuleParam)));
    // Unscoped tracker dispatcher; ArticlesViewModel and BooksViewModel each ask it again on every
    // get().
    this.trackerDispatcherProvider = ProvideArticlesFactory.create(analyticsParam);
    this.adViewFactoryProvider = AdViewFactoryFactory.create(appModuleParam);
    this.articleViewModelProvider = ArticlesPresenterFactory.create(trackerDispatcherProvider, adViewFactoryProvider);
    this.deviceManagementViewModelProvider = ContextBoundFactory.create(context);
    this.confirm3DSViewModelProvider = Confirm3DSInteractorFactory.create(Confirm3DSServiceProvider.getInstance());
    this.resourceHelperProvider = DoubleCheck.provider(ResourceHelperFactory.create(servicesModuleParam, context));
    // Receives the cached ResourceHelper provider, so every AutoDeliveryViewModel shares one
    // helper.
    this.autoDeliveryViewModelProvider = AutoDeliveryViewModelFactory.create(resourceHelperProvider);
    this.booksApiClientProvider = DoubleCheck.provider(LibraryFactory.create(scopeModuleParam));
    this.bookCatalogCacheProvider = BookCatalogCacheFactory.create(scopeModuleParam);
    // bookCatalogCacheProvider is not cached, but its only consumer here is, so it is asked only
    // once.
    this.bookSearchCacheProvider = DoubleCheck.provider(CatalogRepositoryFactory.create(scopeModuleParam, bookCatalogCacheProvider));
    this.licenseApiProvider = DoubleCheck.provider(LicenseApiFactory.create(scopeModuleParam));
    this.bookAccessApiProvider = DoubleCheck.provider(BookAccessApiFactory.create(scopeModuleParam));
    // Built once, on its first get(). The client, search cache, license API and access API it
    // holds are therefore fixed for the life of the component.
    this.bookServiceProvider = DoubleCheck.provider(CoreRepositoryFactory.create(scopeModuleParam, booksApiClientProvider, bookSearchCacheProvider, licenseApiProvider, bookAccessApiProvider));
    this.serviceRepositoryProvider = AccountFactory.create(scopeModuleParam);
    // Unscoped; each get() combines the shared book service with a fresh lookup through the
    // service repository provider.
    this.openBookHelperProvider = NewspaperControllerFactory.create(bookServiceProvider, serviceRepositoryProvider);
    this.myLibraryViewModelProvider = ControllerFactory.of(openBookHelperProvider, bookServiceProvider);
    this.booksViewModelProvider = BookFactory.create(bookServiceProvider, openBookHelperProvider, trackerDispatcherProvider);
    // Cached, like ResourceHelper, and built from the services module and Context; here only the
    // hub ViewModel consumes it.
    this.permissionCheckerProvider = DoubleCheck.provider(PermissionCheckerFactory.create(servicesModuleParam, context));
    this.publicationsHubViewModelProvider = PublicationsHubViewModelFactory.create(bookServiceProvider, resourceHelperProvider, permissionCheckerProvider);
    // SearchRepository and the catalogsearch SearchViewModel below both come from configProviders
    // and AppConfig, and both are cached.
    this.searchRepositoryProvider = DoubleCheck.provider(SearchRepositoryFactory.create(configProvidersParam, appConfigProvider));
    this.searchViewModelProvider = SearchViewModelFactory.create(searchRepositoryProvider, bookServiceProvider, appConfigProvider, resourceHelperProvider);
    this.catalogsearchSearchViewModelProvider = DoubleCheck.provider(ProvideSearchViewModelFactory.create(configProvidersParam, appConfigProvider));
    // Takes the cached catalogsearch SearchViewModel, so every PublicationsSearchViewModel wraps
    // the same instance.
    this.publicationsSearchViewModelProvider = PublicationsSearchViewModelFactory.create(catalogsearchSearchViewModelProvider, appConfigProvider);
    this.hubSearchViewModelProvider = HubSearchViewModelFactory.create(resourceHelperProvider);
    this.publicationDetailsViewModelProvider = PublicationDetailsViewModelFactory.create(resourceHelperProvider, appConfigProvider, serviceRepositoryProvider);
    this.catalogSearchViewModelProvider = CatalogSearchViewModelFactory.create(bookServiceProvider, resourceHelperProvider, appConfigProvider);
    // The map has fourteen entries, matching the size given to builder. TrialActivationViewModel
    // and ServiceSwitchViewModel take no dependencies, so their factories are created inline. The
    // raw casts are needed because a Provider of a ViewModel subtype is not a Provider<ViewModel>
    // under Java generics.
    this.viewModelFactoryMap = MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(14).put(ArticlesViewModel.class, (Provider) articleViewModelProvider).put(DeviceManagementViewModel.class, (Provider) deviceManagementViewModelProvider).put(Confirm3DSViewModel.class, (Provider) confirm3DSViewModelProvider).put(AutoDeliveryViewModel.class, (Provider) autoDeliveryViewModelProvider).put(TrialActivationViewModel.class, (Provider) TrialActivationViewModelFactory.create()).put(MyLibraryViewModel.class, (Provider) myLibraryViewModelProvider).put(BooksViewModel.class, (Provider) booksViewModelProvider).put(ServiceSwitchViewModel.class, (Provider) ServiceSwitchViewModelFactory.create()).put(PublicationsHubViewModel.class, (Provider) publicationsHubViewModelProvider).put(com.evsanor.pressreader.android.search.viewmodel.SearchViewModel.class, (Provider) searchViewModelProvider).put(PublicationsSearchViewModel.class, (Provider) publicationsSearchViewModelProvider).put(HubSearchViewModel.class, (Provider) hubSearchViewModelProvider).put(PublicationDetailsViewModel.class, (Provider) publicationDetailsViewModelProvider).put(CatalogSearchViewModel.class, (Provider) catalogSearchViewModelProvider).build();
    // Cached, so the map is wrapped once and the same factory goes to every screen injector below.
    this.viewModelFactory = DoubleCheck.provider(ViewModelFactoryFactory.create(viewModelFactoryMap));
    this.generalAppInfoProvider = DoubleCheck.provider(GeneralAppInfoFactory.create(applicationModuleParam));
    this.serverConfigProvider = DoubleCheck.provider(ServerConfigFactory.create(applicationModuleParam, context));
    // Cached, and built from the Context plus the cached app info and server config; createClient
    // reuses this same client for every issue repository.
    this.serviceClientProvider = DoubleCheck.provider(ServiceClientFactory.create(applicationModuleParam, context, generalAppInfoProvider, serverConfigProvider));
    this.subscriptionRequestsProvider = DoubleCheck.provider(SubscriptionRequestsFactory.create(serviceClientProvider));
    // The factory comes from getInstance rather than create; DoubleCheck still keeps the single
    // cache it yields for this component.
    this.subscriptionCacheProvider = DoubleCheck.provider(ConfigSingletonFactory.getInstance());
    // Not cached itself, but its only consumer, subscriptionRepositoryProvider, is. It is therefore asked
    // once.
    this.trialEligibilityApiProvider = ClientModuleFactory.create(clientModuleParam, serviceRepositoryProvider);
    this.subscriptionParserProvider = DoubleCheck.provider(SubscriptionParserFactory.getInstance());
    // Cached; its requests, cache, eligibility API, parser and AppConfig are resolved once, on the
    // first get(), which comes from an IssueOrderFragment injection.
    this.subscriptionRepositoryProvider = DoubleCheck.provider(RepositoryFactory.create(subscriptionRequestsProvider, subscriptionCacheProvider, trialEligibilityApiProvider, subscriptionParserProvider, appConfigProvider));
    // Cached per component and built only from the Context.
    this.deviceIdentifierProvider = DoubleCheck.provider(DeviceIdentifierFactory.create(context));
  }

  // Each public method implements PublicationsViewInjector by forwarding to the private injector
  // for the parameter's type. The interface method names do not match the types they take, so the
  // parameter type decides what is injected.
  @Override
  public void injectFeedController(PublicationsRootController publicationsRootController) {
    injectPublicationsRootController(publicationsRootController);
  }

  @Override
  public void injectSearchResultsAdapter(
      SearchResultsArticlesAdapter searchResultsArticlesAdapter) {
    injectSearchResultsArticlesAdapter(searchResultsArticlesAdapter);
  }

  @Override
  public void injectSettingsController(PublicationSearchController publicationSearchController) {
    injectPublicationSearchController(publicationSearchController);
  }

  // Forwards to injectPublicationsAdapter2, which fills an ArticlesView.
  @Override
  public void injectPublicationsAdapter(ArticlesView publicationsAdapter) {
    injectPublicationsAdapter2(publicationsAdapter);
  }

  @Override
  public void injectBooksRow(BooksRowView booksRowView) {
    injectBooksRowView(booksRowView);
  }

  @Override
  public void injectPanelController(
      PublicationDetailsController publicationDetailsController) {
    injectPublicationDetailsController(publicationDetailsController);
  }

  @Override
  public void injectDialogController(IssueOrderFragment issueOrderFragment) {
    injectIssueOrderFragment(issueOrderFragment);
  }

  @Override
  public void injectMenuController(PublicationsFragment itemsFragment) {
    injectPublicationsFragment(itemsFragment);
  }

  @Override
  public void injectPublicationsHub(PublicationsHubViewController hubController) {
    injectPublicationsHubViewController(hubController);
  }

  @Override
  public void injectBannerController(MyLibraryController newspaperController) {
    injectMyLibraryController(newspaperController);
  }

  @Override
  public void injectHeaderController(IssuesFragment headerFragment) {
    injectIssuesFragment(headerFragment);
  }

  @Override
  public void injectPublicationsList(PublicationsListView publicationsListView) {
    injectPublicationsListView(publicationsListView);
  }

  @Override
  public void injectSectionController(PublicationsListController publicationsListController) {
    injectPublicationsListController(publicationsListController);
  }

  // Each private injector sets fields through static binder calls and returns the same instance;
  // the public callers ignore that return value.
  private PublicationsRootController injectPublicationsRootController(
      PublicationsRootController instance) {
    PublicationsFilterBinder.setViewModelProvider(instance, viewModelFactory.get());
    return instance;
  }

  // Library and data source share the same cached CoreRepository, since createOpenBookHelper also
  // reads bookServiceProvider.
  private SearchResultsArticlesAdapter injectSearchResultsArticlesAdapter(
      SearchResultsArticlesAdapter instance) {
    SearchResultsArticlesAdapterBinder.setLibrary(instance, createOpenBookHelper());
    SearchResultsArticlesAdapterBinder.setDataSource(instance, bookServiceProvider.get());
    return instance;
  }

  private PublicationSearchController injectPublicationSearchController(
      PublicationSearchController instance) {
    // Receives the shared ViewModelFactory, a new OpenBookHelper, and the shared book service,
    // which that helper also holds.
    PublicationsStateBinder.setViewModelFactory(instance, viewModelFactory.get());
    PublicationsStateBinder.setOpenBookHelper(instance, createOpenBookHelper());
    PublicationsStateBinder.setBooksRepository(instance, bookServiceProvider.get());
    return instance;
  }

  private BooksRowView injectBooksRowView(BooksRowView instance) {
    BooksRowViewBinder.setLibrary(instance, createOpenBookHelper());
    BooksRowViewBinder.setDataSource(instance, bookServiceProvider.get());
    return instance;
  }

  private MyLibraryController injectMyLibraryController(MyLibraryController instance) {
    // Both values are cached, so every MyLibraryController shares the same config and factory.
    MyLibraryControllerBinder.setAppConfiguration(instance, appConfigProvider.get());
    MyLibraryControllerBinder.setFactory(instance, viewModelFactory.get());
    return instance;
  }

  private IssueOrderFragment injectIssueOrderFragment(IssueOrderFragment instance) {
    // This is the only consumer of subscriptionRepositoryProvider, so injecting the first
    // IssueOrderFragment is what builds the whole subscription stack.
    IssueOrderFragmentInjector.injectCatalogApi(instance, subscriptionRepositoryProvider.get());
    // The billing manager and the issue repository are both assembled again for each fragment,
    // unlike the cached subscription repository.
    IssueOrderFragmentInjector.injectBillingManager(instance, createDefaultIapManager());
    IssueOrderFragmentInjector.injectSubscriptionApi(instance, createClient());
    return instance;
  }

  private PublicationDetailsController injectPublicationDetailsController(
      PublicationDetailsController instance) {
    PublicationsEntryBinder.setViewModelProvider(instance, viewModelFactory.get());
    return instance;
  }

  private ArticlesView injectPublicationsAdapter2(ArticlesView instance) {
    // provideInstance is called on every injection instead of going through adViewFactoryProvider.
    ArticlesViewBinder.setAdViewFactory(instance, AdViewFactoryFactory.provideInstance(appModule));
    return instance;
  }

  private PublicationsHubViewController injectPublicationsHubViewController(
      PublicationsHubViewController instance) {
    // Gets its own AdViewFactory from provideInstance, as the articles view does, rather than one
    // shared through adViewFactoryProvider.
    PublicationsHubBinder.setAdViewFactory(instance, AdViewFactoryFactory.provideInstance(appModule));
    PublicationsHubBinder.setViewModelProvider(instance, viewModelFactory.get());
    return instance;
  }

  private IssuesFragment injectIssuesFragment(IssuesFragment instance) {
    PublicationsSecondaryBinder.setViewModelProvider(instance, viewModelFactory.get());
    return instance;
  }

  private PublicationsListView injectPublicationsListView(PublicationsListView instance) {
    // Only the open-book helper is set here; unlike BooksRowView, no separate book service is
    // passed.
    PublicationsListViewBinder.setLibrary(instance, createOpenBookHelper());
    return instance;
  }

  private PublicationsListController injectPublicationsListController(
      PublicationsListController instance) {
    PublicationsGroupBinder.setViewModelFactory(instance, viewModelFactory.get());
    return instance;
  }

  private PublicationsFragment injectPublicationsFragment(PublicationsFragment instance) {
    PublicationsListBinder.setViewModelProvider(instance, viewModelFactory.get());
    return instance;
  }

  // Built for each injection. The CoreRepository is shared, while the ServiceRepository comes from
  // scopeModule through AccountFactory on every call rather than from serviceRepositoryProvider.
  private OpenBookHelper createOpenBookHelper() {
    return new OpenBookHelper(bookServiceProvider.get(), AccountFactory.provideInstance(scopeModule));
  }

  // Reads the Context straight from the AppModule rather than through the context provider field,
  // and asks IapManagerFactory again on each call.
  private BillingManager createDefaultIapManager() {
    return IapManagerFactory.provideIapManager(networkModule, ContextProvider.provideContext(applicationModule));
  }

  // Assembles an IssueRepository on each call. IssueRequests is made directly from the cached
  // AppConfig, device identifier and ServiceClient plus a Context read from AppModule, the issues
  // parser comes from the BillingModule, and a new IapResponseParser is created every time. The
  // first call also builds the cached device identifier and ServiceClient, along with its app info
  // and server config.
  private IssueRepository createClient() {
    return IssueRepositoryFactory.provideInstance(applicationModule, IssueRequestsFactory.provideInstance(applicationModule, appConfigProvider.get(), ContextProvider.provideContext(applicationModule), deviceIdentifierProvider.get(), serviceClientProvider.get()), IssuesParserFactory.provideIssuesParser(networkModule), new IapResponseParser());
  }

  // The only way to obtain a component, since both the component's and the Builder's constructors
  // are private.
  public static Builder builder() {
    return new Builder();
  }

  // Collects modules before build. Each setter rejects null with a NullPointerException, and a
  // later call replaces an earlier value. billing, servicesModule and configProviders have no
  // setter, so build always creates them with their no-argument constructors.
  public static final class Builder {
    private AppModule app;

    private ClientModule clientModule;

    private AnalyticsProvider analytics;

    private FrameworkHolder frameworkHolder;

    private BooksDataModule booksData;

    private BillingModule billing;

    private ContextServicesModule servicesModule;

    private AppConfigProviders configProviders;

    private Builder() {
    }

    public Builder app(AppModule app) {
      this.app = Preconditions.checkNotNull(app);
      return this;
    }

    public Builder clientModule(ClientModule clientModule) {
      this.clientModule = Preconditions.checkNotNull(clientModule);
      return this;
    }

    public Builder analytics(AnalyticsProvider analytics) {
      this.analytics = Preconditions.checkNotNull(analytics);
      return this;
    }

    public Builder frameworkHolder(FrameworkHolder frameworkHolder) {
      this.frameworkHolder = Preconditions.checkNotNull(frameworkHolder);
      return this;
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method is a no-op.
     */
    @Deprecated
    public Builder readerViewModule(ReaderViewModule readerViewModule) {
      // Null is still rejected here, even though the module is then dropped.
      Preconditions.checkNotNull(readerViewModule);
      return this;
    }

    public Builder booksData(BooksDataModule booksData) {
      this.booksData = Preconditions.checkNotNull(booksData);
      return this;
    }

    /**
     * app, frameworkHolder and booksData are required, and checkBuilderRequirement throws
     * IllegalStateException naming the missing class. The other modules default to new instances.
     * Each build makes an independent component with its own cached objects, while any module
     * objects passed in are shared between components.
     */
    public PublicationsViewInjector build() {
      Preconditions.checkBuilderRequirement(app, AppModule.class);
      if (clientModule == null) {
        this.clientModule = new ClientModule();
      }
      if (analytics == null) {
        this.analytics = new AnalyticsProvider();
      }
      Preconditions.checkBuilderRequirement(frameworkHolder, FrameworkHolder.class);
      Preconditions.checkBuilderRequirement(booksData, BooksDataModule.class);
      if (billing == null) {
        this.billing = new BillingModule();
      }
      if (servicesModule == null) {
        this.servicesModule = new ContextServicesModule();
      }
      if (configProviders == null) {
        this.configProviders = new AppConfigProviders();
      }
      // The arguments follow the constructor's parameter order, which differs from the order the
      // fields are declared in here.
      return new AppComponentImpl(app, clientModule, analytics, frameworkHolder, booksData, billing, servicesModule, configProviders);
    }
  }
}
