/*
 * Sets the dependencies of a NewspaperView through static NewspaperViewSetters methods. The
 * Builder gathers five modules; the constructor stores two of them and passes all five to
 * initialize, which builds cached providers in order: context, AppConfig, app info and server
 * config, a service client built from those, a parser, and a loader that combines the client with
 * the parser. Each injectNewspaperView call reads the cached AppConfig and loader and creates a
 * new ArticlesViewModel. initialize must finish before any injection, which the constructor
 * ensures by calling it last.
 */
package com.evsanor.pressreader.android.di;

import android.content.Context;

import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.NewspaperViewSetters;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppConfigFactory;
import com.evsanor.pressreader.android.di.component.MapperModule;
import com.evsanor.pressreader.android.di.component.ProvideFeedServiceFactory;
import com.evsanor.pressreader.android.di.component.ProvideHelperFactory;
import com.evsanor.pressreader.android.di.component.RequestRepositoryFactory;
import com.evsanor.pressreader.android.radio.loader.RadioItemLoader;
import com.evsanor.pressreader.android.radio.parser.RadioIssueParser;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.AnalyticsProvider;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesViewModel;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ProvideArticlesFactory;
import com.evsanor.pressreader.android.network.appinfo.GeneralAppInfo;
import com.evsanor.pressreader.android.network.client.ServerConfig;
import com.evsanor.pressreader.android.network.client.ServiceClient;

import javax.inject.Provider;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

public final class NewspaperViewMembersInjector implements NewspaperViewInjector {
  /**
   * FrameworkHolder and AnalyticsProvider are kept as fields because createArticleViewModel reads
   * them on every injection, not only during initialize.
   */
  private final FrameworkHolder module;

  private final AnalyticsProvider articles;

  /**
   * Not cached: each get asks the AppModule again through ContextProvider.
   */
  private Provider<Context> context;

  private Provider<AppConfig> preferences;

  private Provider<GeneralAppInfo> downloadManager;

  private Provider<ServerConfig> downloadQueue;

  private Provider<ServiceClient> downloadDao;

  private Provider<RadioIssueParser> pageLoader;

  private Provider<RadioItemLoader> pageRenderer;

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: preferences, downloadQueue and downloadDao take context; downloadDao also takes
   * downloadManager and downloadQueue; and pageRenderer takes downloadDao and pageLoader. Moving a
   * line above its inputs would pass a null field into a factory.
   */
  private void initialize(final FrameworkHolder module, final AnalyticsProvider articles,
                          final AppModule deps, RequestRepositoryFactory requestRepositoryFactory,
                          MapperModule mapperModule) {
    this.context = ContextProvider.create(deps);
    this.preferences = DoubleCheck.provider(AppConfigFactory.create(context));
    this.downloadManager = DoubleCheck.provider(GeneralAppInfoFactory.create(deps));
    this.downloadQueue = DoubleCheck.provider(ServerConfigFactory.create(deps, context));
    this.downloadDao = DoubleCheck.provider(ServiceClientFactory.create(deps, context, downloadManager, downloadQueue));
    this.pageLoader = DoubleCheck.provider(ProvideHelperFactory.create(mapperModule));
    this.pageRenderer = DoubleCheck.provider(ProvideFeedServiceFactory.create(requestRepositoryFactory, downloadDao, pageLoader));
  }

  @Override
  public void injectNewspaperView(NewspaperView newspaperView) {
    injectNewspaperViewImpl(newspaperView);
  }

  private ArticlesViewModel createArticleViewModel() {
    // Builds a new ArticlesViewModel on each call from values taken straight from the
    // AnalyticsProvider and FrameworkHolder fields, so two NewspaperView instances never share one
    // presenter.
    return new ArticlesViewModel(ProvideArticlesFactory.provideArticles(articles), AdViewFactoryFactory.provideInstance(module));
  }

  /**
   * The page listener is the AppConfig from preferences, and the article listener is the RadioItemLoader
   * from pageRenderer.
   */
  private NewspaperView injectNewspaperViewImpl(NewspaperView instance) {
    NewspaperViewSetters.setPageListener(instance, preferences.get());
    NewspaperViewSetters.setArticleListener(instance, pageRenderer.get());
    NewspaperViewSetters.setArticlesPresenter(instance, createArticleViewModel());

    return instance;
  }

  private NewspaperViewMembersInjector(FrameworkHolder moduleParam, AnalyticsProvider articlesParam,
                                       AppModule deps, RequestRepositoryFactory requestRepositoryFactory,
                                       MapperModule mapperModule) {

    this.articles = articlesParam;
    this.module = moduleParam;
    initialize(moduleParam, articlesParam, deps, requestRepositoryFactory, mapperModule);
  }

  /**
   * Collects modules for build; the three setters reject null with NullPointerException and return
   * the builder for chaining, while requestRepositoryFactory and mapperModule are filled by
   * build's defaults when null.
   */
  public static final class Builder {

    private FrameworkHolder module;

    private AnalyticsProvider articles;

    private AppModule appModule;

    private RequestRepositoryFactory requestRepositoryFactory;

    private MapperModule mapperModule;

    private Builder() {
    }


    public Builder setFrameworkHolder(FrameworkHolder deps) {
      this.module = Preconditions.checkNotNull(deps);
      return this;
    }

    public Builder setAnalyticsProvider(AnalyticsProvider feed) {
      this.articles = Preconditions.checkNotNull(feed);
      return this;
    }

    public Builder setAppModule(AppModule deps) {
      this.appModule = Preconditions.checkNotNull(deps);
      return this;
    }

    /**
     * Builds the injector; the framework and app modules must be set, the others default to new instances.
     */
    public NewspaperViewInjector build() {
      // Throws IllegalStateException if setFrameworkHolder was not called; AppModule is checked
      // the same way after the analytics default is filled in.
      Preconditions.checkBuilderRequirement(module, FrameworkHolder.class);
      if (articles == null) {
        this.articles = new AnalyticsProvider();
      }
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      if (requestRepositoryFactory == null) {
        this.requestRepositoryFactory = new RequestRepositoryFactory();
      }
      if (mapperModule == null) {
        this.mapperModule = new MapperModule();
      }
      // Argument order must match the private constructor: framework, analytics, app, request
      // repository and mapper modules.
      return new NewspaperViewMembersInjector(module, articles, appModule, requestRepositoryFactory,
              mapperModule);
    }
  }
}
