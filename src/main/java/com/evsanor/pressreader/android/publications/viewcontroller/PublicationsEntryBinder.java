package com.evsanor.pressreader.android.publications.viewcontroller;

import androidx.lifecycle.b0;

public final class PublicationsEntryBinder {
    /**
     * Assigns the factory directly to the controller field; a later call replaces it.
     */
    public static void setViewModelProvider(PublicationDetailsController controller, b0.b viewModelProvider) {
        controller.viewModelProvider = viewModelProvider;
    }
}
