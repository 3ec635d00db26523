/*
 * Builds UserProfileRequests from two inputs: create stores a ServiceClient provider and a
 * GeneralAppInfo provider, and get takes one value from each and hands both to the static provide,
 * which calls the constructor.
 */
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

    private final Provider<GeneralAppInfo> appInfoProvider;

    /**
     * Both providers are stored as given, and neither is called until get.
     */
    public UserProfileRequestsFactory(Provider<ServiceClient> clientProvider,
            Provider<GeneralAppInfo> appInfoProvider) {
        this.clientProvider = clientProvider;
        this.appInfoProvider = appInfoProvider;
    }

    public static UserProfileRequestsFactory create(Provider<ServiceClient> clientProvider,
            Provider<GeneralAppInfo> appInfoProvider) {
        return new UserProfileRequestsFactory(clientProvider, appInfoProvider);
    }

    /**
     * Argument order must stay client, then app info, matching the UserProfileRequests
     * constructor.
     */
    public static UserProfileRequests provide(ServiceClient client, GeneralAppInfo appInfo) {
        return new UserProfileRequests(client, appInfo);
    }

    @Override
    public UserProfileRequests get() {
        // The client is obtained before the app info, so with providers that build objects on
        // demand, that is the order in which they are created.
        return provide(clientProvider.get(), appInfoProvider.get());
    }
}
