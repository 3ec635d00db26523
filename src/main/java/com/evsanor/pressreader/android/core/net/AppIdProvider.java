package com.evsanor.pressreader.android.core.net;

/**
 * The articleFields value feed requests send: every article field, as getArticle asks for.
 */
public final class AppIdProvider {

    public static int getAppId() {
        return Integer.MAX_VALUE;
    }
}
