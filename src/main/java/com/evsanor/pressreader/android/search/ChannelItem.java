/*
 * Binds one channel suggestion row: it shows the icon container, uses the nickname as the title,
 * builds the avatar from nickname and photoUrl, and routes clicks to a ChannelClickListener that
 * holds this row and the channel.
 */
package com.evsanor.pressreader.android.search;

import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.DimenIds;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.social.UserSummary;

class ChannelItem extends SearchSuggestionAdapter.SearchItem {
    final SearchSuggestionAdapter adapter;

    ChannelItem(SearchSuggestionAdapter adapter, Object data, SearchSuggestionAdapter.ItemType type) {
        adapter.super(data, type);
        this.adapter = adapter;
    }

    @Override
    public View bindView(View view) {
        SearchListItem itemView = (SearchListItem) view;

        if (itemView == null)
            itemView = new SearchListItem(adapter.getContext(), null);

        // The data holds a UserSummary because the adapter's addChannels builds these rows from
        // the channels list; any other type would fail this cast.
        UserSummary channel = (UserSummary)data;
        itemView.iconContainer.setVisibility(View.VISIBLE);
        itemView.titleView.setText(channel.nickname);
        itemView.setOnClickListener(new ChannelClickListener(this, channel));

        // The action view's left margin comes from a dimension resource on tablets, while phones
        // use a fixed 14 dp converted to pixels.
        int margin;
        if (DisplayUtils.isTablet()) {
            margin = adapter.getContext().getResources().getDimensionPixelOffset(DimenIds.search_channel_item_margin);
        } else {
            margin = DisplayUtils.dpToPx(14);
        }
        ((ViewGroup.MarginLayoutParams)itemView.actionView.getLayoutParams()).leftMargin = margin;

        itemView.avatar.setAvatar(channel.nickname, channel.photoUrl);

        return itemView;
    }
}
