package com.evsanor.pressreader.android.core.net.injection;

import com.evsanor.pressreader.android.network.client.ServiceClient;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Supplies InAppPurchaseRequests despite the class name. Each get() builds a new instance from a
 * freshly provided client.
 */
public final class ApiClientFactory implements Factory<InAppPurchaseRequests> {
    private final Provider<ServiceClient> clientProvider;

    public ApiClientFactory(Provider<ServiceClient> clientProvider) {
        this.clientProvider = clientProvider;
    }

    public static ApiClientFactory create(Provider<ServiceClient> clientProvider) {
        return new ApiClientFactory(clientProvider);
    }

    public static InAppPurchaseRequests provide(ServiceClient client) {
        return new InAppPurchaseRequests(client);
    }

    @Override
    public InAppPurchaseRequests get() {
        return provide(clientProvider.get());
    }
}
