/*
 * Builds HubSearchViewModel from a single ResourceHelper provider. get() asks the provider for a
 * value each time and passes it to newInstance, which calls the constructor. create only wraps the
 * public constructor and keeps no cache.
 */
package com.evsanor.pressreader.android.search.viewmodel;

import com.evsanor.pressreader.android.core.ResourceHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for HubSearchViewModel. Each get() builds a new view model.
 */
public final class HubSearchViewModelFactory implements Factory<HubSearchViewModel> {
    /**
     * Resolved at each get() call, not at construction, so a provider that is not ready yet is not
     * touched until then.
     */
    private final Provider<ResourceHelper> resourcesManagerProvider;

    public HubSearchViewModelFactory(Provider<ResourceHelper> resourcesManagerProvider) {
        this.resourcesManagerProvider = resourcesManagerProvider;
    }

    public static HubSearchViewModelFactory create(Provider<ResourceHelper> resourcesManagerProvider) {
        return new HubSearchViewModelFactory(resourcesManagerProvider);
    }

    /**
     * Lets a caller supply the ResourceHelper directly, without a provider.
     */
    public static HubSearchViewModel newInstance(ResourceHelper resourcesManager) {
        return new HubSearchViewModel(resourcesManager);
    }

    @Override
    public HubSearchViewModel get() {
        return newInstance(resourcesManagerProvider.get());
    }
}
