/*
 * Clips its children to rounded corners. The helper holds the radius, read from XML or set by
 * setCornerRadius, and dispatchDraw hands it the children's drawing as a Runnable to run inside
 * that clip.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose children are clipped to rounded corners by a RoundedClipHelper.
 */
public class RoundedFrameLayout extends FrameLayout {

    private final RoundedClipHelper clipHelper = new RoundedClipHelper();

    public RoundedFrameLayout(Context context) {
        this(context, null);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            clipHelper.readAttributes(context, attrs);
        }
    }

    public void setCornerRadius(float cornerRadius, RoundedClipHelper.SizeMode sizeMode) {
        clipHelper.setRadius(cornerRadius, sizeMode);
        // Redraws so the new radius takes effect on the next frame.
        invalidate();
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        clipHelper.drawClipped(canvas, getWidth(), getHeight(), new Runnable() {
            @Override
            public void run() {
                // Calls the superclass method, so the children are drawn inside the clip; calling
                // this class's dispatchDraw here would recurse.
                RoundedFrameLayout.super.dispatchDraw(canvas);
            }
        });
    }
}
