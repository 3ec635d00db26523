/*
 * Inflates its own layout through inflateLayout. Each time setActive runs, it refreshes the icon
 * view with the current account's letter avatar.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.di.AppContainer;

/**
 * The accounts button of the tablet navigation bar: the signed-in account's avatar in place of
 * the icon.
 */
public class NavigationBarButtonProfile extends NavigationBarButton {

    public NavigationBarButtonProfile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void inflateLayout(Context context) {
        // showAccount expects the view with id icon in this layout to be an AvatarView.
        LayoutInflater.from(context).inflate(R.layout.navigation_bar_button_profile, this, true);
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        showAccount();
    }

    private void showAccount() {
        Service service = AppContainer.peekInstance().getAccount().getCurrentService();
        AvatarView avatar = findViewById(R.id.icon);
        if (service != null && avatar != null) {
            // Drops any color filter on the icon so the letter circle keeps its own colors. A null
            // url shows only the initials, without loading a photo.
            avatar.clearColorFilter();
            avatar.setAvatar(service.getAccountName(), null);
        }
    }
}
