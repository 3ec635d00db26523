package com.evsanor.pressreader.android.publications.viewcontroller;

import androidx.lifecycle.b0;

public final class PublicationsSecondaryBinder {
    /**
     * Assigns the factory directly to the fragment field; a later call replaces it.
     */
    public static void setViewModelProvider(IssuesFragment controller, b0.b viewModelProvider) {
        controller.viewModelProvider = viewModelProvider;
    }
}
