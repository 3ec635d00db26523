/*
 * Lets code outside AutoDeliveryFragment fill in the fragment's viewModelProvider field; the
 * fragment holds no factory until setViewModelFactory is called.
 */
package com.evsanor.pressreader.android.core.autodelivery.view;

import androidx.lifecycle.ViewModelProvider;

import com.evsanor.pressreader.android.core.autodelivery.ui.AutoDeliveryFragment;

/**
 * Injects the view model factory into AutoDeliveryFragment.
 */
public final class AutoDeliveryFragmentInjector {

    public static void setViewModelFactory(AutoDeliveryFragment instance, ViewModelProvider.Factory viewModelFactory) {
        // The factory is stored as given, and no view model is created here.
        instance.viewModelProvider = viewModelFactory;
    }
}
