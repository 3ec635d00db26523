/*
 * Maps short names to color resource ids from R. Each value is an id, not an ARGB color, so it
 * must be resolved through Resources before setting a text or background color. Passing the raw
 * int as a color gives a wrong color.
 */
package com.evsanor.pressreader.android.resources;

import com.rani.android.R;

public final class ColorRes {
    /**
     * The accent and highlight names here read their own R.color fields, separate from other names
     * in this class.
     */
    public static final int accent = R.color.accent;
    public static final int activeColor = R.color.activeColor;
    public static final int book_author_icon = R.color.book_author_icon;
    public static final int book_author_text = R.color.book_author_text;
    public static final int book_series_icon = R.color.book_series_icon;
    public static final int book_series_text = R.color.book_series_text;
    /**
     * disabled and disabledColor read different R.color fields, so they can hold different colors.
     */
    public static final int disabled = R.color.disabled;
    public static final int disabledColor = R.color.disabledColor;
    public static final int enabled = R.color.enabled;
    /**
     * This shares R.color.error with AuthConstants.error, so both resolve to the same color.
     */
    public static final int error = R.color.error;
    /**
     * These two form a pair, one color for default favorite text and one for selected favorite
     * text, switched by the selection state.
     */
    public static final int favorite_text_default = R.color.favorite_text_default;
    public static final int favorite_text_selected = R.color.favorite_text_selected;
    public static final int highlight = R.color.highlight;
    public static final int iconDisabled = R.color.iconDisabled;
    public static final int inactiveColor = R.color.inactiveColor;
    public static final int issuesAvailable = R.color.issuesAvailable;
    public static final int issuesNone = R.color.issuesNone;
    public static final int pressreaderMainGreen = R.color.pressreaderMainGreen;
    public static final int publicationImageBackground = R.color.publicationImageBackground;
    public static final int ribbonBackground = R.color.ribbonBackground;
    public static final int secondaryColor = R.color.secondaryColor;
    public static final int selectedTint = R.color.selectedTint;
    public static final int standoutBackground = R.color.standoutBackground;
    public static final int toolbarColor = R.color.toolbarColor;
}
