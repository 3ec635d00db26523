/*
 * Dagger factory that assembles a SubscriptionRepository from five dependencies: the request
 * client, SubscriptionCache, TrialEligibilityApi, SubscriptionParser and AppConfig. get() asks
 * each provider for a value and passes them through the static provide to the repository
 * constructor, so every call yields a new repository. create mirrors the constructor.
 */
package com.evsanor.pressreader.android.core.net.repository;

import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.net.TrialEligibilityApi;
import com.evsanor.pressreader.android.core.net.injection.SubscriptionRequests;
import com.evsanor.pressreader.android.core.net.cache.SubscriptionCache;
import com.evsanor.pressreader.android.core.net.parser.SubscriptionParser;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RepositoryFactory implements Factory<SubscriptionRepository> {
    private final Provider<SubscriptionRequests> clientProvider;

    /**
     * configProvider yields the SubscriptionCache, netProvider the TrialEligibilityApi and
     * cacheProvider the AppConfig. When wiring, go by the generic types.
     */
    private final Provider<SubscriptionCache> configProvider;

    private final Provider<TrialEligibilityApi> netProvider;

    private final Provider<SubscriptionParser> parserProvider;

    private final Provider<AppConfig> cacheProvider;

    public RepositoryFactory(Provider<SubscriptionRequests> clientProvider,
            Provider<SubscriptionCache> configProvider,
            Provider<TrialEligibilityApi> netProvider,
            Provider<SubscriptionParser> parserProvider,
            Provider<AppConfig> cacheProvider) {
        this.clientProvider = clientProvider;
        this.configProvider = configProvider;
        this.netProvider = netProvider;
        this.parserProvider = parserProvider;
        this.cacheProvider = cacheProvider;
    }

    public static RepositoryFactory create(Provider<SubscriptionRequests> clientProvider,
            Provider<SubscriptionCache> configProvider,
            Provider<TrialEligibilityApi> netProvider, Provider<SubscriptionParser> parserProvider,
            Provider<AppConfig> cacheProvider) {
        return new RepositoryFactory(clientProvider, configProvider, netProvider, parserProvider,
                cacheProvider);
    }

    /**
     * Lets callers that already hold the five values build the repository without providers. The
     * parameter named repository is the TrialEligibilityApi, and cache is the AppConfig.
     */
    public static SubscriptionRepository provide(SubscriptionRequests client,
            SubscriptionCache config, TrialEligibilityApi repository, SubscriptionParser parser,
            AppConfig cache) {
        return new SubscriptionRepository(client, config, repository, parser, cache);
    }

    @Override
    public SubscriptionRepository get() {
        // Java evaluates the providers left to right in argument order, so any work done to obtain
        // one value happens before the next.
        return provide(clientProvider.get(), configProvider.get(), netProvider.get(),
                parserProvider.get(), cacheProvider.get());
    }
}
