/*
 * Immutable description of a menu row except for its value, which setValue can change before the
 * row is next bound. The type picks the layout in getLayout, and ActionMenuAdapter uses the same
 * type for view types and enabling. An icon resource of 0 means the row shows no icon.
 */
package com.evsanor.pressreader.android.view.menu;

import android.view.View;

import com.evsanor.pressreader.android.R;

/**
 * One row of an action menu: an action (type 0) with icon, title and an optional value shown at
 * its end, or a section header (type 1) with just a title.
 */
public class ActionMenuItem {

    public static final int TYPE_ACTION = 0;
    public static final int TYPE_HEADER = 1;

    public interface Action {
        void onAction(View sender, ActionMenuItem item, int index);
    }

    private final int type;
    private final int iconRes;
    private final String title;
    private String value;
    private final boolean selected;
    private final Action action;

    public ActionMenuItem(int type, int iconRes, String title, String value, Action action) {
        // Rows made this way are not selected.
        this(type, iconRes, title, value, false, action);
    }

    public ActionMenuItem(int type, int iconRes, String title, String value, boolean selected, Action action) {
        this.type = type;
        this.iconRes = iconRes;
        this.title = title;
        this.value = value;
        this.selected = selected;
        this.action = action;
    }

    public int getType() {
        return type;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isSelected() {
        return selected;
    }

    public Action getAction() {
        return action;
    }

    public int getLayout() {
        // Only TYPE_HEADER gets the header layout; any other type value gets the action layout.
        return type == TYPE_HEADER ? R.layout.action_menu_header : R.layout.action_menu_item;
    }
}
