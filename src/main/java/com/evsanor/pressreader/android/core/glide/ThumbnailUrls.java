/*
 * Builds image URLs that ask for a square image by appending equal width and height query
 * parameters, taking the base URL from a service's extra info.
 */
package com.evsanor.pressreader.android.core.glide;

import android.text.TextUtils;

import com.evsanor.pressreader.android.core.Service;

import java.util.Locale;

public class ThumbnailUrls {

    public static String buildSizedUrl(String imageUrl, int size) {
        // The parameters start with '&', so imageUrl should already have a query string; size 64
        // appends "&width=64&height=64", and Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%s&width=%d&height=%d", imageUrl, size, size);
    }

    public static String buildUrlForService(Service service, int size) {
        if (service == null || TextUtils.isEmpty(service.getExtraInfo())){
            return null;
        }
        else {
            return buildSizedUrl(service.getExtraInfo(), size);
        }
    }

}
