package com.evsanor.pressreader.android.article;

import androidx.lifecycle.b0;

import com.evsanor.pressreader.android.core.config.AppConfig;

public final class FragmentBinder {

  /**
   * Stores the configuration in appConfiguration; the method name notwithstanding, no presenter is
   * set.
   */
  public static void setPresenter(MyLibraryController controller, AppConfig appConfiguration){
    controller.appConfiguration = appConfiguration;
  }

  /**
   * Overwrites viewModelProvider with the given factory without checks.
   */
  public static void setFactory(MyLibraryController controller, b0.b viewModelProvider) {
    controller.viewModelProvider = viewModelProvider;
  }
}
