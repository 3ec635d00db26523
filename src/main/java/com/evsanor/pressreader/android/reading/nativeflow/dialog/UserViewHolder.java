/*
 * Binds a user row: bind(user, listener) shows the nickname and avatar and makes the row clickable
 * only when the user has a profile id, passing that id to the listener on click. The no-argument
 * bind clears any image request on the avatar view through GlideRequestCleaner.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.glide.util.GlideRequestCleaner;
import com.evsanor.pressreader.android.core.social.UserSummary;
import com.evsanor.pressreader.android.view.AvatarView;
import com.evsanor.pressreader.android.view.BaseViewHolder;

public class UserViewHolder extends BaseViewHolder {

    private final AvatarView avatarView;
    private final TextView nameView;

    public UserViewHolder(View view) {
        super(view);
        avatarView = view.findViewById(ViewIds.avatar);
        nameView = view.findViewById(ViewIds.name);
    }

    @Override
    public void bind() {
        GlideRequestCleaner.clearView(itemView.getContext(), avatarView);
    }

    public void bind(UserSummary user, OnLinkClickListener onLinkClickListener) {
        final String userName = user.nickname;
        final String userPhotoUrl = user.photoUrl;
        final String profileId = user.profileId;
        nameView.setText(userName);
        avatarView.setAvatar(userName, userPhotoUrl);

        // A null or empty profile id disables the row instead of attaching a click listener.
        if (TextUtils.isEmpty(profileId)) {
            itemView.setEnabled(false);
        } else {
            itemView.setEnabled(true);
            itemView.setOnClickListener(v -> {
                // With a null listener the click does nothing.
                if (onLinkClickListener != null) {
                    onLinkClickListener.onLinkClicked(profileId);
                }
            });
        }
    }


    public interface OnLinkClickListener {
        void onLinkClicked(String profileId);
    }
}
