/*
 * Dagger factory for TrialEligibilityApi. get asks the ServiceRepository provider for a repository
 * and builds a new TrialEligibilityApi on every call, so the factory itself keeps no instance.
 */
package com.evsanor.pressreader.android.core.net;

import com.evsanor.pressreader.android.core.ServiceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TrialEligibilityApiFactory implements Factory<TrialEligibilityApi> {

    private final Provider<ServiceRepository> servicesProvider;

    public TrialEligibilityApiFactory(Provider<ServiceRepository> servicesProvider) {
        this.servicesProvider = servicesProvider;
    }

    public static TrialEligibilityApiFactory create(Provider<ServiceRepository> servicesProvider) {
        return new TrialEligibilityApiFactory(servicesProvider);
    }

    /**
     * Builds an instance directly from a repository; get uses this path.
     */
    public static TrialEligibilityApi newInstance(ServiceRepository servicesProvider) {
        return new TrialEligibilityApi(servicesProvider);
    }

    @Override
    public TrialEligibilityApi get() {
        return newInstance(servicesProvider.get());
    }
}
