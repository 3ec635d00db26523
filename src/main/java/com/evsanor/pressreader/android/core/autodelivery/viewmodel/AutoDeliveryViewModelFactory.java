/*
 * Supplies AutoDeliveryViewModel objects to the dependency graph, and looks up the ResourceHelper
 * only when a view model is asked for.
 */
package com.evsanor.pressreader.android.core.autodelivery.viewmodel;

import com.evsanor.pressreader.android.core.ResourceHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a new AutoDeliveryViewModel from the current ResourceHelper on every get().
 */
public final class AutoDeliveryViewModelFactory implements Factory<AutoDeliveryViewModel> {
    /**
     * Kept unresolved; get() is the only place this provider is asked for a value.
     */
    private final Provider<ResourceHelper> resourcesManagerProvider;

    public AutoDeliveryViewModelFactory(Provider<ResourceHelper> resourcesManagerProvider) {
        this.resourcesManagerProvider = resourcesManagerProvider;
    }

    @Override
    public AutoDeliveryViewModel get() {
        // The provider is asked again on each call, so each view model receives whatever
        // ResourceHelper the provider returns at that moment.
        return new AutoDeliveryViewModel(resourcesManagerProvider.get());
    }

    /**
     * Gives the same result as calling the constructor.
     */
    public static AutoDeliveryViewModelFactory create(Provider<ResourceHelper> resourcesManagerProvider) {
        return new AutoDeliveryViewModelFactory(resourcesManagerProvider);
    }
}
