package com.evsanor.pressreader.android.devicemanagement;

import androidx.lifecycle.b0;

public final class ViewModelFactoryInjector {

    /**
     * Writes the factory straight into the fragment's field, so call this before the fragment
     * reads it.
     */
    public static void injectViewModelFactory(DeviceManagementFragment deviceManagementFragment, b0.b viewModelFactory) {
        deviceManagementFragment.viewModelFactory = viewModelFactory;
    }
}
