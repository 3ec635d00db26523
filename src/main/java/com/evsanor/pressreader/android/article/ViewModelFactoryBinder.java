package com.evsanor.pressreader.android.article;

import androidx.lifecycle.b0;

/**
 * Writes the factory straight into the fragment's viewModelProvider field; a null factory is
 * stored as is.
 */
public final class ViewModelFactoryBinder {
  public static void setFactory(CategoryFeedFragment fragment, b0.b factory) {
    fragment.viewModelProvider = factory;
  }
}
