/*
 * Turns a Context provider plus ContextServicesModule into a Dagger Factory for PermissionChecker.
 * The get method resolves the Context first, then hands it to the static provideInstance.
 */
package com.evsanor.pressreader.android.di;

import android.content.Context;

import com.evsanor.pressreader.android.permissions.PermissionChecker;

import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies a PermissionChecker, obtained from ContextServicesModule.providePermissionChecker.
 */
public final class PermissionCheckerFactory implements Factory<PermissionChecker> {
    private final ContextServicesModule module;

    /**
     * Read lazily: the Context is requested only inside get, not when the factory is created.
     */
    private final Provider<Context> contextProvider;

    public PermissionCheckerFactory(ContextServicesModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static PermissionCheckerFactory create(ContextServicesModule module, Provider<Context> contextProvider) {
        return new PermissionCheckerFactory(module, contextProvider);
    }

    public static PermissionChecker provideInstance(ContextServicesModule module, Context context) {
        // A null checker from the module causes a NullPointerException here rather than later
        // where it is injected.
        return Preconditions.checkNotNullFromProvides(module.providePermissionChecker(context));
    }

    @Override
    public PermissionChecker get() {
        return provideInstance(module, contextProvider.get());
    }
}
