package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that shows every touch to its TouchInterceptor before its children see it; the
 * touch is taken from the children only when the interceptor says so.
 */
public class FrameLayoutInterceptingTouches extends FrameLayout {

    private TouchInterceptor interceptor;

    public FrameLayoutInterceptingTouches(Context context) {
        super(context);
    }

    public FrameLayoutInterceptingTouches(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptTouchListener(TouchInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (interceptor != null && interceptor.intercept(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
