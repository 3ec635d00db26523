/*
 * Builds DeviceIdentifier objects on demand from a Context provider; get() resolves the Context
 * and passes it to newInstance, the one place where an identifier is constructed.
 */
package com.evsanor.pressreader.android.core.config;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for DeviceIdentifier. Each get() builds a new instance from the current Context.
 */
public final class DeviceIdentifierFactory implements Factory<DeviceIdentifier> {

    /**
     * Not resolved until get(), so constructing the factory never calls the provider.
     */
    private final Provider<Context> contextProvider;

    public DeviceIdentifierFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    /**
     * Gives the same result as calling the constructor.
     */
    public static DeviceIdentifierFactory create(Provider<Context> contextProvider) {
        return new DeviceIdentifierFactory(contextProvider);
    }

    public static DeviceIdentifier newInstance(Context context) {
        return new DeviceIdentifier(context);
    }

    @Override
    public DeviceIdentifier get() {
        return newInstance(contextProvider.get());
    }
}
