/*
 * Builds InAppPurchaseRequests for the dependency graph: create stores a ServiceClient provider,
 * and get routes one client from it through the static provide, which calls the constructor.
 */
package com.evsanor.pressreader.android.core.net.injection;

import com.evsanor.pressreader.android.network.client.ServiceClient;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Supplies InAppPurchaseRequests. Each get() builds a new instance from a
 * freshly provided client.
 */
public final class InAppPurchaseRequestsFactory implements Factory<InAppPurchaseRequests> {
    private final Provider<ServiceClient> clientProvider;

    public InAppPurchaseRequestsFactory(Provider<ServiceClient> clientProvider) {
        this.clientProvider = clientProvider;
    }

    public static InAppPurchaseRequestsFactory create(Provider<ServiceClient> clientProvider) {
        return new InAppPurchaseRequestsFactory(clientProvider);
    }

    public static InAppPurchaseRequests provide(ServiceClient client) {
        return new InAppPurchaseRequests(client);
    }

    @Override
    public InAppPurchaseRequests get() {
        // The provider is asked on every call, so whether the client is shared is decided by the
        // provider, not by this factory.
        return provide(clientProvider.get());
    }
}
