/*
 * A single static setter writes a ViewModelProvider.Factory into a PublicationsRootController's
 * viewModelProvider field, replacing any earlier value.
 */
package com.evsanor.pressreader.android.publications.viewcontroller;

import androidx.lifecycle.ViewModelProvider;

public final class PublicationsFilterBinder {
    public static void setViewModelProvider(PublicationsRootController controller, ViewModelProvider.Factory filterModelProvider) {
        controller.viewModelProvider = filterModelProvider;
    }
}
