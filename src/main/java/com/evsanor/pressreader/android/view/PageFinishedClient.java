/*
 * A web view client that runs once per finished page load of a VideoWebView. It posts a tap at the
 * video's centre and reports a video "firstStart" page action with the media's source, issue and
 * article ids.
 */
package com.evsanor.pressreader.android.view;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.core.article.PageMediaItem;

class PageFinishedClient extends WebViewClient {
    final VideoWebView videoWebView;
    final ViewGroup group;

    /**
     * The group is the parent that the tap's touch events are dispatched to.
     */
    PageFinishedClient(VideoWebView videoWebView, ViewGroup viewGroup) {
        this.videoWebView = videoWebView;
        this.group = viewGroup;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Posting puts the tap on the web view's message queue, so it runs after the current
        // callback returns rather than inside it.
        videoWebView.webView.post(new SimulateTapRunnable(this));
        videoWebView.analytics.trackPageAction(PageMediaItem.MediaType2.video, "firstStart", videoWebView.mediaInfo.getSourceId(), videoWebView.mediaInfo.getIssueId(), videoWebView.mediaInfo.getArticleId());
    }
}
