/*
 * Delivers each event by treating the substituted pattern as a URL and opening a connection to it,
 * sending and collecting cookies through one store shared by all instances.
 */
package com.evsanor.pressreader.android.core.analytics.tracker;

import android.text.TextUtils;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public final class HttpTracker implements EventSender {

    private final TrackerConfig config;
    /**
     * Static, so cookies received by any HttpTracker are sent by every other one for the life of
     * the process.
     */
    private static CookieManager cookieManager = new CookieManager();

    public HttpTracker(TrackerConfig config) {
        this.config = config;
    }

    public static void sendRequest(String pattern) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(pattern).openConnection();

            if (!cookieManager.getCookieStore().getCookies().isEmpty()) {
                con.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
            }

            con.connect();
            // Cookies are stored only from 2xx responses; any other code leaves the store
            // unchanged.
            if (con.getResponseCode() >= 200 && con.getResponseCode() < 300) {
                List<String> cookies = con.getHeaderFields().get("Set-Cookie");
                if (cookies != null) {
                    for (String cookie : cookies) {
                        // Only the first cookie parsed from each Set-Cookie header is kept, and it
                        // is added with no associated URI.
                        cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    public void send(String pattern) {
        sendRequest(pattern);
    }
}
