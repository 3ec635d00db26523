/*
 * Assigns a ViewModelProvider factory directly to a SimilarArticlesController's viewModelProvider
 * field, and a later call overwrites it.
 */
package com.evsanor.pressreader.android.article;

import androidx.lifecycle.ViewModelProvider;

public final class FragmentFactoryBinder {

  public static void setFactory(SimilarArticlesController controller, ViewModelProvider.Factory factory) {
    controller.viewModelProvider = factory;
  }
}
