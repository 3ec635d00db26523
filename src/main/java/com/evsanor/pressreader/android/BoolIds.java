/*
 * Re-exposes boolean resource ids from com.rani.android's R under this package.
 */
package com.evsanor.pressreader.android;

import com.rani.android.R;

public final class BoolIds {
    /**
     * These are ids only. Resources.getBoolean reads the value, which can differ per configuration
     * qualifier.
     */
    public static final int openArticleFromTopNewsLink = R.bool.openArticleFromTopNewsLink;
    public static final int payment_options_enabled = R.bool.payment_options_enabled;
    public static final int showSlashText = R.bool.showSlashText;
    public static final int tint_search_close = R.bool.tint_search_close;
    public static final int use_underscore_separator = R.bool.use_underscore_separator;
}
