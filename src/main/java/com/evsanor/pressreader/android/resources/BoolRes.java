/*
 * Maps short names to boolean resource ids from R. Resources.getBoolean resolves them, and
 * qualified resource folders can give each one a different value per device configuration.
 */
package com.evsanor.pressreader.android.resources;

import com.rani.android.R;

public final class BoolRes {
    public static final int adjustSpacing = R.bool.adjustSpacing;
    public static final int is_tablet = R.bool.is_tablet;
    public static final int isTablet = R.bool.isTablet;
    public static final int thumbnailShowControlPanel = R.bool.thumbnailShowControlPanel;
}
