/*
 * Gets a user's full social profile as JSON by email. Online, each result is also written as text
 * to the private file "profile_header_cache"; offline, that file is parsed instead. The cache
 * holds one profile, not one per email, so offline reads return the last one written whatever
 * email is passed. fetchProfileHeader always goes to the network and does not touch the cache.
 */
package com.evsanor.pressreader.android.reading.nativeflow.cache;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.net.SocialProfileApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;

import io.reactivex.Single;

import java.io.FileOutputStream;
import java.io.IOException;

public class ProfileHeaderStore {

    public Single<JsonElement> getProfileHeader(String email) {
        if (NetworkMonitor.isNetworkConnected()) {
            // The cache is written before subscribers receive the result; if writing throws, the
            // Single fails even though the request succeeded.
            return SocialProfileApi.getFullProfile(email).doOnSuccess(this::writeHeaderCache);
        } else {
            return readHeaderCache();
        }
    }

    public Single<JsonElement> fetchProfileHeader(String email) {
        return SocialProfileApi.getFullProfile(email);
    }

    /**
     * If nothing has been cached yet, openFileInput throws and the Single fails.
     */
    private Single<JsonElement> readHeaderCache() {
        return Single
                .fromCallable(() -> new JsonParser()
                        .parse(StreamUtils
                                .readStream(AppContainer
                                        .peekInstance()
                                        .getAppContext()
                                        .openFileInput("profile_header_cache"))
                                .toString()));
    }

    private void writeHeaderCache(JsonElement jsonObj) throws IOException {
        FileOutputStream fos = AppContainer.peekInstance()
                .getAppContext()
                .openFileOutput("profile_header_cache", Context.MODE_PRIVATE);
        try {
            fos.write(jsonObj.toString().getBytes());
        } finally {
            fos.close();
        }
    }
}
