package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A video shown over a page: played inline at the page's video block, or full screen. The
 * listener hears when the user closes it.
 */
public abstract class BaseVideoView extends FrameLayout {

    public interface OnCancelListener {
        void onCancel();
    }

    protected OnCancelListener listener;
    protected boolean fullscreenMode;
    protected boolean expanded;
    protected boolean playbackStarted;

    public BaseVideoView(Context context) {
        super(context);
    }

    public abstract boolean isExpanded();

    public abstract void startPlayback(String url);

    public abstract void stopPlayback(ViewGroup root);

    /** The block's place on the page changed (in the page view's coordinates). */
    public abstract void onBoundsChanged(RectF bounds);

    /** A tap on the page closes an inline video unless it is expanded. */
    public boolean shouldDismiss() {
        return !isExpanded();
    }
}
