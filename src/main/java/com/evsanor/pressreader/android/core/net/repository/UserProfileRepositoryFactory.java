/*
 * Dagger factory for UserProfileRepository, wired from a UserProfileRequests client, a
 * ResponseCache and three parsers for account, registration and credit-update responses. get()
 * pulls one value from each provider and hands them to the static provide, which calls the
 * repository constructor. So each call builds a new repository from whatever each provider returns
 * at that moment.
 */
package com.evsanor.pressreader.android.core.net.repository;

import com.evsanor.pressreader.android.core.net.injection.UserProfileRequests;
import com.evsanor.pressreader.android.core.net.cache.ResponseCache;
import com.evsanor.pressreader.android.core.net.parser.AccountParser;
import com.evsanor.pressreader.android.core.net.parser.CreditUpdateParser;
import com.evsanor.pressreader.android.core.net.parser.RegistrationParser;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UserProfileRepositoryFactory implements Factory<UserProfileRepository> {
    private final Provider<UserProfileRequests> dataProvider;

    /**
     * holderProvider yields the ResponseCache, clientProvider the AccountParser and
     * serviceProvider the CreditUpdateParser. The types, not the names, say which dependency each
     * field carries.
     */
    private final Provider<ResponseCache> holderProvider;

    private final Provider<AccountParser> clientProvider;

    private final Provider<RegistrationParser> parserProvider;

    private final Provider<CreditUpdateParser> serviceProvider;

    public UserProfileRepositoryFactory(Provider<UserProfileRequests> dataProvider,
            Provider<ResponseCache> holderProvider, Provider<AccountParser> clientProvider,
            Provider<RegistrationParser> parserProvider,
            Provider<CreditUpdateParser> serviceProvider) {
        this.dataProvider = dataProvider;
        this.holderProvider = holderProvider;
        this.clientProvider = clientProvider;
        this.parserProvider = parserProvider;
        this.serviceProvider = serviceProvider;
    }

    public static UserProfileRepositoryFactory create(Provider<UserProfileRequests> dataProvider,
            Provider<ResponseCache> holderProvider, Provider<AccountParser> clientProvider,
            Provider<RegistrationParser> parserProvider,
            Provider<CreditUpdateParser> serviceProvider) {
        return new UserProfileRepositoryFactory(dataProvider, holderProvider, clientProvider, parserProvider,
                serviceProvider);
    }

    /**
     * The arguments are positional: data, holder, client, parser and service reach the
     * UserProfileRepository constructor in this order, as both get() and any direct caller supply
     * them.
     */
    public static UserProfileRepository provide(UserProfileRequests data, ResponseCache holder,
            AccountParser client, RegistrationParser parser, CreditUpdateParser service) {
        return new UserProfileRepository(data, holder, client, parser, service);
    }

    @Override
    public UserProfileRepository get() {
        return provide(dataProvider.get(), holderProvider.get(), clientProvider.get(), parserProvider.get(),serviceProvider.get());
    }
}
