/*
 * Member injector that writes the given view model factory straight into the fragment's
 * viewModelProvider field.
 */
package com.evsanor.pressreader.android.devicemanagement;

import androidx.lifecycle.ViewModelProvider;

public final class ViewModelFactoryInjector {

    public static void injectViewModelFactory(DeviceManagementFragment deviceManagementFragment, ViewModelProvider.Factory viewModelFactory) {
        deviceManagementFragment.viewModelProvider = viewModelFactory;
    }
}
