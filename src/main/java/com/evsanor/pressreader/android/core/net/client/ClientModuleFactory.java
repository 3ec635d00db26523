/*
 * Adapts ClientModule to Dagger's Factory interface so TrialEligibilityApi can be injected. get()
 * takes a ServiceRepository from its provider and passes it, with the module, to the static
 * provide, which does the construction. create mirrors the constructor, and provide serves callers
 * that already hold both inputs.
 */
package com.evsanor.pressreader.android.core.net.client;

import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.net.TrialEligibilityApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * The same module instance serves every get() call.
 */
public final class ClientModuleFactory implements Factory<TrialEligibilityApi> {
    private final ClientModule module;

    private final Provider<ServiceRepository> serviceRepositoryProvider;

    public ClientModuleFactory(ClientModule module, Provider<ServiceRepository> serviceRepositoryProvider) {
        this.module = module;
        this.serviceRepositoryProvider = serviceRepositoryProvider;
    }

    public static ClientModuleFactory create(ClientModule module,
            Provider<ServiceRepository> serviceRepositoryProvider) {
        return new ClientModuleFactory(module, serviceRepositoryProvider);
    }

    /**
     * The module's result is checked for null (checkNotNullFromProvides) before it is returned.
     */
    public static TrialEligibilityApi provide(ClientModule module, ServiceRepository serviceRepository) {
        return Preconditions.checkNotNullFromProvides(module.createTrialEligibilityApi(serviceRepository));
    }

    @Override
    public TrialEligibilityApi get() {
        // The provider is queried on each call, so each get() returns a new TrialEligibilityApi
        // built on whatever repository the provider yields at that moment.
        return provide(module, serviceRepositoryProvider.get());
    }
}
