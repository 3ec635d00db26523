/*
 * Handles a click on a channel row by hiding the keyboard. Only when the search view has a smart
 * flow view does it also report a "channel" link open for the channel's profileId and show a
 * profile-bookmark search for that profile.
 */
package com.evsanor.pressreader.android.search;

import android.view.View;

import com.evsanor.pressreader.android.core.social.UserSummary;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

class ChannelClickListener implements View.OnClickListener {
    final ChannelItem channelItem;
    final UserSummary channel;

    ChannelClickListener(ChannelItem channelItem, UserSummary channel) {
        this.channelItem = channelItem;
        this.channel = channel;
    }

    @Override
    public void onClick(View view) {
        channelItem.adapter.searchView.hideKeyboard();
        // Without a smart flow view the click does nothing beyond hiding the keyboard.
        if (channelItem.adapter.searchView.getSmartFlowView() != null) {
            AppContainer.peekInstance().getPermissionsAdapter().openLink(ScreenNavigator.findActivity(channelItem.adapter.getContext()), "channel", channel.profileId);
            channelItem.adapter.searchView.getSmartFlowView().showSearch(SearchQuery.forProfileBookmark(channel.profileId, null));
        }
    }
}
