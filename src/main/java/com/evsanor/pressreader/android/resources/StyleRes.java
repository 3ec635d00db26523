/*
 * Copies style resource ids from R.style into constants for use where a theme or text appearance
 * id is needed. Android turns dots in style names into underscores, so
 * TextAppearance_AppCompat_Title names the style TextAppearance.AppCompat.Title.
 */
package com.evsanor.pressreader.android.resources;

import com.rani.android.R;

public final class StyleRes {
    public static final int alert_dialog_theme = R.style.alert_dialog_theme;
    public static final int book_category_text_appearance = R.style.book_category_text_appearance;
    public static final int book_link_text_appearance = R.style.book_link_text_appearance;
    public static final int dialogTheme = R.style.dialogTheme;
    public static final int search_results_theme = R.style.search_results_theme;
    public static final int TextAppearance_AppCompat_Title = R.style.TextAppearance_AppCompat_Title;
    public static final int Theme_AlertDialog = R.style.Theme_AlertDialog;
}
