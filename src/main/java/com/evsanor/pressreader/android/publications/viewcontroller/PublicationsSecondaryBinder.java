/*
 * A single static setter writes a ViewModelProvider.Factory into an IssuesFragment's
 * viewModelProvider field, replacing any earlier value.
 */
package com.evsanor.pressreader.android.publications.viewcontroller;

import androidx.lifecycle.ViewModelProvider;

public final class PublicationsSecondaryBinder {
    public static void setViewModelProvider(IssuesFragment controller, ViewModelProvider.Factory viewModelProvider) {
        controller.viewModelProvider = viewModelProvider;
    }
}
