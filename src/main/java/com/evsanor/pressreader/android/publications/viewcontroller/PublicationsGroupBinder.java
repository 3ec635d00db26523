/*
 * A single static setter writes a ViewModelProvider.Factory into a PublicationsListController's
 * viewModelProvider field, replacing any earlier value.
 */
package com.evsanor.pressreader.android.publications.viewcontroller;

import androidx.lifecycle.ViewModelProvider;

public final class PublicationsGroupBinder {
    public static void setViewModelFactory(PublicationsListController controller, ViewModelProvider.Factory viewModelFactory) {
        controller.viewModelProvider = viewModelFactory;
    }
}
