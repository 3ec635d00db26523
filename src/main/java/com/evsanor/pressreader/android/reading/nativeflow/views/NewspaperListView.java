/*
 * Shows publication thumbnails in a horizontal, snapping list and turns a tap on one into a
 * newspaper-selection callback. showNewspapers stores the thumbnail size, callbacks and viewport
 * sizer in fields that the item decoration, the snap helper and the adapter read later, so it must
 * run before any items are laid out. A fling asks the snap helper for a target at most one item
 * away and reports it to the PositionListener. A click maps the holder's current adapter position
 * back to its Publication and forwards the cid and issue date to the FlowCallbacks.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.SnapHelper;

import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.ImageSizeBuckets;
import com.evsanor.pressreader.android.core.glide.ThumbnailRequest;
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks;
import com.evsanor.pressreader.android.thumbnail.NewspaperThumbnailView;
import com.evsanor.pressreader.android.thumbnail.ThumbnailViewHolder;
import com.evsanor.pressreader.android.view.RecyclerViewEx;
import com.evsanor.pressreader.android.view.SafeRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class NewspaperListView extends RecyclerViewEx {

    // Snaps to the neighbouring thumbnail on a fling and reports the target position.
    private final SnapHelper snapHelper = new LinearSnapHelper() {
        // With positive velocityX the target is the next item, unless the snapped view's left edge
        // is still right of zero, in which case it stays on the current item; negative velocity
        // mirrors this. Returning -1 (RecyclerView.NO_POSITION) declines to pick a target. That
        // happens for a finishing or missing activity, a layout manager without scroll vectors,
        // zero horizontal velocity, one item or fewer, or no snap view.
        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
            Activity activity = ScreenNavigator.findActivity(getContext());
            if (activity == null || activity.isFinishing()) {
                return -1;
            }
            if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
                return -1;
            }
            if (velocityX == 0 || layoutManager.getItemCount() <= 1) {
                return -1;
            }

            View snapView = findSnapView(layoutManager);
            if (snapView == null) {
                return -1;
            }

            int currentPosition = layoutManager.getPosition(snapView);
            if (currentPosition == -1) {
                return -1;
            }
            boolean swipeBack = velocityX > 0;
            if (swipeBack) {
                if (snapView.getLeft() > 0) {
                    return notifyPosition(currentPosition);
                }
            } else {
                if (snapView.getLeft() < 0) {
                    return notifyPosition(currentPosition);
                }
            }
            // Example: current 2 with positive velocity gives 3; current 0 with negative velocity
            // gives -1, which notifyPosition returns without calling the listener.
            int targetPosition = swipeBack ? currentPosition + 1 : currentPosition - 1;
            return notifyPosition(targetPosition);
        }
    };

    private int thumbnailWidth;

    private int thumbnailHeight;

    private FlowCallbacks readingFlow;

    private PageSizer viewportInfo;

    private PositionListener positionListener;

    public NewspaperListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Orientation 0 is LinearLayoutManager.HORIZONTAL; the 200dp of extra layout space keeps
        // off-screen neighbours laid out, so a snap or fling has views ready.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), 0, false) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return DisplayUtils.dp(200);
            }
        };
        layoutManager.setInitialPrefetchItemCount(5);
        setLayoutManager(layoutManager);

        addItemDecoration(new RecyclerView.ItemDecoration() {

            private final int spacing = DisplayUtils.dp(19);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // getAdapter() is non-null here because items only exist after showNewspapers has
                // set an adapter.
                int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
                int count = getAdapter().getItemCount();
                // A lone thumbnail is centred by a left inset of half the free width, clamped at
                // zero; e.g. screenWidth 1080 and thumbnailWidth 400 give 340.
                if (count == 1) {
                    outRect.set((int) Math.max(0, (viewportInfo.screenWidth - thumbnailWidth) / 2.), 0, 0, 0);
                } else {
                    // With several items, every item gets a 19dp left gap and only the last one
                    // also gets a right gap, so both ends of the row have equal margins.
                    outRect.set(spacing, 0, (position != 0 && position == count - 1) ? spacing : 0, 0);
                }
            }
        });
        snapHelper.attachToRecyclerView(this);
    }

    /**
     * Returns its argument unchanged, so the snap helper scrolls to the same target the listener
     * is told about; negative positions pass through but are not reported.
     */
    private int notifyPosition(int newPosition) {
        if (positionListener != null && newPosition >= 0) {
            positionListener.onPositionChanged(newPosition);
        }
        return newPosition;
    }

    /**
     * Later calls reuse the existing adapter and replace its list; the adapter holds the caller's
     * list object itself, not a copy, and every item is rebound.
     */
    public void showNewspapers(List<Publication> newspapers, int width, int height, FlowCallbacks flowCallbacks, PageSizer viewPortInfo) {
        thumbnailWidth = width;
        thumbnailHeight = height;
        readingFlow = flowCallbacks;
        viewportInfo = viewPortInfo;
        ThumbnailAdapter adapter = (ThumbnailAdapter) getAdapter();
        if (adapter == null) {
            adapter = new ThumbnailAdapter();
            setAdapter(adapter);
        }
        adapter.setItems(newspapers);
        adapter.notifyDataSetChanged();
    }

    /**
     * Dropping the adapter releases the bound views; the next showNewspapers call creates a fresh
     * ThumbnailAdapter.
     */
    public void clearNewspapers() {
        setAdapter(null);
    }

    public void setListener(PositionListener positionListener) {
        this.positionListener = positionListener;
    }

    public interface PositionListener {
        void onPositionChanged(int position);
    }

    /**
     * Reads thumbnailWidth, thumbnailHeight and readingFlow from the enclosing view at bind and
     * click time, so the values from the latest showNewspapers call apply.
     */
    private class ThumbnailAdapter extends SafeRecyclerAdapter<ThumbnailViewHolder> {
        private List<Publication> newspapers = new ArrayList<>();

        @Override
        public void onBindViewHolder(final ThumbnailViewHolder holder, final int position) {
            final Publication currentNewspaper = newspapers.get(position);
            ThumbnailRequest request = new ThumbnailRequest(currentNewspaper) {
                @Override
                public com.bumptech.glide.RequestBuilder load(View view) {
                    return this.loadScaled(view, ImageSizeBuckets.nearestLargeSize(80));
                }
            };
            // The image request asks for 70% of the thumbnail width (e.g. 400 px gives 280), while
            // the view itself is bound at the full width and height.
            request.width = (int) (thumbnailWidth * .7f);
            ((NewspaperThumbnailView) holder.itemView).bind(thumbnailWidth, thumbnailHeight, request);
            holder.itemView.requestLayout();
        }

        @Override
        public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            NewspaperThumbnailView view = new NewspaperThumbnailView(getContext());
            final ThumbnailViewHolder holder = new ThumbnailViewHolder(view);
            // The holder, not a captured position, is passed, so the click resolves the item's
            // position at the moment of the tap.
            holder.bindClickListener(v -> openNewspaper(holder, v));
            return holder;
        }

        @Override
        public int getItemCount() {
            return newspapers.size();
        }

        public void setItems(List<Publication> newspapers) {
            this.newspapers = newspapers;
        }

        private void openNewspaper(ThumbnailViewHolder holder, View v) {
            NewspaperInfo info = new NewspaperInfo();
            // The position is re-read at click time and checked against NO_POSITION and the list
            // size, since the list may have been replaced or the holder unbound after binding.
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION || adapterPosition >= newspapers.size()) {
                return;
            }
            final Publication publication = newspapers.get(adapterPosition);

            info.cid = publication.getCid();
            info.date = publication.issueDate;
            if (readingFlow != null) {
                readingFlow.onNewspaperSelected(info, true);
            }
        }

    }
}
