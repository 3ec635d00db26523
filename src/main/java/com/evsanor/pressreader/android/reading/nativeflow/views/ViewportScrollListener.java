/*
 * On each downward scroll, tells every visible FlowItemHolder how far its top sits below a line
 * drawn at three quarters of the list height. It casts the RecyclerView's layout manager and
 * adapter to LinearLayoutManager and ArticleListAdapter.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter;

public class ViewportScrollListener extends RecyclerView.OnScrollListener {
    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        // Upward scrolls and scrolls of zero distance change nothing.
        if (dy <= 0) {
            return;
        }

        LinearLayoutManager llm = (LinearLayoutManager) view.getLayoutManager();
        ArticleListAdapter adapter = (ArticleListAdapter) view.getAdapter();

        int firstVisible = llm.findFirstVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            return;
        }
        int lastVisible = llm.findLastVisibleItemPosition();
        if (lastVisible == RecyclerView.NO_POSITION) {
            return;
        }

        // items are measured against a line at three quarters of the list height
        int loadAnchor = view.getHeight() * 3 / 4;

        for (int i = firstVisible; i < lastVisible + 1 && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(i);

            if (holder instanceof FlowItemHolder) {
                // Example: a list height of 1600 puts the line at 1200, so an item with its top at
                // 1500 gets 300, and any item at or above the line gets 0.
                int height = Math.max(0, llm.findViewByPosition(i).getTop() - loadAnchor);
                ((FlowItemHolder) holder).updateHeight(height);
            }
        }
    }
}
