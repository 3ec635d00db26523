package com.evsanor.pressreader.android.reading.nativeflow;

import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CollectionsCache;

public final class ArticleFieldBinder {
    /**
     * Sets appConfig, whatever the method name suggests.
     */
    public static void setArticle(ArticleActionsPopup activeController, AppConfig appConfig) {
        activeController.appConfig = appConfig;
    }

    /**
     * Writes the cache into collectionsCache; a later call replaces it.
     */
    public static void setModel(ArticleActionsPopup activeController, CollectionsCache model) {
        activeController.collectionsCache = model;
    }
}
