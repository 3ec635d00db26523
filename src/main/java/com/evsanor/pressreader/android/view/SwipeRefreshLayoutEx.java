/*
 * Pull-to-refresh container that hands sideways drags over to its children and keeps vertical ones
 * for refreshing.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SwipeRefreshLayoutEx extends SwipeRefreshLayout {
    private float lastTouchX;
    /**
     * System touch slop in pixels, scaled for the display density.
     */
    private int mTouchSlop;

    public SwipeRefreshLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // horizontal drags beyond the touch slop are left to the children
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The X of the initial touch is the reference for every later move in the same
                // gesture.
                lastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Any other action, and a move that stays within the slop, falls through to the
                // superclass check.
                float xDiff = Math.abs(event.getX() - lastTouchX);
                if (xDiff > mTouchSlop) {
                    return false;
                }
        }

        return super.onInterceptTouchEvent(event);
    }
}
