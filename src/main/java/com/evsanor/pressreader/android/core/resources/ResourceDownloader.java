/*
 * Downloads and installs resource bundles for the categories in ResourceCategory.registry.
 * checkResources wraps one pass in a Completable on the IO scheduler, and scheduleCheck replaces
 * any running pass with a new unforced one. Each pass refreshes base URLs, then tries the URLs of
 * each updatable category that is outdated or missing, in order. It fetches over HTTP when the
 * refresh succeeded and reads a bundled asset otherwise. The first bundle that works is unzipped
 * into the category's directory, and its version is recorded in the preferences that
 * ResourceCategory reads at construction.
 */
package com.evsanor.pressreader.android.core.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evsanor.pressreader.android.util.FileHelper;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.BaseUrlLoader;
import com.evsanor.pressreader.android.core.net.ServiceContentClient;
import com.evsanor.pressreader.android.core.utils.ErrorLogger;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ResourceDownloader {
    public final String logTag = ResourceDownloader.class.getSimpleName();

    /**
     * Package-visible so ResourceCategory reads installed versions from the same preferences file
     * this class writes.
     */
    static final String PREFERENCES_RESOURCE_INFO = "resource_url_downloader_settings";
    private static final String PREFERENCES_LAST_TIME_CHECKED = "LAST_TIME_CHECKED_VERSION";

    private final Context context;
    private final SharedPreferences prefs;
    private final ServiceRepository appSettings;
    private Disposable checkSubscription;

    public ResourceDownloader(Context context, DeviceIdentifier deviceIdentifier, ServiceRepository settings) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFERENCES_RESOURCE_INFO, Context.MODE_PRIVATE);
        this.appSettings = settings;

        storeVersion(deviceIdentifier);
    }

    /**
     * Writes the current app info only when it differs from the stored value, so an unchanged
     * value causes no write; nothing in this class reads it back.
     */
    private void storeVersion(DeviceIdentifier deviceIdentifier) {
        String appVersion = deviceIdentifier.getAppInfo();
        String prevVersion = prefs.getString(PREFERENCES_LAST_TIME_CHECKED, "");

        if (!prevVersion.equals(appVersion)) {
            prefs.edit().putString(PREFERENCES_LAST_TIME_CHECKED, appVersion).apply();
        }
    }

    public Completable checkResources(final boolean forceCheck) {
        return Completable
                .create(emitter -> downloadResources(forceCheck, emitter))
                .subscribeOn(Schedulers.io());
    }

    public void scheduleCheck() {
        // Disposing the previous subscription stops that pass at its next isDisposed check. The
        // new pass waits on the registry lock until the old one returns, and errors are only
        // logged.
        Disposable subscription = checkSubscription;
        if (subscription != null) {
            subscription.dispose();
        }

        checkSubscription = checkResources(false)
                .subscribe(() -> {
                }, ErrorLogger.logErrorFor(logTag));
    }

    public void clearPreferences() {
        prefs.edit().clear().apply();
    }

    private void downloadResources(boolean forceCheck, CompletableEmitter emitter) {
        boolean success;
        // Holding the registry lock serializes passes, so two passes never update category state
        // at once.
        synchronized (ResourceCategory.registry) {
            InputStream offlineResourceInputStream;
            HttpURLConnection urlConnection;

            try {
                // Disposal is checked before each stage and each category, and the finally block
                // still calls onComplete after these early returns.
                if (emitter.isDisposed()) {
                    return;
                }

                try {
                    // A failed or throwing refresh sets success to false, which switches every
                    // category to bundled assets for this pass.
                    success = BaseUrlLoader.refreshBaseUrls(context, forceCheck);
                } catch (Throwable e) {
                    success = false;
                }

                // The thumbnail URL fetch is fire-and-forget, runs only on unforced checks, and
                // its failures are ignored.
                if (!forceCheck) {
                    try {
                        Service currentService = appSettings.getCurrentService();
                        if (currentService != null) {
                            ServiceContentClient.fetchThumbnailUrl(currentService).subscribe();
                        }
                    } catch (Throwable ignored) {

                    }
                }

                if (emitter.isDisposed()) {
                    return;
                }

                for (ResourceCategory updater : ResourceCategory.registry.values()) {

                    if (emitter.isDisposed()) {
                        return;
                    }

                    if (!updater.isUpdatable()) {
                        continue;
                    }

                    // An update is needed when the installed version is lower (for example
                    // installed "1.2" and latest "1.3"), or when the category's files are missing
                    // even if the versions match.
                    boolean updateAvailable = ResourceCategory.compareVersions(updater.installedVersion, updater.latestVersion) < 0;
                    if (updateAvailable || !updater.isInstalled()) {
                        for (String url : updater.getUrls()) {
                            if (TextUtils.isEmpty(url)) {
                                continue;
                            }
                            urlConnection = null;
                            offlineResourceInputStream = null;
                            int responseCode = 0;

                            if (success) {
                                // Exceptions here are not caught per URL, so they end the whole
                                // pass through the outer catch.
                                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                                responseCode = urlConnection.getResponseCode();
                            } else {
                                try {
                                    URL offlinePath = new URL(url);
                                    File offlineFile = new File(offlinePath.getFile());

                                    // Only the file name of the URL path is kept, so a URL ending
                                    // in "/x/dialogs.zip" opens asset "resources/dialogs.zip"; a
                                    // missing asset leaves the stream null.
                                    offlineResourceInputStream = context.getAssets().open("resources/" + offlineFile.getName());
                                } catch (Throwable e) {
                                }
                            }

                            // A URL is skipped when neither a 200 response nor an asset stream is
                            // available, and its connection is released first.
                            if (responseCode != HttpURLConnection.HTTP_OK && offlineResourceInputStream == null) {
                                if (urlConnection != null) {
                                    urlConnection.disconnect();
                                }
                                continue;
                            }

                            // The bundle is staged in a temp file, which the finally block deletes
                            // whether the unzip succeeds or fails.
                            File localFile = File.createTempFile(updater.name, "zip", DataStorageHelper.getSubDirectory("temp"));
                            try {
                                if (urlConnection != null) {
                                    InputStream inputStream = urlConnection.getInputStream();
                                    try {
                                        FileHelper.copyToFile(inputStream, localFile.getAbsolutePath());
                                    } finally {
                                        FileHelper.closeQuietly(inputStream);
                                        urlConnection.disconnect();
                                    }
                                } else if (offlineResourceInputStream != null) {
                                    FileHelper.copyToFile(offlineResourceInputStream, localFile.getAbsolutePath());
                                }

                                FileHelper.unzip(localFile,
                                        updater.getDirectory(),
                                        new ArrayList<>(),
                                        false,
                                        null);
                            } catch (Throwable e) {
                                // On any copy or unzip failure the next URL is tried, and the
                                // version is not recorded.
                                continue;
                            } finally {
                                FileHelper.closeQuietly(offlineResourceInputStream);
                                localFile.delete();
                            }

                            // Reached only after a successful unzip: cached web content is
                            // cleared, the latest version becomes the installed one and is
                            // persisted under the category name, and the remaining URLs are
                            // skipped.
                            updater.clearWebCache();

                            updater.installedVersion = updater.latestVersion;
                            prefs.edit().putString(updater.name, updater.installedVersion).apply();
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                Logger.error("ResourceUrlDownloader", e);
            } finally {
                emitter.onComplete();
            }
        }
    }
}
