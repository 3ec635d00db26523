/*
 * Builds the object graph for the radio feature and injects it into a RadioService and an
 * AudioPlayerController. initialize creates one provider per type in dependency order, each built
 * from the module objects the Builder supplies. Providers wrapped in DoubleCheck create their
 * value once and return it on later calls, while the rest ask their module again on every get. The
 * two public inject methods read from those providers, which all exist once the constructor
 * returns.
 */
package com.evsanor.pressreader.android.di.component;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.evsanor.pressreader.android.di.module.PlaybackViewModel;
import com.evsanor.pressreader.android.di.module.PlaybackViewModelFactory;
import com.evsanor.pressreader.android.di.ui.FragmentInjector;
import com.evsanor.pressreader.android.di.ui.AudioPlayerController;
import com.evsanor.pressreader.android.radio.loader.RadioItemLoader;
import com.evsanor.pressreader.android.radio.parser.RadioIssueParser;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.tracking.ViewTimer;
import com.evsanor.pressreader.android.di.AppModule;
import com.evsanor.pressreader.android.di.ContextProvider;
import com.evsanor.pressreader.android.di.ServerConfigFactory;
import com.evsanor.pressreader.android.di.GeneralAppInfoFactory;
import com.evsanor.pressreader.android.di.FrameworkHolder;
import com.evsanor.pressreader.android.di.ServiceClientFactory;
import com.evsanor.pressreader.android.di.ViewModelFactory;
import com.evsanor.pressreader.android.di.ViewModelFactoryFactory;
import com.evsanor.pressreader.android.network.appinfo.GeneralAppInfo;
import com.evsanor.pressreader.android.network.client.ServerConfig;
import com.evsanor.pressreader.android.network.client.ServiceClient;
import com.evsanor.pressreader.android.radio.v2.service.RadioPlaybackController;
import com.evsanor.pressreader.android.radio.v2.service.RadioService;
import com.evsanor.pressreader.android.radio.v2.service.RadioServiceBinder;

import dagger.internal.DoubleCheck;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

public final class DaggerRadioComponent implements RadioComponentProvider {
  private Provider<Context> contextProvider;

  /**
   * Supplies ServerConfig, created once per component.
   */
  private Provider<ServerConfig> storageProvider;

  private Provider<RadioPlaybackController> radioServiceProvider;

  private Provider<ServiceRepository> settingsProvider;

  /**
   * Supplies ViewTimer, asking the radio module again on each get.
   */
  private Provider<ViewTimer> repositoryProvider;

  /**
   * Not cached, so each get builds a new PlaybackViewModel, pulling its three dependencies again.
   */
  private Provider<PlaybackViewModel> radioSessionProvider;

  /**
   * Maps each ViewModel class to the provider that builds it; it holds one entry, for
   * PlaybackViewModel.
   */
  private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelsProvider;

  private Provider<ViewModelFactory> viewModelFactoryProvider;

  private Provider<GeneralAppInfo> dataProvider;

  private Provider<ServiceClient> networkProvider;

  private Provider<RadioIssueParser> loaderProvider;

  private Provider<RadioItemLoader> playerProvider;

  private DaggerRadioComponent(RadioModule radioModule, AppModule appModule,
      MapperModule cacheModule, RequestRepositoryFactory serviceModule) {

    initialize(radioModule, appModule, cacheModule, serviceModule);

  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final RadioModule radioModule, final AppModule appModule,
      final MapperModule cacheModule, final RequestRepositoryFactory serviceModule) {
    // Created first because the radio service, server config and service client providers take it
    // as input.
    this.contextProvider = ContextProvider.create(appModule);
    this.radioServiceProvider = ProvideRadioServiceFactory.create(radioModule, contextProvider);
    this.settingsProvider = ProvideSettingsFactory.create(radioModule);
    this.repositoryProvider = ProvideViewTimerFactory.create(radioModule);
    this.radioSessionProvider = PlaybackViewModelFactory.create(radioServiceProvider, settingsProvider, repositoryProvider);
    // The raw Provider cast lets a Provider<PlaybackViewModel> be stored as a Provider<ViewModel>;
    // builder(1) sizes the map for its single entry.
    this.viewModelsProvider = MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(1)
        .put(PlaybackViewModel.class, (Provider) radioSessionProvider).build();
    // Only the factory is cached; the PlaybackViewModel provider it reads through the map is not.
    this.viewModelFactoryProvider = DoubleCheck.provider(ViewModelFactoryFactory.create(viewModelsProvider));
    this.dataProvider = DoubleCheck.provider(GeneralAppInfoFactory.create(appModule));
    this.storageProvider = DoubleCheck.provider(ServerConfigFactory.create(appModule, contextProvider));
    // Each provider is assigned before any that depends on it: the service client needs
    // dataProvider and storageProvider, and playerProvider below needs networkProvider and
    // loaderProvider.
    this.networkProvider = DoubleCheck.provider(ServiceClientFactory.create(appModule, contextProvider, dataProvider, storageProvider));
    this.loaderProvider = DoubleCheck.provider(ProvideHelperFactory.create(cacheModule));
    this.playerProvider = DoubleCheck.provider(ProvideFeedServiceFactory.create(serviceModule, networkProvider, loaderProvider));
  }

  private RadioService injectRadioService2(RadioService instance) {
    // playerProvider is cached, so every RadioService injected by this component receives the same
    // RadioItemLoader.
    RadioServiceBinder.inject(instance, playerProvider.get());
    return instance;
  }

  private AudioPlayerController injectFragment(
          AudioPlayerController instance) {
    // viewModelFactoryProvider is cached, so every controller injected by this component shares
    // one factory.
    FragmentInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
    return instance;
  }

  @Override
  public void injectRadioService(RadioService service) {
    injectRadioService2(service);
  }

  @Override
  public void injectPlaybackView(AudioPlayerController fragment) {
    injectFragment(fragment);
  }

  public static final class Builder {
    private RadioModule radioModule;

    private AppModule appModule;

    private MapperModule cacheModule;

    private RequestRepositoryFactory serviceModule;

    private Builder() {
    }

    @Deprecated
    public Builder setFrameworkHolder(FrameworkHolder frameworkHolder) {
      Preconditions.checkNotNull(frameworkHolder);
      return this;
    }

    public RadioComponentProvider build() {
      // Modules left unset are replaced by new default instances. The builder has no setters for
      // cacheModule or serviceModule, so those two are always defaults.
      if (radioModule == null) {
        this.radioModule = new RadioModule();
      }
      // Throws if setAppModule was never called; the other modules fall back to defaults.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      if (cacheModule == null) {
        this.cacheModule = new MapperModule();
      }
      if (serviceModule == null) {
        this.serviceModule = new RequestRepositoryFactory();
      }
      // Each build returns a new component with its own set of cached instances.
      return new DaggerRadioComponent(radioModule, appModule, cacheModule, serviceModule);
    }

    public Builder setRadioModule(RadioModule radioModule) {
      this.radioModule = Preconditions.checkNotNull(radioModule);
      return this;
    }

    public Builder setAppModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
