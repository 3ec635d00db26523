/*
 * Maps drawable resources from the generated R class of com.rani.android to constants in this
 * package, so callers can name a drawable without importing that R class. Each field copies one
 * R.drawable id and holds no other state. Most constants use camelCase forms of the resource
 * names, while a few keep the snake_case resource name as it stands.
 */
package com.evsanor.pressreader.android.resources;

import com.rani.android.R;

public final class DrawableIds {
    /**
     * The camelCase name is built from the resource name by dropping underscores, so
     * auto_clean_up_icon becomes autoCleanUpIcon.
     */
    public static final int autoCleanUpIcon = R.drawable.auto_clean_up_icon;
    public static final int backArrow = R.drawable.back_arrow;
    /**
     * The three page backgrounds are separate resources, numbered 1 to 3 with no shared base id.
     */
    public static final int backgroundPage1 = R.drawable.background_page1;
    public static final int backgroundPage2 = R.drawable.background_page2;
    public static final int backgroundPage3 = R.drawable.background_page3;
    public static final int book_category_background = R.drawable.book_category_background;
    public static final int book_link_indicator = R.drawable.book_link_indicator;
    public static final int calendarClosedIcon = R.drawable.calendar_closed_icon;
    public static final int calendarOpenIcon = R.drawable.calendar_open_icon;
    public static final int cloud = R.drawable.cloud;
    public static final int downloading = R.drawable.downloading;
    public static final int editIcon = R.drawable.edit_icon;
    public static final int error = R.drawable.error;
    public static final int expired = R.drawable.expired;
    /**
     * Both this field and fakeThumbnailBackground read R.drawable.fake_thumbnail_background, so
     * they always hold the same id and either name can be used.
     */
    public static final int fake_thumbnail_background = R.drawable.fake_thumbnail_background;
    public static final int fakeThumbnailBackground = R.drawable.fake_thumbnail_background;
    public static final int freeBadge = R.drawable.free_badge;
    public static final int gridIcon = R.drawable.grid_icon;
    public static final int ic_calendar = R.drawable.ic_calendar;
    public static final int listIcon = R.drawable.list_icon;
    public static final int magazineBadge = R.drawable.magazine_badge;
    public static final int navigationIcon = R.drawable.navigation_icon;
    public static final int newspaperBadge = R.drawable.newspaper_badge;
    public static final int placeholder = R.drawable.placeholder;
    public static final int popup_background = R.drawable.popup_background;
    public static final int publicationImageOverlay = R.drawable.publication_image_overlay;
    public static final int ready = R.drawable.ready;
    public static final int sample = R.drawable.sample;
    public static final int selectIcon = R.drawable.select_icon;
    public static final int selectionFrame = R.drawable.selection_frame;
    public static final int specialBadge = R.drawable.special_badge;
    public static final int subscribeButtonBackground = R.drawable.subscribe_button_background;
    public static final int subscribeButtonIcon = R.drawable.subscribe_button_icon;
    public static final int toolbar_back = R.drawable.toolbar_back;
}
