/*
 * Re-exposes style resource ids from com.rani.android's R under this package, each field carrying
 * the same name as its style.
 */
package com.evsanor.pressreader.android;

import com.rani.android.R;

public final class StyleIds {
    /**
     * alert_dialog, alertDialog, alertDialogTheme and alert_dialog_theme are separate style
     * resources, each with its own id. Choosing one by a similar-looking name gives a different
     * style.
     */
    public static final int alert_dialog = R.style.alert_dialog;
    public static final int alert_dialog_theme = R.style.alert_dialog_theme;
    public static final int alertDialog = R.style.alertDialog;
    public static final int alertDialogTheme = R.style.alertDialogTheme;
    /**
     * AlertDialogTheme and alertDialogTheme differ only in case. Java fields and resource names
     * are case-sensitive, so these are two fields pointing at two styles.
     */
    public static final int AlertDialogTheme = R.style.AlertDialogTheme;
    public static final int alertTheme = R.style.alertTheme;
    public static final int APP_THEME = R.style.APP_THEME;
    public static final int APP_THEME_ALTERNATE = R.style.APP_THEME_ALTERNATE;
    public static final int auth_dialog_theme = R.style.auth_dialog_theme;
    public static final int AutoTranslateDialogTheme = R.style.AutoTranslateDialogTheme;
    public static final int checked_popup_menu_theme = R.style.checked_popup_menu_theme;
    public static final int darkTheme = R.style.darkTheme;
    public static final int defaultTheme = R.style.defaultTheme;
    public static final int dialog = R.style.dialog;
    /**
     * DIALOG_THEME, dialog_theme and dialogTheme likewise resolve to three distinct style ids, as
     * does the separate dialog field.
     */
    public static final int DIALOG_THEME = R.style.DIALOG_THEME;
    public static final int dialog_theme = R.style.dialog_theme;
    public static final int dialogTheme = R.style.dialogTheme;
    public static final int languageDialog = R.style.languageDialog;
    public static final int listPopupDialog = R.style.listPopupDialog;
    public static final int options_popup_animation = R.style.options_popup_animation;
    public static final int options_popup_theme = R.style.options_popup_theme;
    public static final int OptionsBottomSheetTheme = R.style.OptionsBottomSheetTheme;
    public static final int pickerTheme = R.style.pickerTheme;
    public static final int popup_item_theme = R.style.popup_item_theme;
    public static final int popup_menu_theme = R.style.popup_menu_theme;
    public static final int popupMenu = R.style.popupMenu;
    public static final int PostEditor_Header = R.style.PostEditor_Header;
    public static final int PostEditor_Text = R.style.PostEditor_Text;
    public static final int PostEditor_Title = R.style.PostEditor_Title;
    public static final int r = R.style.r;
    public static final int search_action_item_text = R.style.search_action_item_text;
    public static final int u = R.style.u;
    public static final int w = R.style.w;
    public static final int wrapperTheme = R.style.wrapperTheme;
}
