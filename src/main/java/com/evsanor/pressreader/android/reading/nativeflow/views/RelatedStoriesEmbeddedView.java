/*
 * Variant of the related-stories strip that detects card taps itself during touch interception
 * instead of through per-card click listeners. It keeps the stories list so a tapped card can be
 * mapped back to its Article.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.util.List;

// Override TouchEvent methods to detect if a story is clicked.
public class RelatedStoriesEmbeddedView extends RelatedStoriesView {

    private RelatedStoriesListener listener;

    List<Article> stories;

    private long lastDownTime;

    public RelatedStoriesEmbeddedView(Context context) {
        super(context);
    }

    public RelatedStoriesEmbeddedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelatedStoriesEmbeddedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bindStories(List<Article> stories, int width, RelatedStoriesListener listener) {
        this.stories = stories;
        this.listener = listener;
        super.bindStories(stories, width, listener);
    }

    /**
     * Left empty, so cards get no click listener of their own; taps are resolved in
     * onInterceptTouchEvent.
     */
    @Override
    protected void bindClickListener(RelatedStoriesListener listener, Article story, View card) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastDownTime = System.currentTimeMillis();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Once a drag starts, ancestors are told not to take over the gesture, so the
                // horizontal scroll can proceed.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                // A press held longer than 500 ms is not treated as a tap.
                if (System.currentTimeMillis() - lastDownTime > 500L) {
                    return false;
                }
                Rect containerRect = ViewUtils.getRectRelativeTo(storiesContainer, this);
                // Converts the touch point into the stories container's coordinates, adding the
                // horizontal scroll; e.g. scrollX 300, container left 16 and touch x 100 give 384.
                int offsetX = ((HorizontalScrollView) storiesContainer.getParent()).getScrollX() - containerRect.left;
                int offsetY = -containerRect.top;
                Point point = new Point((int) (ev.getX() + offsetX), (int) (ev.getY() + offsetY));
                for (int i = 0; i < storiesContainer.getChildCount(); i++) {
                    ViewGroup card = (ViewGroup) storiesContainer.getChildAt(i);
                    // Cards are matched by horizontal span only, and the card index equals the
                    // story index because bindStories adds cards in list order. A tap inside the
                    // click area is left to that area's own listener, so only taps outside it
                    // report onStoryClick.
                    if (point.x >= card.getLeft() && point.x <= card.getRight()) {
                        if (!hitTest(point.x - card.getLeft(), point.y - card.getTop(), card)) {
                            listener.onStoryClick(stories.get(i));
                        }
                        break;
                    }
                }
                break;
            default:
                break;
        }
        // Always returns false, so children still receive every event.
        return false;
    }
}
