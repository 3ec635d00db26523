package com.evsanor.pressreader.android.core.net.injection;

import com.evsanor.pressreader.android.network.client.ServiceClient;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Supplies SubscriptionRequests despite the class name. Each get() builds a new instance from a
 * freshly provided client.
 */
public final class ConfigFactory implements Factory<SubscriptionRequests> {
    private final Provider<ServiceClient> clientProvider;

    public ConfigFactory(Provider<ServiceClient> clientProvider) {
        this.clientProvider = clientProvider;
    }

    public static ConfigFactory create(Provider<ServiceClient> clientProvider) {
        return new ConfigFactory(clientProvider);
    }

    public static SubscriptionRequests provide(ServiceClient client) {
        return new SubscriptionRequests(client);
    }

    @Override
    public SubscriptionRequests get() {
        return provide(clientProvider.get());
    }
}
