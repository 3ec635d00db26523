/*
 * List item built from the publisher fields of a UserDetails, with list type 3.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2;

import com.evsanor.pressreader.android.core.social.UserDetails;
import com.evsanor.pressreader.android.core.social.UserSummary;

public class PublicationItem implements ListItem {

    private final UserDetails source;
    private String name;
    private boolean free;
    private String subtitle;

    public PublicationItem(UserDetails userDetails) {
        source = userDetails;
        UserSummary publisher = userDetails.publisher;
        // The name is the publisher's profileId, and free is taken from isCurrentUser.
        name = publisher.profileId;
        free = publisher.isCurrentUser;
        subtitle = publisher.nickname;
    }

    public UserDetails getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public boolean isFree() {
        return free;
    }


    @Override
    public long getItemId() {
        // hashCode is not overridden, so each instance gets its own id.
        return hashCode();
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public String getToken() {
        return null;
    }
}
