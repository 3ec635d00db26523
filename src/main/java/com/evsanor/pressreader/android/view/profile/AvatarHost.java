/*
 * Lets profile code reach an avatar image view and launch activities for results.
 */
package com.evsanor.pressreader.android.view.profile;

import android.content.Intent;
import android.widget.ImageView;

public interface AvatarHost {
    ImageView getAvatarView();
    void startActivityForResult(Intent intent, int requestCode);
}
