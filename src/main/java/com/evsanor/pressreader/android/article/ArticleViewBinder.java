package com.evsanor.pressreader.android.article;

import androidx.lifecycle.ViewModelProvider;

import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory;

public final class ArticleViewBinder {
  /**
   * Stores the factory directly in viewModelProvider; a later call replaces the earlier value.
   */
  public static void setFactory(ArticleViewController controller, ViewModelProvider.Factory factory) {
    controller.viewModelProvider = factory;
  }

  /**
   * Stores the AdViewFactory in mAdvertisementFramework and touches no other state.
   */
  public static void setAdViewFactory(ArticleViewController controller, AdViewFactory framework) {
    controller.mAdvertisementFramework = framework;
  }
}
