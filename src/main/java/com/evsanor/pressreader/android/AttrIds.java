/*
 * Re-exposes theme attribute ids from com.rani.android's R under this package, each field named
 * like its attribute.
 */
package com.evsanor.pressreader.android;

import com.rani.android.R;

public final class AttrIds {
    /**
     * Each value names an attribute, not a color or style. The actual value comes from resolving
     * the attribute against the current theme, so it changes when the theme changes.
     */
    public static final int barBackgroundColor = R.attr.barBackgroundColor;
    public static final int barForegroundColor = R.attr.barForegroundColor;
    /**
     * buttonStyleAttr and titleColorAttr keep the Attr suffix in the resource names as well.
     */
    public static final int buttonStyleAttr = R.attr.buttonStyleAttr;
    public static final int colorBackground = R.attr.colorBackground;
    public static final int feedCardBackground = R.attr.feedCardBackground;
    public static final int headerBackground = R.attr.headerBackground;
    public static final int headerBackgroundColor = R.attr.headerBackgroundColor;
    public static final int headerIconColor = R.attr.headerIconColor;
    public static final int iconColor = R.attr.iconColor;
    public static final int iconTint = R.attr.iconTint;
    public static final int opinionColor = R.attr.opinionColor;
    public static final int popupWindowStyle = R.attr.popupWindowStyle;
    public static final int reactionContentColor = R.attr.reactionContentColor;
    public static final int sectionTitleColor = R.attr.sectionTitleColor;
    public static final int titleBackground = R.attr.titleBackground;
    public static final int titleColorAttr = R.attr.titleColorAttr;
}
