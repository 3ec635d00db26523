/*
 * Identifies a toolbar control by its ToolbarItemType, optionally paired with the View that
 * renders it.
 */
package com.evsanor.pressreader.android.core.events;

import android.view.View;

public class ToolbarButton {

    public final ToolbarItemType type;
    /**
     * Stays null when the single-argument constructor is used, and can be assigned later.
     */
    public View view;

    public ToolbarButton(ToolbarItemType type) {
        this.type = type;
    }

    public ToolbarButton(ToolbarItemType type, View view) {
        this(type);
        this.view = view;
    }

    public enum ToolbarItemType {
        Title,
        PageSlider,
        SetCurrentPage,
        PageMode,
        PageView,
        TextView,
        Radio,
        Font,
        FontIncrease,
        FontDecrease,
        More,
        Favorites,
        Share,
        Bookmarks
    }
}
