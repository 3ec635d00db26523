package com.evsanor.pressreader.android.core.net.injection;

import com.evsanor.pressreader.android.network.appinfo.GeneralAppInfo;
import com.evsanor.pressreader.android.network.client.ServiceClient;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Supplies UserProfileRequests. Every get() pulls both providers and builds a new instance.
 */
public final class UserProfileRequestsFactory implements Factory<UserProfileRequests> {
    private final Provider<ServiceClient> clientProvider;

    private final Provider<GeneralAppInfo> accountProvider;

    public UserProfileRequestsFactory(Provider<ServiceClient> clientProvider,
            Provider<GeneralAppInfo> accountProvider) {
        this.clientProvider = clientProvider;
        this.accountProvider = accountProvider;
    }

    public static UserProfileRequestsFactory create(Provider<ServiceClient> clientProvider,
            Provider<GeneralAppInfo> accountProvider) {
        return new UserProfileRequestsFactory(clientProvider, accountProvider);
    }

    /**
     * Argument order must stay client, then app info, matching the UserProfileRequests
     * constructor.
     */
    public static UserProfileRequests provide(ServiceClient client, GeneralAppInfo account) {
        return new UserProfileRequests(client, account);
    }

    @Override
    public UserProfileRequests get() {
        return provide(clientProvider.get(), accountProvider.get());
    }
}
