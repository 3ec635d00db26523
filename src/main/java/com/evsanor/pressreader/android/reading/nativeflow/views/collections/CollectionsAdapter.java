/*
 * Reuses the bookmark collections list for plain browsing. It is built with only a list, so there
 * is no page row, publication or issue set. Its rows hide the checkbox and turn the action button
 * into a CollectionAction.actionClicked event on RxBus. The section title uses its own string.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.collections;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.reading.nativeflow.markers.CollectionAction;
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection;

import java.util.List;

public class CollectionsAdapter extends BookmarkCollectionsAdapter {

    public CollectionsAdapter(List<Collection> list) {
        // The base one-argument constructor sets showHeader false, so position 0 is the header
        // row.
        super(list);
    }

    @Override
    protected int getTitleResId() {
        return StringIds.collections_title;
    }

    @Override
    protected RecyclerView.ViewHolder createItemHolder(LayoutInflater inflater, ViewGroup parent) {
        return new CollectionItemHolder(inflater.inflate(ResIdsMain.collection_item, parent, false));
    }

    protected class CollectionItemHolder extends BookmarkItemHolder {

        public CollectionItemHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindItem(int position, com.chauthai.swipereveallayout.ViewBinderHelper swipeHelper) {
            super.bindItem(position, swipeHelper);
            // The checkbox is hidden only after super.bindItem has set its ticked state and
            // listener, so the selection sets are still kept but never shown.
            checkBox.setVisibility(View.GONE);
        }

        @Override
        protected void onActionClicked(Collection collection) {
            RxBus.getInstance().post(CollectionAction.actionClicked(collection));
        }
    }

    @Override
    public String toString() {
        return " Adapter " + getClass().getName() + " CollectionsAdapter"
                + " Count " + getItemCount();
    }
}
