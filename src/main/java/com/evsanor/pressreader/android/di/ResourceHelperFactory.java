/*
 * Supplies a ResourceHelper on each get by resolving a Context and handing it to
 * ContextServicesModule. PermissionCheckerFactory has the same shape and uses the same module.
 */
package com.evsanor.pressreader.android.di;

import android.content.Context;

import com.evsanor.pressreader.android.core.ResourceHelper;

import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies a ResourceHelper, obtained from ContextServicesModule.provideResourceHelper.
 */
public final class ResourceHelperFactory implements Factory<ResourceHelper> {
    private final ContextServicesModule module;

    /**
     * Queried on each get and never at construction, so the Context it returns may differ between
     * calls.
     */
    private final Provider<Context> contextProvider;

    public ResourceHelperFactory(ContextServicesModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static ResourceHelperFactory create(ContextServicesModule module, Provider<Context> contextProvider) {
        return new ResourceHelperFactory(module, contextProvider);
    }

    public static ResourceHelper provideInstance(ContextServicesModule module, Context context) {
        // A null from provideResourceHelper throws here instead of being injected.
        return Preconditions.checkNotNullFromProvides(module.provideResourceHelper(context));
    }

    @Override
    public ResourceHelper get() {
        return provideInstance(module, contextProvider.get());
    }
}
