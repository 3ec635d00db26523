/*
 * Builds BillingInfoViewModel instances for Dagger. It holds providers for a UserProfileRepository
 * and a TrackerDispatcher, and each get call takes one instance from each provider and passes them
 * to the view-model constructor through newInstance.
 */
package com.evsanor.pressreader.android.onboarding.billing.viewmodel;

import com.evsanor.pressreader.android.billing.viewmodel.BillingInfoViewModel;
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BillingInfoViewModelFactory implements Factory<BillingInfoViewModel> {
    /**
     * Supplies the UserProfileRepository, which is the first constructor argument of
     * BillingInfoViewModel.
     */
    private final Provider<UserProfileRepository> clientProvider;
    /**
     * Supplies the TrackerDispatcher, which is the second constructor argument.
     */
    private final Provider<TrackerDispatcher> settingsProvider;

    public BillingInfoViewModelFactory(Provider<UserProfileRepository> provider, Provider<TrackerDispatcher> provider2) {
        this.clientProvider = provider;
        this.settingsProvider = provider2;
    }

    public static BillingInfoViewModelFactory create(Provider<UserProfileRepository> provider, Provider<TrackerDispatcher> provider2) {
        return new BillingInfoViewModelFactory(provider, provider2);
    }

    /**
     * Static entry that builds the view model from ready instances; get also uses it.
     */
    public static BillingInfoViewModel newInstance(UserProfileRepository userProfileRepository, TrackerDispatcher trackerDispatcher) {
        return new BillingInfoViewModel(userProfileRepository, trackerDispatcher);
    }

    @Override
    public BillingInfoViewModel get() {
        return newInstance(this.clientProvider.get(), this.settingsProvider.get());
    }
}
