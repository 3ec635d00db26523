/*
 * Reports which item a SnapHelper has snapped to in a RecyclerView, calling the listener with the
 * old and new adapter positions whenever that position changes. By default the check runs only
 * when scrolling settles to idle, while the NOTIFY_ON_SCROLL mode checks on every scroll step.
 * lastPosition is the state shared by the scroll callbacks and an adapter observer that keeps it
 * aligned when items are inserted at the front.
 */
package com.evsanor.pressreader.android.view.scroll;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

public class SelectionScrollListener extends RecyclerView.OnScrollListener {

    public SelectionScrollListener(SnapHelper snapHelper, int initialPosition, RecyclerView.Adapter adapter, OnPositionChangedListener listener) {
        this.snapHelper = snapHelper;
        this.listener = listener;
        // Overrides the NO_POSITION field default, since field initialisers run before the
        // constructor body.
        this.lastPosition = initialPosition;

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // Items added at the front shift the tracked position
                if (positionStart == 0) {
                    // Keeps lastPosition pointing at the same item: lastPosition 3 with two items
                    // inserted at 0 becomes 5, so the next settle on that item reports no change.
                    lastPosition += itemCount;
                }
            }
        });
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (notifyMode == NotifyMode.NOTIFY_ON_SCROLL_STATE_IDLE && newState == RecyclerView.SCROLL_STATE_IDLE) {
            notifyPositionChanged(recyclerView);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (notifyMode == NotifyMode.NOTIFY_ON_SCROLL) {
            notifyPositionChanged(recyclerView);
        }
    }

    private void notifyPositionChanged(RecyclerView recyclerView) {
        int currentPosition = findSnappedPosition(recyclerView);
        // A missing layout manager or snap view yields NO_POSITION, which counts as a change and
        // is reported, e.g. onPositionChanged(4, NO_POSITION).
        if (lastPosition != currentPosition) {
            listener.onPositionChanged(lastPosition, currentPosition);
            lastPosition = currentPosition;
        }
    }

    private int findSnappedPosition(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) return RecyclerView.NO_POSITION;

        View snapView = snapHelper.findSnapView(layoutManager);
        if (snapView == null) return RecyclerView.NO_POSITION;

        return layoutManager.getPosition(snapView);
    }

    public interface OnPositionChangedListener {

        void onPositionChanged(int oldPosition, int newPosition);
    }

    enum NotifyMode {
        NOTIFY_ON_SCROLL,
        NOTIFY_ON_SCROLL_STATE_IDLE
    }

    private NotifyMode notifyMode = NotifyMode.NOTIFY_ON_SCROLL_STATE_IDLE;

    private int lastPosition = RecyclerView.NO_POSITION;

    private SnapHelper snapHelper;
    private OnPositionChangedListener listener;
}
