/*
 * Runs a web sign-in flow inside a dialog that holds a WebView, and reports the outcome through
 * Callback. The constructor adds a returnUrl marker to the start address. onCreate builds a
 * progress dialog, hides the dialog window and inflates the WebView, which begins loading.
 * AuthWebViewClient shows progress on each page start and reveals (and on phones maximizes) the
 * window when a page finishes. It ends the flow when a navigation carries the marker or
 * "app:close-webview", or when a load error arrives. AuthBridge is exposed to page JavaScript as
 * "nativeAppBridge" and posts its UI work to the main-thread handler, while dismiss clears the
 * WebView and session cookies.
 */
package com.evsanor.pressreader.android.auth;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.util.url.UrlQueryParser;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.util.Values;

import java.net.URLEncoder;
import java.util.Map;

public class AuthorizationDialog extends Dialog {
    /**
     * Outcomes of the flow: onSuccess gets the return URL's query pairs, or null for
     * "app:close-webview"; onError gets a localized message or the WebView error text; onCancel
     * comes from closing the window or cancelling the progress dialog; onDone comes from the Done
     * button.
     */
    public interface Callback {
        void onSuccess(Bundle bundle);

        void onError(String errDescription);

        void onCancel();

        void onDone();
    }

    /**
     * Sent as returnUrl; any later navigation whose URL contains it ends the flow and is not
     * loaded.
     */
    private static String authFinishMarker = "app:auth_finish";
    /**
     * When both triggerUrl and triggerAction are non-null, the action runs on every navigation
     * whose URL contains triggerUrl, before the other checks, and the navigation still goes ahead.
     */
    private String triggerUrl;
    private Runnable triggerAction;

    /**
     * Start address with returnUrl appended; isOnStartHost also uses its host as the only host
     * allowed to open links.
     */
    private String url;

    private WebView webView;
    private WebViewClient webViewClient;
    private final Callback callback;
    private ProgressDialog progressDialog;

    /**
     * Bound to the thread that builds the dialog; bridge methods are called on a WebView
     * background thread, so they post UI work here.
     */
    private Handler handler = new Handler();

    /**
     * Set once a result has been reported, so a later onCloseWindow does not also report a cancel.
     */
    private boolean authorized;
    /**
     * Cleared by dismiss so that page callbacks arriving afterwards neither show progress nor
     * reveal the window.
     */
    private boolean active = true;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private View createContentView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View rootView = inflater.inflate(ResIdsMain.dialog_authorization, null);
        rootView.findViewById(ViewIds.btn_done).setOnClickListener(this::onDoneClicked);

