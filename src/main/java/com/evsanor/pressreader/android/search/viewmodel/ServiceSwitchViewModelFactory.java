package com.evsanor.pressreader.android.search.viewmodel;

import dagger.internal.Factory;

/**
 * Dagger factory for ServiceSwitchViewModel, which needs no dependencies. Each get() builds a new
 * view model.
 */
public final class ServiceSwitchViewModelFactory implements Factory<ServiceSwitchViewModel> {
    private static final ServiceSwitchViewModelFactory INSTANCE = new ServiceSwitchViewModelFactory();

    public static ServiceSwitchViewModelFactory create() {
        return INSTANCE;
    }

    public static ServiceSwitchViewModel newInstance() {
        return new ServiceSwitchViewModel();
    }

    @Override
    public ServiceSwitchViewModel get() {
        return newInstance();
    }
}
