/*
 * Static helpers that give an ArticleToolsBlock its dependencies from outside the block. Each
 * method assigns one value, an AppConfig, AppSettings or CollectionsCache, straight into a field
 * of the target, with no null check.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CollectionsCache;

public final class ArticleToolsBinder {
    public static void injectAppConfig(ArticleToolsBlock target, AppConfig value) {
        target.subscriptionState = value;
    }

    public static void injectAppSettings(ArticleToolsBlock target, AppSettings value) {
        target.userSettings = value;
    }

    public static void injectCollectionsCache(ArticleToolsBlock target, CollectionsCache value) {
        target.pageSource = value;
    }
}
