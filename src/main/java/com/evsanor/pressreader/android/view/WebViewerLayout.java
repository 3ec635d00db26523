/*
 * A web view that reports page loads to an optional listener. JavaScript is enabled in every
 * constructor. The web client reports a title when a page finishes and notifies when a page
 * starts, and the chrome client forwards load progress. When the view is detached, callbacks stop
 * and the page is replaced with an empty document.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.core.catalog.Publication;

public class WebViewerLayout extends WebView {

    private String pageTitle;
    private String fallbackTitle;

    public WebViewerLayout(Context context) {
        super(context);
        initClients();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initClients() {

        getSettings().setJavaScriptEnabled(true);

        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                String title;
                // The finished page's own title is reported when it has one, else fallbackTitle.
                pageTitle = view.getTitle();
                // A page with no title falls back to fallbackTitle. When both are empty, the
                // method returns early and neither the listener nor the base method is called.
                if (!TextUtils.isEmpty(pageTitle)) {
                    title = view.getTitle();
                }
                else if (fallbackTitle != null && fallbackTitle.length() != 0) {
                    title = fallbackTitle;
                } else {
                    return;
                }

                if (listener != null) {
                    listener.onTitleChanged(title);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                if (listener != null) {
                    listener.onPageStarted();
                }
                super.onPageStarted(view, url, favicon);
            }
        });
            
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                if (listener != null) {
                    listener.onProgressChanged(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // The client is removed before the blank load, so that load produces no title or
        // page-start callbacks to the listener.
        setWebViewClient(null);
        loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
        super.onDetachedFromWindow();
    }

    public WebViewerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClients();
    }

    public WebViewerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initClients();
    }

    /**
     * The body is empty here, so loading through loadWith has no effect beyond this call.
     */
    public void setup(NavigationTarget navigationTarget, Publication publication, int key) {

    }

    public final void loadWith(NavigationTarget navigationTarget) {
        // No publication and key 0 are passed.
        setup(navigationTarget, null, 0);
    }


    /**
     * May be null. Every callback checks it before use.
     */
    public ViewerListener listener;

    public interface ViewerListener {

        void onTitleChanged(String title);

        void onProgressChanged(int newProgress);

        void onPageStarted();
    }
}
