/*
 * Builds PublicationDetailsViewModel from three injected providers. The factory keeps the
 * providers and resolves all three at every get() call, then passes the values to newInstance,
 * which calls the constructor. create is a static wrapper around the public constructor and adds
 * no caching.
 */
package com.evsanor.pressreader.android.search.viewmodel;

import com.evsanor.pressreader.android.core.ResourceHelper;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.config.AppConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for PublicationDetailsViewModel. Each get() builds a new view model.
 */
public final class PublicationDetailsViewModelFactory implements Factory<PublicationDetailsViewModel> {
    /**
     * Providers are stored, not their values, so each get() reads them again and the results
     * depend on each provider's scope.
     */
    private final Provider<ResourceHelper> resourcesManagerProvider;
    private final Provider<AppConfig> appConfigurationProvider;
    private final Provider<ServiceRepository> serviceManagerProvider;

    public PublicationDetailsViewModelFactory(Provider<ResourceHelper> resourcesManagerProvider, Provider<AppConfig> appConfigurationProvider, Provider<ServiceRepository> serviceManagerProvider) {
        this.resourcesManagerProvider = resourcesManagerProvider;
        this.appConfigurationProvider = appConfigurationProvider;
        this.serviceManagerProvider = serviceManagerProvider;
    }

    /**
     * Returns a new factory on every call, so two calls give two separate factories over the same
     * providers.
     */
    public static PublicationDetailsViewModelFactory create(Provider<ResourceHelper> resourcesManagerProvider, Provider<AppConfig> appConfigurationProvider, Provider<ServiceRepository> serviceManagerProvider) {
        return new PublicationDetailsViewModelFactory(resourcesManagerProvider, appConfigurationProvider, serviceManagerProvider);
    }

    /**
     * Builds the view model from ready objects, with no provider involved.
     */
    public static PublicationDetailsViewModel newInstance(ResourceHelper resourcesManager, AppConfig appConfiguration, ServiceRepository serviceManager) {
        return new PublicationDetailsViewModel(resourcesManager, appConfiguration, serviceManager);
    }

    @Override
    public PublicationDetailsViewModel get() {
        // The order ResourceHelper, AppConfig, ServiceRepository matches the constructor, and
        // since the types differ, a swapped argument fails to compile.
        return newInstance(resourcesManagerProvider.get(), appConfigurationProvider.get(), serviceManagerProvider.get());
    }
}
