package com.evsanor.pressreader.android.view;

/**
 * Insets the page view keeps clear beyond the system bars' own. The reader draws nothing of its
 * own over the system bars, so there are none.
 */
public final class SystemBarsHelper {

    private SystemBarsHelper() {
    }

    public static int getExtraTopInset() {
        return 0;
    }

    public static int getExtraBottomInset() {
        return 0;
    }
}
