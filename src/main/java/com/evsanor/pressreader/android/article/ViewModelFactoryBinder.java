/*
 * Assigns the given factory to the fragment's viewModelProvider field, replacing any earlier
 * value.
 */
package com.evsanor.pressreader.android.article;

import androidx.lifecycle.ViewModelProvider;

public final class ViewModelFactoryBinder {
  public static void setFactory(CategoryFeedFragment fragment, ViewModelProvider.Factory factory) {
    fragment.viewModelProvider = factory;
  }
}
