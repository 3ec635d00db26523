/*
 * Dagger factory that builds ResourceDownloader instances from providers for the context, the
 * device identifier and the service repository.
 */
package com.evsanor.pressreader.android.core.resources;

import android.content.Context;

import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;

import javax.inject.Provider;

public final class ResourceDownloaderFactory implements dagger.internal.Factory<ResourceDownloader> {
    private final Provider<Context> contextProvider;

    private final Provider<DeviceIdentifier> identifierProvider;

    private final Provider<ServiceRepository> serviceRepositoryProvider;

    public ResourceDownloaderFactory(Provider<Context> contextProvider, Provider<DeviceIdentifier> identifierProvider, Provider<ServiceRepository> serviceRepositoryProvider) {
        this.contextProvider = contextProvider;
        this.identifierProvider = identifierProvider;
        this.serviceRepositoryProvider = serviceRepositoryProvider;
    }

    @Override
    public ResourceDownloader get() {
        // Each call pulls fresh values from the providers and constructs a new downloader, so this
        // factory caches no instance.
        return newInstance(contextProvider.get(), identifierProvider.get(), serviceRepositoryProvider.get());
    }

    public static ResourceDownloaderFactory create(Provider<Context> contextProvider, Provider<DeviceIdentifier> identifierProvider, Provider<ServiceRepository> serviceRepositoryProvider) {
        return new ResourceDownloaderFactory(contextProvider, identifierProvider, serviceRepositoryProvider);
    }

    /**
     * Constructs a downloader directly from the given dependencies; the downloader's constructor
     * also records the app info in preferences.
     */
    public static ResourceDownloader newInstance(Context context, DeviceIdentifier deviceIdentifier, ServiceRepository settings) {
        return new ResourceDownloader(context, deviceIdentifier, settings);
    }
}
