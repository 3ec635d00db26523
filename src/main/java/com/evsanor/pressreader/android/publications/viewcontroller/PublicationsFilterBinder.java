package com.evsanor.pressreader.android.publications.viewcontroller;

import androidx.lifecycle.b0;

public final class PublicationsFilterBinder {
    /**
     * Assigns the factory directly to the controller field; a later call replaces it.
     */
    public static void setViewModelProvider(PublicationsRootController controller, b0.b filterModelProvider) {
        controller.viewModelProvider = filterModelProvider;
    }
}
