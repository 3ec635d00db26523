package com.evsanor.pressreader.android.article;

import androidx.lifecycle.b0;

/**
 * Writes the package-private factory field on NewsfeedController directly.
 */
public final class ViewModelFactoryInjector {
    public static void setViewModelFactory(NewsfeedController target, b0.b viewModelProvider) {
        target.viewModelProvider = viewModelProvider;
    }
}
