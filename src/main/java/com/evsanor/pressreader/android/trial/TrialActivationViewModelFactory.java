package com.evsanor.pressreader.android.trial;

import dagger.internal.Factory;

/**
 * Dagger factory for TrialActivationViewModel, which needs no dependencies. Each get() builds a
 * new view model.
 */
public final class TrialActivationViewModelFactory implements Factory<TrialActivationViewModel> {
    private static final TrialActivationViewModelFactory INSTANCE = new TrialActivationViewModelFactory();

    public static TrialActivationViewModelFactory create() {
        return INSTANCE;
    }

    public static TrialActivationViewModel newInstance() {
        return new TrialActivationViewModel();
    }

    @Override
    public TrialActivationViewModel get() {
        return newInstance();
    }
}
