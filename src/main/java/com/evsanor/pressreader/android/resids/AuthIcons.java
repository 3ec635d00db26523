/*
 * Maps short names to drawable resource ids from R. The values are ids, not drawables, and are
 * meant for calls such as setImageResource or Resources.getDrawable. Both styles of name appear,
 * and closeIcon and ic_close point at different drawables.
 */
package com.evsanor.pressreader.android.resids;

import com.rani.android.R;

public final class AuthIcons {
    public static final int avatarPlaceholder = R.drawable.avatar_placeholder;
    public static final int backIcon = R.drawable.back_icon;
    public static final int blockBackground = R.drawable.block_background;
    public static final int closeIcon = R.drawable.close_icon;
    public static final int defaultBackground = R.drawable.default_background;
    public static final int dialog_background = R.drawable.dialog_background;
    public static final int email = R.drawable.email;
    public static final int ic_close = R.drawable.ic_close;
    public static final int ic_notifications = R.drawable.ic_notifications;
    public static final int navigationBack = R.drawable.navigation_back;
    public static final int placeholder = R.drawable.placeholder;
    public static final int selectedBackground = R.drawable.selected_background;
}
