/*
 * Three int literals plus three aliases that copy R.attr fields from the imported R class; the
 * literals are fixed here, while the aliases follow R.
 */
package com.evsanor.pressreader.android.resources;

import com.rani.android.R;

public final class LayoutIds {

    public static final int layoutIdA = 2130968581;

    public static final int layoutIdB = 2130968832;

    public static final int layoutIdC = 2130969531;

    // Names the callers use, valued from R.
    public static final int accentColor = R.attr.accentColor;
    public static final int stateHasIssueImage = R.attr.stateHasIssueImage;
    public static final int toolbarSize = R.attr.toolbarSize;
}
