/*
 * Gathers color resource IDs from the app's R class into one holder of static constants for the
 * newspaper view code.
 */
package com.evsanor.pressreader.android.newspaperview;

import com.rani.android.R;

public final class ColorIds {
    public static final int articleHighlight = R.color.articleHighlight;
    public static final int bookmarked_tint = R.color.bookmarked_tint;
    /**
     * Upper-case constant names match the resource names exactly as declared in R.color.
     */
    public static final int HIGHLIGHT = R.color.HIGHLIGHT;
    public static final int icon_disabled = R.color.icon_disabled;
    public static final int icon_tint = R.color.icon_tint;
    public static final int STROKE = R.color.STROKE;
    public static final int video_seek_bar = R.color.video_seek_bar;
}
