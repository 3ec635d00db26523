package com.evsanor.pressreader.android.reading.nativeflow;

import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CollectionsCache;

public final class ArticleFieldBinder {
    /**
     * Sets the popup's app config (its subscriptionManager field).
     */
    public static void injectAppConfig(ArticleActionsPopup activeController, AppConfig appConfig) {
        activeController.subscriptionManager = appConfig;
    }

    /**
     * Writes the cache into the popup's dataSource; a later call replaces it.
     */
    public static void injectCollectionsCache(ArticleActionsPopup activeController, CollectionsCache model) {
        activeController.dataSource = model;
    }
}
