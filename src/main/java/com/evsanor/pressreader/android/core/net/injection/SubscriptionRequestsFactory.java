/*
 * Feeds SubscriptionRequests to the dependency graph: create keeps the ServiceClient provider, and
 * get passes the client it returns to provide, the one place that calls the constructor.
 */
package com.evsanor.pressreader.android.core.net.injection;

import com.evsanor.pressreader.android.network.client.ServiceClient;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Supplies SubscriptionRequests. Each get() builds a new instance from a
 * freshly provided client.
 */
public final class SubscriptionRequestsFactory implements Factory<SubscriptionRequests> {
    private final Provider<ServiceClient> clientProvider;

    public SubscriptionRequestsFactory(Provider<ServiceClient> clientProvider) {
        this.clientProvider = clientProvider;
    }

    public static SubscriptionRequestsFactory create(Provider<ServiceClient> clientProvider) {
        return new SubscriptionRequestsFactory(clientProvider);
    }

    /**
     * Static, so a caller that already holds a client can build the requests object without a
     * factory or provider.
     */
    public static SubscriptionRequests provide(ServiceClient client) {
        return new SubscriptionRequests(client);
    }

    @Override
    public SubscriptionRequests get() {
        return provide(clientProvider.get());
    }
}
