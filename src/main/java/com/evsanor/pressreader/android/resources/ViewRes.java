/*
 * Copies view ids from R.id so views can be found with findViewById through this package's names.
 */
package com.evsanor.pressreader.android.resources;

import com.rani.android.R;

public final class ViewRes {
    public static final int autodelivery_anchor = R.id.autodelivery_anchor;
    public static final int layout_marker = R.id.layout_marker;
    public static final int tooltip_autodelivery = R.id.tooltip_autodelivery;
    public static final int tooltip_favorites = R.id.tooltip_favorites;
}
