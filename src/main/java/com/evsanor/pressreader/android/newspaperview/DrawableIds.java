/*
 * Maps drawable resource IDs for bookmarks, page shadows, fullscreen and double-page toggles,
 * closing and the toolbar background to constants the newspaper view can reference.
 */
package com.evsanor.pressreader.android.newspaperview;

import com.rani.android.R;

public final class DrawableIds {
    public static final int bookmark_empty = R.drawable.bookmark_empty;
    public static final int bookmark_filled = R.drawable.bookmark_filled;
    public static final int close = R.drawable.close;
    public static final int double_page_off = R.drawable.double_page_off;
    public static final int double_page_on = R.drawable.double_page_on;
    /**
     * The constant FRAME points at the drawable resource named frame.
     */
    public static final int FRAME = R.drawable.frame;
    public static final int ic_fullscreen = R.drawable.ic_fullscreen;
    public static final int ic_fullscreen_exit = R.drawable.ic_fullscreen_exit;
    /**
     * Camel-case constant names here map to underscored resource names.
     */
    public static final int pageShadow = R.drawable.page_shadow;
    public static final int pageShadowLine = R.drawable.page_shadow_line;
    /**
     * SHADOW and shadow hold the same ID, R.drawable.shadow.
     */
    public static final int SHADOW = R.drawable.shadow;
    public static final int shadow = R.drawable.shadow;
    public static final int toolbar_background = R.drawable.toolbar_background;
}
