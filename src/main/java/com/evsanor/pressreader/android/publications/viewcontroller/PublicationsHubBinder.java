/*
 * Static setters write a ViewModelProvider.Factory and an AdViewFactory into a
 * PublicationsHubViewController's fields, so injection code can fill them from outside the class.
 */
package com.evsanor.pressreader.android.publications.viewcontroller;

import androidx.lifecycle.ViewModelProvider;

import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory;

public final class PublicationsHubBinder {
    /**
     * A plain field write with no null check; a later call overwrites the factory.
     */
    public static void setViewModelProvider(PublicationsHubViewController controller, ViewModelProvider.Factory viewModelProvider) {
        controller.viewModelProvider = viewModelProvider;
    }

    /**
     * Stores the AdViewFactory in adViewFactory; a later call replaces it.
     */
    public static void setAdViewFactory(PublicationsHubViewController controller, AdViewFactory adViewFactory) {
        controller.adViewFactory = adViewFactory;
    }
}
