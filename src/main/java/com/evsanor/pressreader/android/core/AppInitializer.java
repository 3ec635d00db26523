/*
 * Runs startup work: it logs the version name, turns on cookie acceptance for web views including
 * file-scheme URLs, schedules cache and file cleanup, and creates notification channels.
 */
package com.evsanor.pressreader.android.core;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.utils.FileCleaner;
import com.evsanor.pressreader.android.di.AppContainer;

/**
 * App initializer. Logs the started version, enables cookies, schedules
 * file cleanup and creates notification channels.
 */
public class AppInitializer {
    public static void initialize(AppContainer appContainer) {
        Logger.info(appContainer.getAppContext().getString(StringIds.log_tag), "Started " + "version " + appContainer.getSettings().getVersionName());
        // Any Throwable from cookie setup is caught and dropped, so a WebView failure does not
        // stop the remaining startup steps.
        try {
            // Before Lollipop, a CookieSyncManager instance must exist before CookieManager is
            // used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(appContainer.getAppContext());
            }
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.setAcceptFileSchemeCookies(true);
        } catch (Throwable t) {
        }
        // Cleanup waits 10000 ms on the main handler, then runs on the shared executor instead of
        // the main thread.
        MainThreadHandler.getMainHandler().postDelayed(() -> TaskExecutor.getShared().execute(new TaskExecutor.CancellableTask("FilesCleaner.cleanFiles()") {
            @Override
            public void run() {
                DataStorageHelper.cleanupCacheDir();
                FileCleaner.clean();
            }
        }), 10000);
        NotificationHelper.createNotificationChannels(appContainer.getAppContext());
    }
}
