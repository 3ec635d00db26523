/*
 * Reuses the passed SearchListItem or creates a new one, and captures the row's HotSpotInfo in the
 * click lambda so the adapter receives exactly the object that was bound.
 */
package com.evsanor.pressreader.android.search;

import android.view.View;

import com.evsanor.pressreader.android.core.hotzone.model.HotSpotInfo;

/**
 * Row for a HotSpotInfo, titled with its hotZoneId. Clicks go to
 * SearchSuggestionAdapter.onHotSpotClicked, which does nothing unless overridden.
 */
class HotSpotItem extends SearchSuggestionAdapter.SearchItem {
    final SearchSuggestionAdapter adapter;

    HotSpotItem(SearchSuggestionAdapter adapter, Object data, SearchSuggestionAdapter.ItemType type) {
        adapter.super(data, type);
        this.adapter = adapter;

    }

    private void onHotSpotItemClick(HotSpotInfo hotspot, View item) {
        adapter.onHotSpotClicked(hotspot);
    }

    @Override
    public View bindView(View view) {
        SearchListItem itemView = (SearchListItem) view;

        if (itemView == null)
            itemView = new SearchListItem(adapter.getContext(), null);

        // The data holds a HotSpotInfo because addHotSpots builds these rows from the hot spot
        // list; any other type would fail this cast.
        HotSpotInfo hotspot = ((HotSpotInfo)data);
        itemView.titleView.setText(hotspot.hotZoneId);
        itemView.setOnClickListener((View item) -> onHotSpotItemClick(hotspot, item));

        return itemView;
    }
}
