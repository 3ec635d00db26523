/*
 * A single static setter writes a ViewModelProvider.Factory into a PublicationsFragment's
 * viewModelProvider field, replacing any earlier value.
 */
package com.evsanor.pressreader.android.publications.viewcontroller;

import androidx.lifecycle.ViewModelProvider;

public final class PublicationsListBinder {
    public static void setViewModelProvider(PublicationsFragment controller, ViewModelProvider.Factory viewModelProvider) {
        controller.viewModelProvider = viewModelProvider;
    }
}
