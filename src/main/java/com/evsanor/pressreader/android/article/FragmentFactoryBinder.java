package com.evsanor.pressreader.android.article;

import androidx.lifecycle.b0;

public final class FragmentFactoryBinder {

  /**
   * Overwrites the controller's viewModelProvider with the given factory; nothing is checked or
   * copied.
   */
  public static void setFactory(SimilarArticlesController controller, b0.b factory) {
    controller.viewModelProvider = factory;
  }
}
