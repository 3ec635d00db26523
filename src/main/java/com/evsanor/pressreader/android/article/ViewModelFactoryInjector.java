/*
 * Static setter that stores a ViewModelProvider.Factory in a NewsfeedController's
 * viewModelProvider field.
 */
package com.evsanor.pressreader.android.article;

import androidx.lifecycle.ViewModelProvider;

public final class ViewModelFactoryInjector {
    public static void setViewModelFactory(NewsfeedController target, ViewModelProvider.Factory viewModelProvider) {
        target.viewModelProvider = viewModelProvider;
    }
}
