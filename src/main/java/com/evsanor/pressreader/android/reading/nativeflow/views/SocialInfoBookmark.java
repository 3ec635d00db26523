/*
 * Inflates a bookmark social-info row into itself and exposes its avatar and text views as public
 * final fields, which callers fill in directly after construction.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.view.AvatarView;

public class SocialInfoBookmark extends LinearLayout {

    public final AvatarView avatar;

    public final TextView titleView;

    public final TextView detailView;

    public final TextView dateView;

    public final TextView countView;

    public SocialInfoBookmark(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(ResIdsMain.social_info_bookmark, this);
        avatar = (AvatarView) findViewById(ViewIds.avatar);
        titleView = findViewById(ViewIds.title);
        detailView = findViewById(ViewIds.detail);
        dateView = findViewById(ViewIds.date);
        countView = findViewById(ViewIds.count);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the avatar as the view leaves the window, before the superclass finishes its own
        // detach handling.
        avatar.clear();
        super.onDetachedFromWindow();
    }

}
