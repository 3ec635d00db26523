/*
 * Dagger-style factory that builds a DeviceManagementViewModel from a context taken from a
 * provider; get asks the provider for a context on each call and passes it to newInstance, which
 * calls the view model's constructor.
 */
package com.evsanor.pressreader.android.devicemanagement;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContextBoundFactory implements Factory<DeviceManagementViewModel> {
    private final Provider<Context> contextProvider;

    public ContextBoundFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static ContextBoundFactory create(Provider<Context> contextProvider) {
        return new ContextBoundFactory(contextProvider);
    }

    @Override
    public DeviceManagementViewModel get() {
        // Nothing is cached, so each get call yields a new view model.
        return newInstance(this.contextProvider.get());
    }

    public static DeviceManagementViewModel newInstance(Context context) {
        return new DeviceManagementViewModel(context);
    }
}
