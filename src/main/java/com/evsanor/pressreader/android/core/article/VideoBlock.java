/*
 * Page media block that plays video or audio over the page by adding a player view to the parent
 * ViewGroup. attach picks a web player for the Youtube and Vimeo types and a native VideoView
 * otherwise, starts playback and inserts the view. attachView reverses this by removing and
 * stopping the view while keeping it for reuse. While attached and not expanded, drawContent sizes
 * and positions the view to the zoomed layout rectangle. Otherwise it records the zoomed bounds
 * for the player and draws the base content.
 */
package com.evsanor.pressreader.android.core.article;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.MediaInfo;
import com.evsanor.pressreader.android.view.BaseVideoView;
import com.evsanor.pressreader.android.view.VideoView;
import com.evsanor.pressreader.android.view.VideoWebView;

public class VideoBlock extends MediaBlock {

    /**
     * Passed to a player only when it is created, so a listener set after the first attach does
     * not reach the existing view.
     */
    private MediaInfo listener = null;

    /**
     * True when the item is small or uses a web player, and isInteractive only lets inline players
     * be dismissed by a tap.
     */
    private boolean inline;
    /**
     * This same RectF instance is handed to VideoWebView and updated in place by drawContent, so
     * the web player sees the current zoomed rectangle.
     */
    private RectF bounds;
    private BaseVideoView videoView;
    private boolean attached;
    /**
     * Cancelling from the player detaches it from its current parent and redraws that parent.
     */
    private BaseVideoView.OnCancelListener cancelListener = new BaseVideoView.OnCancelListener() {
        @Override
        public void onCancel() {
            removeAndRedraw((ViewGroup) videoView.getParent());
        }
    };

    protected VideoBlock(PageMediaItem pmi) {
        super(pmi);

        this.mediaType = pmi.mediaType;
        this.videoUrl = pmi.videoUrl;
        this.thumbnailBitmap = pmi.thumbnailBitmap;
        this.placeholderDrawable = pmi.placeholderDrawable;
        this.layoutRect = pmi.layoutRect;
        // A 100 by 300 item is inline because one side is under 120, while a 200 by 150 item is
        // not.
        this.inline = (layoutRect.width < 120 || layoutRect.height < 120);
        this.bounds = new RectF();
    }


    /**
     * Removes and stops the view through attachView, then posts an invalidate so the page redraws
     * its static content in the freed area.
     */
    private void removeAndRedraw(ViewGroup parent) {
        attachView(parent);
        parent.postInvalidate();
    }

    /**
     * The view is created once and kept across detaches, so a later attach reuses it. Its
     * MarginLayoutParams start at the unzoomed size, and drawContent later casts them to
     * MarginLayoutParams to resize the view.
     */
    private void createVideoView(Context context, ViewGroup parent) {
        if (videoView == null) {
            videoView = new VideoView(context, inline, mediaType == PageMediaItem.MediaType2.audio, cancelListener, listener);
            videoView.setLayoutParams(new ViewGroup.MarginLayoutParams(layoutRect.width, layoutRect.height));
        }
    }

    /**
     * Web players are always treated as inline, which overrides the size test from the
     * constructor.
     */
    private void createWebView(Context context, ViewGroup parent) {
        if (videoView == null) {
            inline = true;
            videoView = new VideoWebView(context, parent, bounds, inline, cancelListener, listener);
        }
    }

    private boolean isPlaying() {
        return videoView != null && videoView.isExpanded();
    }

    /**
     * A video whose url contains player.vimeo.com gives Vimeo and any other video gives Video,
     * while youtube gives Youtube. Audio and other types give -1, so attach falls back to the
     * native VideoView, created with its audio flag set.
     */
    public int getVideoType() {
        if (mediaType == PageMediaItem.MediaType2.video) {
            if (videoUrl.contains("player.vimeo.com")) {
                return Vimeo;
            } else
                return Video;
        } else if (mediaType == PageMediaItem.MediaType2.youtube) {
            return Youtube;
        } else
            return -1;
    }
    public static final int Video = 0;
    public static final int Youtube = 1;
    public static final int Vimeo = 2;

    public void attach(Context context, ViewGroup parent) {
        if (attached) {
            return;
        }
        if (getVideoType() == Youtube || getVideoType() == Vimeo)
            createWebView(context, parent);
        else
            createVideoView(context, parent);
        // Index 1 places the player just above the parent's first child, so the parent must
        // already hold at least one child or addView throws.
        videoView.startPlayback(videoUrl);
        parent.addView(videoView, 1);
        attached = true;
    }

    public void setListener(MediaInfo listener) {
        this.listener = listener;
    }

    @Override
    public void attachView(ViewGroup parent) {
        if (videoView != null) {
            parent.removeView(videoView);
            videoView.stopPlayback(parent);
        }
        attached = false;
    }

    @Override
    protected void drawContent(Canvas canvas, Paint paint, float zoomFactor, RectF bounds) {
        if (attached && !isPlaying()) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) videoView.getLayoutParams();
            lp.width = (int)(layoutRect.width * zoomFactor);
            lp.height = (int)(layoutRect.height * zoomFactor);

            lp.leftMargin = (int)bounds.left;
            if (mediaType == PageMediaItem.MediaType2.audio) {
                lp.topMargin = (int)(bounds.bottom - layoutRect.y + layoutRect.height);
            } else {
                lp.topMargin = (int)bounds.top;
            }

            videoView.setLayoutParams(lp);
        }
        else {
            // When detached or expanded, records the zoomed rectangle instead: left 10, top 20, a
            // 200 by 100 item at zoom 2 gives right 410 and bottom 220. The rectangle goes to any
            // existing view, and the base class draws the content.
            this.bounds.left = bounds.left;
            this.bounds.top = bounds.top;
            this.bounds.right = bounds.left + layoutRect.width * zoomFactor;
            this.bounds.bottom = bounds.top + layoutRect.height * zoomFactor;
            if (videoView != null) {
                videoView.onBoundsChanged(this.bounds);
            }
            super.drawContent(canvas, paint, zoomFactor, bounds);
        }
    }

    @Override
    public boolean isInteractive(ViewGroup parent) {
        if (!inline || !videoView.shouldDismiss())
            return false;

        removeAndRedraw(parent);
        return true;
    }

    @Override
    public void recycle() {
        if (isPlaying()) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) videoView.getLayoutParams();
            lp.leftMargin = lp.topMargin = 0;
            lp.width = lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoView.setLayoutParams(lp);
        }
    }
}
