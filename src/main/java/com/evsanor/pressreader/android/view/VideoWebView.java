/*
 * Plays a web-hosted video inside a rectangle over a newspaper page. A transparent overlay is
 * added to the parent to route touches, and the web view is placed in the inflated media
 * container. onBoundsChanged or fullscreen mode sets the size and margins, and these are stored in
 * layoutParams for hit testing and the simulated tap. startPlayback loads the embed URL.
 * PageFinishedClient then taps the video centre once the page has finished loading. The chrome
 * client shows page-requested custom views over the parent, or cancels in fullscreen. clear undoes
 * the overlay and resets playbackStarted.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.evsanor.pressreader.android.MediaInfo;
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.newspaperview.R;

@SuppressLint("ViewConstructor")
public class VideoWebView extends BaseVideoView {

    WebView webView;
    /**
     * Taken from the app container when the view is constructed. PageFinishedClient uses it for
     * the first-start event.
     */
    TrackerDispatcher analytics = AppContainer.peekInstance().getPermissionsAdapter();
    MediaInfo mediaInfo;
    /**
     * The last params applied to this view. The overlay hit test and simulateTap read them, so
     * they must be set before any touch or tap.
     */
    private CoordinatorLayout.LayoutParams layoutParams;
    private View touchOverlay;
    private boolean fitsSystemWindows;
    private boolean isCustomViewShown;

    /**
     * fullscreenMode and listener are assigned before init, because init ends in setLayoutParams,
     * which reads fullscreenMode.
     */
    public VideoWebView(Context context, ViewGroup parent, RectF rect, boolean isFullScreen, BaseVideoView.OnCancelListener listener, MediaInfo info) {
        super(context);
        mediaInfo = info;
        fitsSystemWindows = getContext().getResources().getBoolean(R.bool.fulllscreen_videoview_fitssystem_windows);
        this.fullscreenMode = isFullScreen;
        this.listener = listener;
        init(context, parent, rect);
    }

    /**
     * Anything that does not start with "http" is treated as a bare video id and appended to the
     * YouTube embed address. A full URL is returned unchanged.
     */
    private String toEmbedUrl(String videoUrl) {
        if (!videoUrl.startsWith("http")) {
            videoUrl = "https://www.youtube.com/embed/" + videoUrl;
        }
        return videoUrl;
    }

    /**
     * Sends a down then an up at the centre of the video area, in the parent's coordinates. For
     * example, leftMargin 40 and width 320 give x = 200. This needs layoutParams, which is only
     * set once onBoundsChanged has run.
     */
    final void simulateTap(View parent) {
        long now = SystemClock.uptimeMillis();
        int right = layoutParams.leftMargin + layoutParams.width / 2; //x
        int top = layoutParams.topMargin + layoutParams.height / 2; //y
        MotionEvent downEvent = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_DOWN, right, top, 0);
        MotionEvent upEvent = MotionEvent.obtain(now + 101, now + 300, MotionEvent.ACTION_UP, right, top, 0);
        parent.dispatchTouchEvent(downEvent);
        parent.dispatchTouchEvent(upEvent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context, final ViewGroup parent, RectF rect) {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.item_video_web, this);

        // The newspaper pane is the first child of the parent's newspaper container. It receives
        // touchscreen events outside fullscreen mode.
        final ViewGroup childAt = parent.findViewById(R.id.newspaper_container);
        final View pane = childAt.getChildAt(0);
        CoordinatorLayout.LayoutParams lParams = new CoordinatorLayout.LayoutParams(parent.getWidth(), parent.getHeight());

        //Overlay the parent: touches inside the video area go to the web view, touchscreen events also go to the newspaper pane
        touchOverlay = new View(context){
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Move events are never forwarded to the web view. Other events strictly inside
                // the video rectangle are copied and shifted into web view coordinates. For
                // example, leftMargin 40 and a touch at x 100 give x 60.
                if (event.getAction() != MotionEvent.ACTION_MOVE 
                        && event.getX() > layoutParams.leftMargin && event.getX() < layoutParams.width + layoutParams.leftMargin 
                        && event.getY() > layoutParams.topMargin && event.getY() <  layoutParams.height + layoutParams.topMargin) {
                    MotionEvent ev = MotionEvent.obtain(event);
                    ev.setLocation(ev.getX() - layoutParams.leftMargin, ev.getY() - layoutParams.topMargin);
                    webView.dispatchTouchEvent(ev);
                }
                if (event.getSource() == InputDevice.SOURCE_TOUCHSCREEN && !fullscreenMode) {
                    pane.dispatchTouchEvent(event);
                }
                // Returning true consumes every event, so the overlay keeps receiving the rest of
                // each gesture.
                return true;
            }
        };

        touchOverlay.setLayoutParams(lParams);
        touchOverlay.setFitsSystemWindows(fitsSystemWindows);
        // Index 1 places the overlay above the parent's first child and below any later children.
        parent.addView(touchOverlay, 1);
        webView = new WebView(context);
        // The web view starts at the rect's size. setLayoutParams replaces this size from then on.
        webView.setLayoutParams(new CoordinatorLayout.LayoutParams((int)(rect.right - rect.left), (int)(rect.bottom - rect.top)));

        WebViewClient webViewClient = new WebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.setWebChromeClient(new WebChromeClient() {
            private View customView;

            @Override
            public void onHideCustomView() {

                // In fullscreen the custom view is never shown or removed. The caller may be
                // cancelled instead.
                if (cancelIfFullScreen()) {
                    return;
                }

                // The view is removed from the parent only if it is still attached somewhere.
                if (customView != null && customView.getParent() != null)
                    parent.removeView(customView);

                isCustomViewShown = false;
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

                if (cancelIfFullScreen()) {
                    return;
                }

                customView = view;

                webView.setVisibility(View.GONE);

                // This makes isExpanded() report true while the custom view covers the
                // parent.
                isCustomViewShown = true;

                // The custom view fills the parent on a black background while the web view is
                // hidden.
                view.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                view.setBackgroundResource(R.color.black);
                view.setFitsSystemWindows(fitsSystemWindows);
                parent.addView(view);
            }
        });


        // This replaces the plain client set above, so each finished page load triggers the tap
        // and the analytics event.
        webView.setWebViewClient(new PageFinishedClient(this, parent));
        webView.setFitsSystemWindows(fitsSystemWindows);

        ViewGroup mediaContainer = findViewById(R.id.media_container);
        mediaContainer.addView(webView, 0);

        // This must run after the web view exists, because setLayoutParams copies the size onto
        // it.
        onBoundsChanged(rect);
    }

    /**
     * Returns true when the caller must abort. The listener is told only once startPlayback has set
     * playbackStarted.
     */
    private boolean cancelIfFullScreen() {
        if (fullscreenMode) {
            if (playbackStarted) {
                listener.onCancel();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onBoundsChanged(RectF rect) {
        // A rect becomes a size plus margins, each truncated. For example, (40, 100, 360, 280)
        // gives 320 x 180 at margins 40 and 100.
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams((int)(rect.right - rect.left), (int)(rect.bottom - rect.top));
        layoutParams.leftMargin = (int) rect.left;
        layoutParams.topMargin = (int) rect.top;
        setLayoutParams(layoutParams);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // In fullscreen mode the given size and margins are overwritten in the passed object. The
        // view takes the screen width, and the screen height less the controls height when the
        // user is not in full screen mode. For example, a 1920 height with 62dp as 186 pixels and
        // a 72 pixel status bar gives 1662.
        if (fullscreenMode) {
            Point size = DisplayUtils.getScreenSize(getContext());
            // The params must be CoordinatorLayout params, or the cast throws.
            CoordinatorLayout.LayoutParams lparams = (CoordinatorLayout.LayoutParams) layoutParams;
            lparams.leftMargin = 0;
            lparams.topMargin = 0;
            int pdfControlsHeight = 0;
            if (!AppContainer.peekInstance().getUserProvider().isFullScreenMode()) {
                int bottomPanelHeight = DisplayUtils.dpToPx(62);
                pdfControlsHeight = bottomPanelHeight + DisplayUtils.getStatusBarHeight(getContext());
            }
            lparams.width = size.x;
            lparams.height = size.y - pdfControlsHeight;
        }
        super.setLayoutParams(layoutParams);
        this.layoutParams = (CoordinatorLayout.LayoutParams) layoutParams;
        // The web view's own params are changed in place to the same width and height, so it
        // always matches this view.
        ViewGroup.LayoutParams lparams = webView.getLayoutParams();
        lparams.width = layoutParams.width;
        lparams.height = layoutParams.height;
        webView.setLayoutParams(lparams);
    }

    @Override
    public void startPlayback(String videoUrl) {
        // The flag is set before loading so that cancelIfFullScreen can notify the listener from
        // then on.
        playbackStarted = true;
        webView.loadUrl(toEmbedUrl(videoUrl));
    }

    @Override
    public boolean isExpanded() {
        return fullscreenMode || isCustomViewShown;
    }

    @Override
    public void stopPlayback(ViewGroup container) {
        clear(container);
    }

    /**
     * The container must be the parent the overlay was added to, or the overlay stays attached.
     * The web view is emptied of cache, including disk files, history and document, but it stays
     * in place.
     */
    public void clear(ViewGroup container) {
        webView.clearCache(true);
        webView.clearHistory();
        webView.loadUrl("javascript:document.open();document.close();");
        container.removeView(touchOverlay);
        playbackStarted = false;
    }

}
