/*
 * A single static setter writes a ViewModelProvider.Factory into a PublicationDetailsController's
 * viewModelProvider field, replacing any earlier value.
 */
package com.evsanor.pressreader.android.publications.viewcontroller;

import androidx.lifecycle.ViewModelProvider;

public final class PublicationsEntryBinder {
    public static void setViewModelProvider(PublicationDetailsController controller, ViewModelProvider.Factory viewModelProvider) {
        controller.viewModelProvider = viewModelProvider;
    }
}
