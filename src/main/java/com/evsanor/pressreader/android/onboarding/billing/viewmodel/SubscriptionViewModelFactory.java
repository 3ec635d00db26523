/*
 * Builds SubscriptionViewModel instances for Dagger: each get call takes a UserProfileRepository
 * and a ResourceHelper from the held providers and hands them to newInstance, which calls the
 * view-model constructor with them in that order.
 */
package com.evsanor.pressreader.android.onboarding.billing.viewmodel;

import com.evsanor.pressreader.android.billing.viewmodel.SubscriptionViewModel;
import com.evsanor.pressreader.android.core.ResourceHelper;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SubscriptionViewModelFactory implements Factory<SubscriptionViewModel> {
    private final Provider<UserProfileRepository> clientProvider;
    /**
     * Supplies the ResourceHelper that is passed as the second constructor argument.
     */
    private final Provider<ResourceHelper> sessionProvider;

    public SubscriptionViewModelFactory(Provider<UserProfileRepository> provider, Provider<ResourceHelper> provider2) {
        this.clientProvider = provider;
        this.sessionProvider = provider2;
    }

    public static SubscriptionViewModelFactory create(Provider<UserProfileRepository> provider, Provider<ResourceHelper> provider2) {
        return new SubscriptionViewModelFactory(provider, provider2);
    }

    public static SubscriptionViewModel newInstance(UserProfileRepository userProfileRepository, ResourceHelper resourceHelper) {
        return new SubscriptionViewModel(userProfileRepository, resourceHelper);
    }

    @Override
    public SubscriptionViewModel get() {
        // Nothing is cached here: each call creates a new SubscriptionViewModel from whatever
        // instances the providers return.
        return newInstance(this.clientProvider.get(), this.sessionProvider.get());
    }
}
