/*
 * Static setters that write straight into MyLibraryController's appConfiguration and
 * viewModelProvider fields from outside the controller.
 */
package com.evsanor.pressreader.android.article;

import androidx.lifecycle.ViewModelProvider;

import com.evsanor.pressreader.android.core.config.AppConfig;

public final class MyLibraryControllerBinder {

  /**
   * This is a plain field write, and a null is stored as given.
   */
  public static void setAppConfiguration(MyLibraryController controller, AppConfig appConfiguration){
    controller.appConfiguration = appConfiguration;
  }

  /**
   * Overwrites viewModelProvider with the given factory without checks.
   */
  public static void setFactory(MyLibraryController controller, ViewModelProvider.Factory viewModelProvider) {
    controller.viewModelProvider = viewModelProvider;
  }
}