        webView = rootView.findViewById(ViewIds.web_view);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // The client is built in the constructor, so it is ready before the first load.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                dismiss();
                // closing the window counts as a cancellation unless authorization has already finished
                if (callback != null && !authorized && window.getUrl() != null && !window.getUrl().contains("externalauth/processauthorization"))
                    callback.onCancel();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Registered before loadUrl so the first page can already call the bridge.
        webView.addJavascriptInterface(new AuthBridge(), "nativeAppBridge");
        webView.loadUrl(this.url);
        return rootView;
    }

    /**
     * Reports onDone, not onCancel, then closes the dialog.
     */
    private void onDoneClicked(View view) {
        if (callback != null) {
            callback.onDone();
        }
        dismiss();
    }

    /**
     * Cancel listener handed to the progress dialog; cancelling while a page loads cancels the
     * whole flow.
     */
    private void onProgressCancelled(DialogInterface dialogInterface) {
        if (callback != null) {
            callback.onCancel();
        }
        dismiss();
    }

    public AuthorizationDialog(Context context, String url, Callback callback) {
        super(context, StyleIds.auth_dialog_theme);

        this.url = url;
        this.callback = callback;
        webViewClient = new AuthWebViewClient();

        if (!this.url.contains(authFinishMarker)) {
            this.url += this.url.contains("?") ? "&" : "?";
            this.url += "returnUrl=" + URLEncoder.encode(authFinishMarker);
        }
    }

    private void maximizeWindow() {
        // Starts from a copy of the current attributes so that only width and height change; it is
        // called on non-tablets when a page finishes.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = this.getWindow();
        if (window != null) {
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
    }

    private void setWindowVisibility(int visibility) {
        // The decor view stays GONE from onCreate until the first page finishes, so only the
        // progress dialog shows meanwhile.
        if (this.getWindow() == null) return;
        this.getWindow().getDecorView().setVisibility(visibility);
    }

    @Override
    public void dismiss() {
        // active goes false first, so that the about:blank load below does not show progress again
        // through onPageStarted. webView is created in onCreate, so this assumes onCreate has run.
        // Failures while removing cookies are ignored so the dialog still closes.
        active = false;
        webView.stopLoading();
        webView.loadUrl("about:blank");
        try {
            CookieManager.getInstance().removeSessionCookie();
        } catch (Exception e) {
        }
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back moves through the web history first and closes the dialog only when there is none,
        // or when the WebView throws; that path calls no Callback method here.
        try {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading indicator is routed to onProgressCancelled; it must exist before
        // createContentView starts the first load.
        progressDialog = AppContainer.peekInstance().getCacheProvider().createProgressDialog(getContext(), "", getContext().getString(StringIds.loading), false, true, dialog -> onProgressCancelled(dialog));
        setWindowVisibility(View.GONE);

        Window wnd = getWindow();
        if (wnd != null) {
            wnd.setBackgroundDrawableResource(ColorIds.dialog_background);
        }

        // Height starts as WRAP_CONTENT; maximizeWindow widens the window to full screen later on
        // phones.
        addContentView(createContentView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onStop() {
        // Closes the progress indicator so it does not stay on screen after this dialog stops.
        progressDialog.dismiss();
        super.onStop();
    }

    private class AuthWebViewClient extends WebViewClient {
        /**
         * Used for "app:close-webview": reports success with a null bundle, and authorized is set
         * before dismiss so onCloseWindow adds no cancel.
         */
        private void completeAuthorization() {
            authorized = true;
            callback.onSuccess(null);
            dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.log("PDAuthorization", "shouldOverrideUrlLoading: " + url);

            if (triggerUrl != null && triggerAction != null && url.contains(triggerUrl)) {
                triggerAction.run();
            }
            if (url.contains("app:close-webview")) {
                completeAuthorization();
                return true;
            }
            if (!url.contains(authFinishMarker)) {
                return false;
            }

            Map<String, String> q = UrlQueryParser.parseQuery(url);
            if (q.containsKey("error_code")) {
                // A fallback value of 500 selects the server-error text; a code with no case, such
                // as 3, gets the default text.
                int errCode = Values.parseIntOrDefault(q.get("error_code"), 500);
                switch (errCode) {
                    case 1:
                        callback.onError(AppContainer.peekInstance().getAppContext().getString(StringIds.error_auth_code_1));
                        break;
                    case 2:
                        callback.onError(AppContainer.peekInstance().getAppContext().getString(StringIds.error_auth_code_2));
                        break;
                    case 4:
                        callback.onError(AppContainer.peekInstance().getAppContext().getString(StringIds.error_auth_code_4));
                        break;
                    case 5:
                        callback.onError(AppContainer.peekInstance().getAppContext().getString(StringIds.error_auth_code_5));
                        break;
                    case 6:
                        callback.onError(AppContainer.peekInstance().getAppContext().getString(StringIds.error_auth_code_6));
                        break;
                    case 500:
                        callback.onError(AppContainer.peekInstance().getAppContext().getString(StringIds.error_auth_server));
                        break;
                    default:
                        callback.onError(AppContainer.peekInstance().getAppContext().getString(StringIds.error_auth_default));
                        break;
                }
            } else {
                // Each parsed pair is copied as a string extra; for example, {token=abc} gives a
                // bundle whose "token" is "abc".
                Bundle bundle = new Bundle();
                for (Map.Entry<String, String> entry : q.entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
                callback.onSuccess(bundle);
            }
            // Set on both branches, so an error result also stops onCloseWindow from reporting a
            // cancel.
            authorized = true;
            dismiss();
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.log("PDAuthorization", "onPageFinished: " + url);
            // Only acts while the indicator is showing and the dialog is active; the window is
            // revealed at the first finished page and stays visible afterwards.
            if (progressDialog.isShowing() && active) {
                progressDialog.dismiss();
                setWindowVisibility(View.VISIBLE);
                if (!DisplayUtils.isTablet()) {
                    maximizeWindow();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.log("PDAuthorization", "onPageStarted: " + url);
            super.onPageStarted(view, url, favicon);
            // Progress appears for every page start, including redirects, until dismiss clears
            // active.
            if (active) {
                progressDialog.show();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.log("PDAuthorization", "onReceivedError: " + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Both sides are lowercased, so the match ignores case; for example
            // "net::ERR_INTERNET_DISCONNECTED" or an offline monitor replaces the text with the
            // no-internet message. Any received error ends the flow.
            if (!NetworkMonitor.isNetworkConnected() || (!TextUtils.isEmpty(description) && description.toLowerCase().contains("INTERNET_DISCONNECTED".toLowerCase()))) {
                description = AppContainer.peekInstance().getAppContext().getString(StringIds.error_no_internet);
            }
            callback.onError(description);
            dismiss();
        }
    }

    private class AuthBridge {
        /**
         * A value the page can store with setAuthState and read back on later pages; it starts
         * null and lives as long as this bridge.
         */
        String authState = null;

        /**
         * The deep link resolves asynchronously, so the dialog closes before the resulting intent
         * starts.
         */
        private void openDeepLinkAndClose(String deepLinkUrl) {
            openDeepLink(deepLinkUrl);
            dismiss();
        }

        private void handleAppView(String deepLinkUrl, String view) {

            if (!TextUtils.isEmpty(deepLinkUrl)) {
                openDeepLink(deepLinkUrl);
            } else if ("hotspotmap".equalsIgnoreCase(view) && AppContainer.peekInstance().getCoreServices().getNavigationOptions().isHotSpotMapEnabled()) {
                Router router = ScreenNavigator.findNestedRouter(getContext());
                AppContainer.peekInstance().getThemeHolder().openSearch(router, null);
            } else if ("signup".equalsIgnoreCase(view)) {
                Router router = ScreenNavigator.findRouter(getContext());
                AppContainer.peekInstance().getThemeHolder().openResponseTrial(router, null, false);
            }

            dismiss();
        }

        // Only the pages of the host the dialog was opened on may open addresses and deep links.
        private boolean isOnStartHost() {
            return TextUtils.equals(Uri.parse(AuthorizationDialog.this.url).getHost(), Uri.parse(String.valueOf(webView.getUrl())).getHost());
        }

        private void openExternalUrl(String url) {
            // The check uses the page showing when the posted task runs, not when JavaScript made
            // the call.
            if (!isOnStartHost()) {
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }

        private void startDeepLinkIntent(MutableRef<Intent> ref) {
            // A null value means the provider found no intent for the link, so nothing is started.
            if (ref.value != null) {
                getContext().startActivity(ref.value);
            }
        }

        @SuppressLint("CheckResult")
        private void openDeepLink(String deepLinkUrl) {
            // Links from other hosts are dropped; otherwise the provider resolves the link, the
            // subscriber starts the resulting intent, and failures are only logged under
            // "DeepLink".
            if (!isOnStartHost()) {
                return;
            }
            AppContainer.peekInstance().getDeeplinkProvider().handleDeepLink(Uri.parse(deepLinkUrl))
                    .subscribe(
                            ref -> startDeepLinkIntent(ref),
                            throwable -> Logger.error("DeepLink", throwable)
                    );
        }

        @JavascriptInterface
        public Integer bridgeVer() {
            return 2;
        }

        @JavascriptInterface
        public void closeWindow() {
            closeWindow(null);
        }

        @JavascriptInterface
        public String codeVer() {
            // Gives the page the app's version name from settings.
            return AppContainer.peekInstance().getSettings().getVersionName();
        }

        @JavascriptInterface
        public String getAuthState() {
            return authState;
        }

        @JavascriptInterface
        public void openAppView(String view) {
            openAppView(view, null);
        }

        @JavascriptInterface
        public void openUrlInExternalBrowser(String url) {
            // Posted because bridge calls arrive off the main thread.
            handler.post(() -> openExternalUrl(url));
        }

        @JavascriptInterface
        public void setAuthState(String newAuthState) {
            authState = newAuthState;
        }

        @JavascriptInterface
        public void closeWindow(String deepLinkUrl) {
            // A non-empty deep link is opened and the dialog closed; otherwise cancel() runs,
            // which goes through the overridden dismiss.
            if (!TextUtils.isEmpty(deepLinkUrl)) {
                handler.post(() -> openDeepLinkAndClose(deepLinkUrl));
            } else {
                handler.post(() -> AuthorizationDialog.this.cancel());
            }
        }

        @JavascriptInterface
        public void openAppView(String view, String deepLinkUrl) {
            // Note that the arguments swap places: handleAppView takes the deep link first.
            handler.post(() -> handleAppView(deepLinkUrl, view));
        }
    }
}
