/*
 * Suggestion row view that inflates its layout into itself and keeps references to the icon
 * container, title, avatar, action and extra views for callers to bind. key holds an identifier
 * for what the row currently shows. clearState drops it and clears the avatar, and a temporary
 * detach triggers that reset before the platform handling runs.
 */
package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.view.AvatarView;

public class SearchListItem extends RelativeLayout {
    public final View iconContainer;
    public final TextView titleView;
    public final AvatarView avatar;
    public String key;

    public View actionView;
    public View extraView;

    public SearchListItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(ResIdsMain.search_list_item, this);
        this.iconContainer = findViewById(ViewIds.icon_container);
        this.titleView = findViewById(ViewIds.title);
        this.avatar = findViewById(ViewIds.avatar);
        this.actionView = findViewById(ViewIds.action);
        this.extraView = findViewById(ViewIds.extra);
    }

    public void clearState() {
        this.key = null;
        this.avatar.clear();
    }

    @Override
    public void onStartTemporaryDetach() {
        clearState();
        super.onStartTemporaryDetach();
    }
}
