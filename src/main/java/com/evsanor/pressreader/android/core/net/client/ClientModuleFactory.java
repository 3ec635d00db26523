package com.evsanor.pressreader.android.core.net.client;

import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.net.TrialEligibilityApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Despite its name, contextProvider supplies a ServiceRepository. The same module instance serves
 * every get() call.
 */
public final class ClientModuleFactory implements Factory<TrialEligibilityApi> {
    private final ClientModule module;

    private final Provider<ServiceRepository> contextProvider;

    public ClientModuleFactory(ClientModule module, Provider<ServiceRepository> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static ClientModuleFactory create(ClientModule module,
            Provider<ServiceRepository> contextProvider) {
        return new ClientModuleFactory(module, contextProvider);
    }

    /**
     * The module's result is checked for null (checkNotNullFromProvides) before it is returned.
     */
    public static TrialEligibilityApi provide(ClientModule module, ServiceRepository obj) {
        return Preconditions.checkNotNullFromProvides(module.createClient(obj));
    }

    @Override
    public TrialEligibilityApi get() {
        return provide(module, contextProvider.get());
    }
}
