package com.evsanor.pressreader.android.publications.viewcontroller;

import androidx.lifecycle.b0;

public final class PublicationsGroupBinder {
    /**
     * Assigns the factory directly to the controller field; a later call replaces it.
     */
    public static void setViewModelFactory(PublicationsListController controller, b0.b viewModelFactory) {
        controller.viewModelFactory = viewModelFactory;
    }
}
