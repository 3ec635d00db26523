/*
 * Shows a translucent dialog whose whole surface is a WebView running a local popups.html page,
 * and carries commands both ways between the native reader and that page. Native code talks to the
 * page through runJavaScript, which always posts TextViewAPI calls to the main thread. The page
 * talks back through the "jwindow" bridge: WebBridge.call reads a "cmd" value and turns it into
 * dialog visibility changes, navigation or ArticleListener callbacks. The public entry points
 * (showContextMenu, showAdvSearchDialog, setQuery, openLink) wait until sendOnlineState has set
 * stateReady, retrying every 250 ms behind a progress dialog. Once ready they show the dialog with
 * the WebView hidden, and the page's "modalSet" command later reveals it. The active Service is
 * shared by all of these paths and can be swapped when the subscriptions provider reports a new
 * service list.
 */
package com.evsanor.pressreader.android.reading.smartflow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bluelinelabs.conductor.Router;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.articleview.ActionsConfig;
import com.evsanor.pressreader.android.articleview.ArticleFlowView;
import com.evsanor.pressreader.android.articleview.ArticleListener;
import com.evsanor.pressreader.android.auth.AuthorizationDialog;
import com.evsanor.pressreader.android.auth.ExternalSystem;
import com.evsanor.pressreader.android.auth.ExternalSystemRepository;
import com.evsanor.pressreader.android.util.url.UrlQueryParser;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.catalog.LanguageInfo;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.AuthService;
import com.evsanor.pressreader.android.core.net.HomeFeedApi;
import com.evsanor.pressreader.android.core.resources.ResourceCategory;
import com.evsanor.pressreader.android.core.share.ArticleActions;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ActivityResultRouter;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.model.Issue;
import com.evsanor.pressreader.android.search.SearchQuery;
import com.evsanor.pressreader.android.search.SearchView;

import androidx.webkit.WebViewAssetLoader;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ArticleFlowView so the reader can drive it like its other article views, and
 * ServicesConsumer so that changes to the service list reach accept.
 */
public class SmartPopupWindow extends Dialog implements ArticleFlowView, ServiceReachabilityChecker.ServicesConsumer {

    /**
     * True until the first show(), and never set back. showContextMenu and openLink call show()
     * themselves only while it is still true; showAdvSearchDialog, setQuery and the page's
     * "modalSet" command show the dialog whatever its value.
     */
    private boolean pendingShow = true;
    /**
     * Written by the TaskExecutor thread in sendOnlineState and read on the main thread by the
     * retry loops, hence volatile. Once set it stays true.
     */
    private volatile boolean stateReady;
    private final MyLibraryItem issue;
    private final Activity activity;
    private final WebView webView;
    /**
     * Not final: updateSelectedService may replace it or set it to null, and the "init" and
     * online-state scripts read whatever it holds at the time they run.
     */
    private Service service;
    private final FileChooserClient chromeClient;
    /**
     * Created lazily while the page is not yet ready, and released by the page's "modalSet"
     * command.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by dismiss and cleared by show. The 250 ms retry runnables check it so they stop polling
     * once the popup is dismissed, and dismiss uses it to run its side effects once per showing.
     */
    private boolean dismissed;

    private ArticleListener callbacks;
    private SearchView searchView;
    /**
     * Article from the last showContextMenu call; a "share" command without tokens shares it.
     */
    private Article article;
    /**
     * Created by showAdvSearchDialog and merged into by the "startSearch" result, so the page's
     * changes add to the query the dialog was opened with.
     */
    private SearchQuery searchQuery;
    /**
     * Holds the services subscription and any external-auth lookups; destroy clears them all.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Stays null until the page asks for external authentication; onActivityResult forwards
     * results to it only after that.
     */
    private ExternalSystemRepository authService;
    /**
     * Computed once from the issue and the service given at construction; a later change of
     * service does not rebuild it.
     */
    private final ActionsConfig actionsConfig;

    /**
     * Uses a translucent theme with no title bar, so the activity stays visible behind whatever
     * the page draws.
     */
    @SuppressLint("AddJavascriptInterface")
    public SmartPopupWindow(Activity activity, MyLibraryItem issue, Service service) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.issue = issue;
        this.service = service;
        this.activity = activity;
        actionsConfig = ActionsConfig.fromLibraryItem(issue, service);

        webView = new WebView(activity);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(webView);
        // The alpha byte is zero, so the WebView background is fully transparent and only the
        // page's own elements cover the activity.
        webView.setBackgroundColor(0x00ffffff);
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setAllowFileAccess(true);
        webViewSettings.setAllowUniversalAccessFromFileURLs(true);
        // Exposes WebBridge to the page as window.jwindow. Some scripts sent by runJavaScript call
        // jwindow.share or jwindow.getResults, so data makes a round trip from the page back into
        // Java.
        webView.addJavascriptInterface(new WebBridge(), "jwindow");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The asset loader path is switched off; pages are loaded from files on disk
                if (false) {
                    WebResourceResponse resource = ((WebViewAssetLoader) null).shouldInterceptRequest(request.getUrl());
                    if (resource != null) {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Access-Control-Allow-Origin", "*");
                        resource.setResponseHeaders(headers);
                    }
                    return resource;
                }
                return null;
            }

            // Returning true keeps the WebView from navigating away from popups.html. Links that
            // start with "mailto:" go to an email app. Any URL beginning with "http", which covers
            // https, first asks the user and then opens in an outside app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                if (false && url.startsWith("http://appassets.androidplatform.net")) {
                    return false;
                }
                if (url.startsWith("mailto:")) {
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        SmartPopupWindow.this.activity.startActivity(mailIntent);
                    } catch (ActivityNotFoundException e) {
                        // A device with no email app only logs the error; the method still returns
                        // true, so the WebView does not try to load the mailto link itself.
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.startsWith("http") && SmartPopupWindow.this.activity != null) {
                    // The link text is placed into the confirmation message, so the user sees the
                    // full URL before anything is opened.
                    new androidx.appcompat.app.AlertDialog.Builder(SmartPopupWindow.this.activity, StyleIds.alertDialog)
                            .setTitle(StringIds.openLinkTitle)
                            .setMessage(SmartPopupWindow.this.activity.getString(StringIds.openLinkMessage, url))
                            .setNegativeButton(StringIds.dialogCancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(StringIds.dialogOpen, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url));
                                        SmartPopupWindow.this.activity.startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .show();
                    return true;
                }
                // Other schemes, such as file: links within the local page, go to the default
                // handling, which lets the WebView load them in place.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // Kept in a field so onActivityResult can pass file-chooser results back to it.
        chromeClient = new FileChooserClient(activity);
        webView.setWebChromeClient(chromeClient);

        File outFile = new File(ResourceCategory.onlineViewFiles.getDirectory(), "popups.html");
        String path = outFile.getAbsolutePath();
        webView.loadUrl("file://" + (path.startsWith("/") ? "" : "/") + path
                + (path.endsWith("popups.html") ? "?systemName=Android" : ""));
        // Each new service list reaches accept and so updateSelectedService(true); the
        // subscription is kept so destroy can clear it.
        disposables.add(AppContainer.peekInstance().getSubscriptionsProvider().observeServices(this));
    }

    /**
     * Called from onActivityResult when the sign-in screen started by WebBridge.signIn comes back
     * cancelled.
     */
    private void sendAuthCancelled() {
        runJavaScript("TextViewAPI.authCancelled()");
    }

    /**
     * The null check allows at most one progress dialog, however many retry loops are waiting.
     * Cancelling it, for example with the back key, dismisses the whole popup, and that sets
     * dismissed and ends every pending retry.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.loading));
            progressDialog.show();
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismiss();
                }
            });
        }
    }


    /**
     * JavascriptInterface methods run on a WebView background thread, not the main thread. That is
     * why every branch that touches views, dialogs or listeners posts to the main handler.
     */
    private class WebBridge {

        /**
         * The activity-level router, used when opening an issue in place of the current screen.
         */
        private Router getRouter() {
            return ScreenNavigator.findRouter(SmartPopupWindow.this.getContext());
        }

        /**
         * The nested router, used for catalog, account and document screens.
         */
        private Router getMainRouter() {
            return ScreenNavigator.findNestedRouter(SmartPopupWindow.this.getContext());
        }

        /**
         * Tears the popup down first, so the bridge and page are gone before the publication
         * opens. A null issueDate is passed on unchanged when no date could be read from the issue
         * id.
         */
        private void openIssue(String cid, String issueDate) {
            SmartPopupWindow.this.destroy();
            AppContainer.peekInstance().getThemeHolder().openPublication(getRouter(), cid, null, issueDate, -1);
        }

        /**
         * Like openIssue, destroys the popup before navigating, whereas showAccount and
         * openDocument leave it open.
         */
        private void showCatalog() {
            SmartPopupWindow.this.destroy();
            Router router = getMainRouter();
            AppContainer.peekInstance().getThemeHolder().showCatalog(router);
        }

        /**
         * The argument is either an http(s) URL or a string that UrlQueryParser turns into a map.
         * The "cmd" entry is removed and chooses the branch; the rest are its arguments. For
         * example {cmd: bookmarked, artid: 123, action: added, bookmarkId: 9} ends in
         * onUrlChanged("123", "9"). Commands from "signIn" onward are matched case-sensitively,
         * the earlier ones ignoring case.
         */
        @JavascriptInterface
        public void call(final String jsonArgs) {
            Logger.log(SmartPopupWindow.class.getSimpleName(), "requestFromHtmlView " + jsonArgs);
            // A bare URL starts external sign-in in an authorization dialog. Error, success and
            // cancel all tell the page to call processExternalAuth, so it can refresh its own
            // state; onDone sends nothing.
            if (jsonArgs.startsWith("http://") || jsonArgs.startsWith("https://")) {
                MainThreadHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        new AuthorizationDialog(getContext(), jsonArgs, new AuthorizationDialog.Callback() {
                            @Override
                            public void onError(String reason) {
                                runJavaScript("TextViewAPI.processExternalAuth()");
                            }

                            @Override
                            public void onSuccess(Bundle result) {
                                runJavaScript("TextViewAPI.processExternalAuth()");
                            }

                            @Override
                            public void onDone() {

                            }

                            @Override
                            public void onCancel() {
                                runJavaScript("TextViewAPI.processExternalAuth()");
                            }
                        }).show();
                    }
                });
                return;
            }
            // Because "cmd" is taken out here, later branches see only their own arguments in
            // params.
            final Map<String, String> params = UrlQueryParser.parse(jsonArgs);
            String cmd = params.remove("cmd");
            // The page is ready to be seen. Drop the progress dialog, show the popup if it is
            // hidden, then make the WebView visible 250 ms later; the entry points left it
            // INVISIBLE when they showed the dialog.
            if (cmd.equalsIgnoreCase("modalSet")) {
                MainThreadHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && !activity.isFinishing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if (!SmartPopupWindow.this.isShowing() && !activity.isFinishing()) {
                            SmartPopupWindow.this.show();
                        }
                        if (webView.getVisibility() != View.VISIBLE) {
                            MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    webView.setVisibility(View.VISIBLE);
                                }
                            }, 250);
                        }
                    }
                });
            } else if (cmd.equalsIgnoreCase("modalReset")) {
                // The page asks to be closed; dismiss runs on the main thread and fires
                // onLoadFinish once.
                if (!activity.isFinishing()) {
                    MainThreadHandler.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    });
                }
            } else if (cmd.equalsIgnoreCase("init")) {
                // Describes the device to the page as an object literal. deviceType is "Tablet"
                // when screenSize is above 3 and "Phone" otherwise. uiLanguage joins the
                // normalized language to the lowercased country, so a country of "US" ends in
                // "-us". debug is always 0.
                String ExtendedParams = String.format(
                    "{systemName:'%s', deviceModel:'%s', deviceType:'%s', deviceName:'%s', osVer:'%s', " +
                        "manufacturer:'%s', debug:'%s', applycss:'%s', uiLanguage:'%s' }",
                    "Android",
                    Build.MODEL,
                    DisplayUtils.screenSize > 3 ? "Tablet" : "Phone",
                    Build.DISPLAY,
                    Build.VERSION.RELEASE,
                    Build.MANUFACTURER,
                    0,
                    AppContainer.peekInstance().getAppContext().getString(StringIds.applyCss),
                    LanguageInfo.normalizeLanguage(Locale.getDefault().getLanguage()) + "-"
                        + Locale.getDefault().getCountry().toLowerCase());
                runJavaScript("TextViewAPI.Init(" + ExtendedParams + ")");
                // Tells the page which base URL to use for the current service.
                runJavaScript(String.format(
                    "TextViewAPI.SetUrlsProvider({serviceUrl:'%s'})",
                    ResourceCategory.onlineView.getBaseUrl(service)));
                // IsDeviceAccount is 1 when there is no service or it is a device account.
                // SFisDisabled is 0 only when the feature flag is on, an issue exists, it is not
                // smartflow-disabled and getEnableSmart is true; any other case sends 1.
                // allowDeviceAccountSharing is always 0.
                runJavaScript(String.format(
                    "TextViewAPI.Parameters({ IsDeviceAccount:%s, noEventStream:1, SFisDisabled:%s, enableOpinions:%s, " +
                        "allowDeviceAccountSharing: %s})",
                    (service == null || service.isDeviceAccount() ? "1" : "0"),
                    (AppContainer.peekInstance().getCoreServices().getFeatureFlags().isSmartFlowEnabled()
                        && issue != null && !issue.isSmartflowDisabled() && issue.getEnableSmart() ? "0" : "1"),
                    (AppContainer.peekInstance().getCoreServices().getFeatureFlags().isOpinionEnabled() ? "1" : "0"),
                    "0"
                ));
                // Hands the page's share menu item over to native code and turns on email,
                // Facebook and Twitter sharing.
                runJavaScript("TextViewAPI.contextMenuOverride('share')");
                runJavaScript("TextViewAPI.ActionsConfig({" +
                    "config: {" +
                    "native: {" +
                    "sharing: {email: true, facebook:true, twitter:true}}}})");

                // Registers each external system id so the page can offer it, and the page later
                // answers with "externalAuthentication" and one of these ids as the provider.
                for(ExternalSystem system : AppContainer.peekInstance().getTranslationProvider().getSystems()) {
                    runJavaScript(String.format("TextViewAPI.registerExternalAuthentication('%s')", system.getId()));
                }
            } else if (cmd.equalsIgnoreCase("ready")) {
                // The page has loaded. Send the issue and action config when there is an issue,
                // then the online state; sendOnlineState sets stateReady, which is what releases
                // the waiting entry points.
                if (issue != null) {
                    sendInitIssue(actionsConfig);
                }
                sendOnlineState(false);
            } else if (cmd.equalsIgnoreCase("updateOnlineState")) {
                // Passes refresh=true so the auth ticket and preloaded feed are requested again
                // rather than reused.
                sendOnlineState(true);
            } else if (cmd.equalsIgnoreCase("copy")) {
                // Sent after the page copies text; the listener is told through onDismiss.
                if (callbacks != null) {
                    MainThreadHandler.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onDismiss();
                        }
                    });
                }
            } else if (cmd.equalsIgnoreCase("share") || cmd.startsWith("share.")) {
                // With tokens, the page is asked for its waiting data, which is sent back through
                // jwindow.share. The type drops the "share." prefix, so "share.email" becomes
                // "email" and a plain "share" stays "share". Without tokens the article from the
                // last context menu is shared.
                if (params.containsKey("tokens")) {
                    runJavaScript("jwindow.share('"
                        + cmd.replace("share.", "")
                        + "',TextViewAPI.getWaitingData('" + params.get("tokens") + "'))");
                } else {
                    MainThreadHandler.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ArticleActions.shareArticle(activity, service, article);
                        }
                    });
                }
            } else if (cmd.equalsIgnoreCase("listen")) {
                // Relayed to the listener as onBack.
                if (callbacks != null) {
                    MainThreadHandler.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onBack();
                        }
                    });
                }
            } else if (cmd.equalsIgnoreCase("print")) {

            } else if (cmd.equalsIgnoreCase("textview")) {
                // Relayed to the listener as onArticleDeleted with a null argument.
                if (callbacks != null) {
                    MainThreadHandler.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onArticleDeleted(null);
                        }
                    });
                }
            } else if (cmd.equalsIgnoreCase("pageview")) {
                // An issue id that differs from the current issue opens that issue, using its
                // first four characters as the cid, for example "1234..." gives cid "1234". A
                // library copy opens in the reader at the given article and page; otherwise the
                // publication opens by cid with a yyyy-MM-dd date taken from ids longer than four
                // characters. Same-issue and article-only views fall through to
                // onArticleDeleted(null).
                if (params.containsKey("artid") || params.containsKey("issueid")) {
                    final String articleId = params.get("artid");
                    String issueId = params.get("issueid");
                    String page = params.get("page");
                    String listIndex = params.get("listIndex");
                    // The match against the current issue is case-sensitive, while the library
                    // lookup below ignores case.
                    if (!TextUtils.isEmpty(issueId) && (issue == null || !issue.getIssueId().equals(issueId))) {
                        final String cid = issueId.substring(0, 4);

                        Publication publication = AppContainer.peekInstance().getCatalogMetaProvider().findByCid(cid);
                        // The list index is reported to the permissions adapter only when it is
                        // present and the cid matches a catalog publication.
                        if (!TextUtils.isEmpty(listIndex) && publication != null) {
                            AppContainer.peekInstance().getPermissionsAdapter().onPermissionResult(activity, Integer.parseInt(listIndex), publication.getSlugOrCid());
                        }

                        MyLibraryItem librarayItem = AppContainer.peekInstance().getLibrary().findByKeyIgnoreCase(issueId);
                        if (librarayItem != null) {
                            Intent intent = AppContainer.peekInstance().getThemeHolder().getReaderIntent(librarayItem);
                            intent.putExtra("article_id", articleId);
                            intent.putExtra("page_number", page);
                            activity.startActivity(intent);
                        } else {
                            String issueDate = null;
                            if (issueId.length() > 4) {
                                Date d = com.evsanor.pressreader.android.core.article.Issue.extractDate(issueId);
                                if (d != null) {
                                    issueDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
                                }
                            }
                            final String finalIssueIssueDate = issueDate;
                            MainThreadHandler.getMainHandler().post(() -> openIssue(cid, finalIssueIssueDate));
                        }
                        // Returning here skips the listener callback at the end of the branch,
                        // because navigation has already started.
                        return;
                    }
                }
                if (callbacks != null) {
                    MainThreadHandler.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onArticleDeleted(null);
                        }
                    });
                }
            } else if (cmd.equalsIgnoreCase("showCatalog")) {
                // Posted because showCatalog destroys the dialog, which must happen on the main
                // thread.
                MainThreadHandler.getMainHandler().post(() -> showCatalog());
            } else if (cmd.equalsIgnoreCase("startSearch")) {
                // Round trip: the page's waiting data for these tokens comes back through
                // jwindow.getResults with type "startSearch".
                runJavaScript("jwindow.getResults('startSearch', TextViewAPI.getWaitingData('" + params.get("tokens") + "'))");
            } else if (cmd.equalsIgnoreCase("bookmarked")) {
                // Ignored unless an article id is present; handleBookmark reads the rest of the
                // map.
                if (params.containsKey("artid")) {
                    MainThreadHandler.getMainHandler().post(() -> handleBookmark(params));
                }
            } else if (cmd.equals("signIn")) {
                // Posted to the main thread because signIn destroys the popup and starts a new
                // screen.
                MainThreadHandler.getMainHandler().post(() -> signIn());
            } else if (cmd.equals("showUserProfileView")) {
                // Same round trip as "startSearch"; getResults turns the data into a SearchQuery
                // passed to onSearchResult.
                runJavaScript("jwindow.getResults('showUserProfileView', TextViewAPI.getWaitingData('" + params.get("tokens") + "'))");
            } else if (cmd.equals("hotzonestatuschanged")) {
                // Refreshes network status only when the page's status number differs from the
                // provider's sponsorship value, so repeated reports of the same status trigger
                // nothing.
                if(AppContainer.peekInstance().getNetworkProvider().getState().sponsorship !=
                    Integer.valueOf(params.get("status")).intValue()) {
                    AppContainer.peekInstance().getNetworkProvider().refreshStatus();
                }
            } else if (cmd.equals("articleCommentsCountUpdate")) {
                // Passes the article id and new comment count on to the listener on the main
                // thread.
                if (callbacks != null) {
                    MainThreadHandler.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onCommentsCountChanged(params.get("artid"), Integer.valueOf(params.get("count")));
                        }
                    });
                }
            } else if (cmd.equals("opinionAdded")) {
                // Runs only when a listener is attached, since handleOpinion calls it without a
                // null check.
                if (callbacks != null) {
                    MainThreadHandler.getMainHandler().post(() -> handleOpinion(params));
                }
            } else if (cmd.equals("showOpinionView")) {
                // The page's data returns through getResults with type "showOpinionView", which
                // reads its "opinion" field.
                runJavaScript("jwindow.getResults('showOpinionView', TextViewAPI.getWaitingData('" + params.get("tokens") + "'))");
            } else if(cmd.equals("externalAuthentication")) {
                // Finds the external system by provider id. An authtype of "signup" starts
                // authentication with the sign-up flag set, and any other value, or none, signs
                // out. authService is stored so onActivityResult can later pass that flow's
                // results to it.
                String systemId = params.get("provider");
                authService = AppContainer.peekInstance().getTranslationProvider();
                disposables.add(authService.getSystem(systemId).subscribe(new Consumer<ExternalSystem>() {
                    @Override
                    public void accept(ExternalSystem externalSystem) {
                        if("signup".equals(params.get("authtype"))) {
                            externalSystem.authenticate(activity, service, true, null,
                                new ExternalSystem.AuthCallback(){});
                        }
                        else {
                            externalSystem.signOut(activity, service,
                                new ExternalSystem.AuthCallback(){});
                        }
                    }
                }));
            } else if(cmd.equals("showAccount")) {
                // Opens the account screen on the nested router, leaving the popup in place.
                MainThreadHandler.getMainHandler().post(() -> showAccount());
            } else if (cmd.equals("openUrlInExternalBrowser")) {
                // A URL that no app can open is ignored without a message.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(params.get("url")));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
            else if (cmd.equals("pagesetupdated")) {
                callbacks.onLoadStart();
            }
            else if (cmd.equals("documentview")) {
                // Opens only when a documentId is present and non-empty; listIndex may be null and
                // is passed on as is.
                if (params.containsKey("documentId")) {
                    String documentId = params.get("documentId");
                    String listIndex = params.get("listIndex");

                    if (!TextUtils.isEmpty(documentId)) {
                        MainThreadHandler.getMainHandler().post(() -> openDocument(documentId, listIndex));
                    }
                }
            }
        }

        /**
         * The bookmark id is passed only when the action is "added". For {artid: 7, action:
         * removed} the listener gets onUrlChanged("7", null).
         */
        private void handleBookmark(Map params) {
            callbacks.onUrlChanged((String) params.get("artid"),
                "added".equals(params.get("action")) ? (String) params.get("bookmarkId") : null);
        }

        /**
         * Destroys the popup and opens sign-in with request code 2008 on the first router of the
         * host activity, which must be an ActivityResultRouter for the cast to work. A cancelled
         * result for that same code comes back through onActivityResult.
         */
        private void signIn() {
            SmartPopupWindow.this.destroy();
            ActivityResultRouter appRouter = (ActivityResultRouter) ScreenNavigator.findActivity(activity);
            AppContainer.peekInstance().getThemeHolder().showSignIn(appRouter.getFirstRouter(), 2008);
        }

        /**
         * Wraps the page's webName in an Opinion for the listener.
         */
        private void handleOpinion(Map params) {
            callbacks.onOpinion(Opinion.withWebName((String) params.get("webName")));
        }

        private void showAccount() {
            Router router = getMainRouter();
            AppContainer.peekInstance().getThemeHolder().showAccount(router);
        }

        /**
         * The Intent only carries the document id and list index as extras for showDocument; it is
         * never started.
         */
        private void openDocument(String documentId, String listIndex) {
            Router router = getMainRouter();
            Intent intent = new Intent();
            intent.putExtra("document_id", documentId);
            intent.putExtra("list_index", listIndex);

            AppContainer.peekInstance().getThemeHolder().showDocument(router, intent);
        }

        /**
         * Target of the script built for "share" with tokens. The type argument is not read; the
         * page data goes straight to handleIncomingShare, and any Throwable is logged so it never
         * reaches the WebView's bridge thread.
         */
        @JavascriptInterface
        public void share(final String type, final String jsonArgs) {
            try {
                ArticleActions.handleIncomingShare(activity, service, jsonArgs);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * Receives page data that a command asked for by type. Nothing happens without a listener.
         * JSON parse errors are logged, and in the "startSearch" case the listener still gets the
         * query as it stood before the merge.
         */
        @JavascriptInterface
        public void getResults(final String type, final String jsonArgs) {
            if (callbacks != null) {
                MainThreadHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if ("startSearch".equals(type)) {
                            if (searchQuery == null) {
                                searchQuery = new SearchQuery();
                            }
                            try {
                                searchQuery.merge(new JSONObject(jsonArgs));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbacks.onSearchOpen(searchQuery);
                            // Updates the native search view without submitting it (false) and
                            // hides the keyboard, so the search view shows the page's query.
                            if (searchView != null) {
                                searchView.setQuery(searchQuery.getQuery(), false);
                                searchView.hideKeyboard();
                            }
                        } else if ("showUserProfileView".equals(type)) {
                            try {
                                SearchQuery query = new SearchQuery();
                                query.merge(new JSONObject(jsonArgs));
                                callbacks.onSearchResult(query);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if ("showOpinionView".equals(type)) {
                            try {
                                JSONObject params = new JSONObject(jsonArgs);
                                callbacks.onOpinion(Opinion.withWebName(params.getString("opinion")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Optional; without it a "startSearch" result still reaches the listener but no search view is
     * updated.
     */
    public void setSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    /**
     * Until stateReady is set, shows the progress dialog and calls itself again every 250 ms with
     * the same arguments until the state is ready or the popup is dismissed. Coordinates are
     * divided by display density to get CSS pixels: x = 300 at density 2.0 becomes 150. A null
     * article is sent as the literal null.
     */
    public void showContextMenu(final Article article, final Issue issue, final boolean isRightClick, final int x, final int y, final String url, final int mask) {
        if (!stateReady) {
            showProgressDialog();
            MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!dismissed) {
                        showContextMenu(article, issue, isRightClick, x, y, url, mask);
                    }
                }
            }, 250);
            return;
        }

        // Only the first call shows the dialog; the WebView stays invisible until the page sends
        // "modalSet".
        if (pendingShow && !this.isShowing() && !activity.isFinishing()) {
            this.show();
            webView.setVisibility(View.INVISIBLE);
        }
        sendOnlineState(false);
        final String articleJson = article != null ? ArticleUtils.buildArticleJson(article, url).toString() : "null";
        runJavaScript(String.format("TextViewAPI.ShowContextMenu(%s ,{ x:%s, y:%s }, %s)",
            articleJson,
            (int) (x * 1.f / DisplayUtils.density),
            (int) (y * 1.f / DisplayUtils.density),
            mask));
        // Enables the page's "listen" item only when the article's own ActionsConfig allows
        // listening.
        if (article != null) {
            runJavaScript(String.format(
                "TextViewAPI.enableContextMenuItem('listen', %s)",
                ActionsConfig.fromArticleInfo(article, service).listening ? 1 : 0));
        }
        // Stored after the scripts are queued, so a later "share" without tokens shares this
        // article.
        this.article = article;
    }

    /**
     * Same readiness wait as showContextMenu, but shows the dialog whenever it is hidden, whatever
     * pendingShow holds. Each call starts a new SearchQuery from the text, and the page opens the
     * dialog 500 ms later.
     */
    public void showAdvSearchDialog(final String query) {
        if (!stateReady) {
            showProgressDialog();
            MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!dismissed) {
                        showAdvSearchDialog(query);
                    }
                }
            }, 250);
            return;
        }

        if (!this.isShowing() && !activity.isFinishing()) {
            this.show();
            webView.setVisibility(View.INVISIBLE);
        }
        sendOnlineState(false);
        searchQuery = new SearchQuery(query);
        runJavaScriptDelayed(String.format("TextViewAPI.ShowAdvSearchDialog(%s)",
            searchQuery.toString()), 500);
    }

    /**
     * Opens the context menu with no article or issue; the vertical and local flags are not used.
     */
    @Override
    public void loadPage(int x, int y, String url, int mask, boolean isRightClick, boolean vertical, boolean local) {
        showContextMenu(null, null, isRightClick, x, y, url, mask);
    }


    /**
     * Same as loadPage, but with an article, and never treated as a right click.
     */
    @Override
    public void openPageAt(Article article, Issue issue, int x, int y, String url, int mask) {
        showContextMenu(article, issue, false, x, y, url, mask);
    }

    @Override
    public void openPage(Article article, int pageNumber, Issue issue) {
        // DO NOTHING
    }

    /**
     * Sends the issue and action config to the page again, or an empty config when there is no
     * issue.
     */
    @Override
    public void reset() {
        sendInitIssue(actionsConfig);
    }

    /**
     * Opens comment entry for the article; comment must not be null because its key is read here.
     */
    @Override
    public void openArticleMode(Article article, Comment comment) {
        openLink(article, comment.getCommentKey());
    }

    /**
     * Same readiness wait as the other entry points. The text is shown in the page's
     * invalid-subscription dialog, quoted as a JSON string, so a null query arrives as the string
     * "null".
     */
    @Override
    public void setQuery(final String query) {
        if (!stateReady) {
            showProgressDialog();
            MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!dismissed) {
                        setQuery(query);
                    }
                }
            }, 250);
            return;
        }

        if (!this.isShowing() && !activity.isFinishing()) {
            this.show();
            webView.setVisibility(View.INVISIBLE);
        }
        sendOnlineState(false);
        runJavaScript("TextViewAPI.showInvalidSubscriptionDialog(" + JSONObject.quote(String.valueOf(query)) + ")");
    }

    /**
     * Same readiness wait and first-show rule as showContextMenu. The page's comment input opens
     * 500 ms later, and the article view is reported to the permissions adapter straight away.
     */
    @Override
    public void openLink(final Article article, final String commentKey) {
        if (!stateReady) {
            showProgressDialog();
            MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!dismissed) {
                        openLink(article, commentKey);
                    }
                }
            }, 250);
            return;
        }
        if (pendingShow && !this.isShowing() && !activity.isFinishing()) {
            this.show();
            webView.setVisibility(View.INVISIBLE);
        }
        sendOnlineState(false);
        runJavaScriptDelayed(String.format("TextViewAPI.ShowCommentInput(%s)",
            ArticleUtils.buildArticleJson(article, null)), 500);
        AppContainer.peekInstance().getPermissionsAdapter().viewArticle(activity, article);
    }

    @Override
    public void setFlags(boolean hasComments, boolean isZoomEnabled) {
        // DO NOTHING
    }

    /**
     * Sends each result to the external-auth repository if one was used, then to the file chooser.
     * A cancelled result for code 2008, the sign-in request, also tells the page that
     * authentication was cancelled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        if (authService != null) {
            disposables.add(authService.dispatchActivityResult(requestCode, resultCode, dataIntent));
        }

        if (chromeClient != null) {
            chromeClient.onActivityResult(requestCode, resultCode, dataIntent);
        }

        if (requestCode == 2008
            && resultCode == Activity.RESULT_CANCELED) {
            sendAuthCancelled();
        }
    }

    @Override
    public ActionsConfig getActionsConfig() {
        return actionsConfig;
    }

    @Override
    public void attachView(View view) {
    }

    /**
     * putOpt leaves out null values, so the page gets only the fields the issue has, and language
     * and smartVersion only when issue info exists. The config's string form is run as a script
     * after InitIssue, even when building the JSON failed.
     */
    private void sendInitIssue(ActionsConfig actionsConfig) {
        if (issue != null) {
            try {
                JSONObject InitIssue = new JSONObject();
                InitIssue.putOpt("id", issue.getIssueId());
                InitIssue.putOpt("mid", issue.getMessageId());
                InitIssue.putOpt("isRadioAvailable", issue.isRadioSupported() ? 1 : 0);
                if (issue.getIssueInfo() != null) {
                    InitIssue.putOpt("language", issue.getIssueInfo().getLanguage());
                    InitIssue.putOpt("smartVersion", issue.getIssueInfo().getSmartVersion());
                }
                InitIssue.putOpt("title", issue.getTitle());
                runJavaScript(String.format("TextViewAPI.InitIssue(%s)", InitIssue.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            runJavaScript(actionsConfig.toString());
        } else {
            runJavaScript("TextViewAPI.ActionsConfig({})");
        }
    }

    /**
     * With no network, or in offline mode, the page is told it is offline and stateReady is set at
     * once. Otherwise a background task requests an auth ticket and preloaded feed. A non-empty
     * ticket sends an online state with the ticket, local-server flag and any feed; an empty
     * ticket or any thrown error sends offline.
     */
    private void sendOnlineState(boolean refresh) {
        if (!NetworkMonitor.isNetworkConnected() || AppContainer.peekInstance().getCoreServices().getAppMode().isOfflineMode()) {
            runJavaScript("TextViewAPI.SetOnlineState({state:'offline'})");
            stateReady = true;
            return;
        }
        TaskExecutor.getShared().execute(new TaskExecutor.CancellableTask("SmartPopupWindow updateNetworkState") {
            @Override
            public void run() {
                // This return comes before the try, so a finishing activity leaves stateReady
                // unchanged.
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    String ticket = AuthService.requestAuthTicket(refresh, service);
                    JsonElement preloadFeed = HomeFeedApi.getPreloadedFeed(refresh, service);
                    if (!TextUtils.isEmpty(ticket)) {
                        JSONObject data = new JSONObject();
                        try {
                            data.putOpt("state", "online");
                            data.putOpt("localserver", service.isOffline());
                            data.putOpt("ticket", ticket);
                            if (preloadFeed != null) {
                                data.putOpt("preload", preloadFeed);
                            }
                            runJavaScript(String.format("TextViewAPI.SetOnlineState(%s)", data.toString()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        runJavaScript("TextViewAPI.SetOnlineState({ state:'offline'})");
                    }
                } catch (Throwable throwable) {
                    runJavaScript("TextViewAPI.SetOnlineState({ state:'offline'})");
                } finally {
                    // Set in finally so the waiting entry points stop polling whatever the outcome
                    // of the ticket request.
                    stateReady = true;
                }
            }
        });
    }

    /**
     * A service no longer held by the account is cleared first. A service still in the filtered
     * list is kept. Otherwise the default service is chosen, then the only signed-in service if
     * there is exactly one, then the first available service; with none, service stays null.
     */
    private void updateSelectedService(boolean isServicesChanged) {
        if (!AppContainer.peekInstance().getAccount().getAllServices().contains(service)) {
            service = null;
        }
        // Taken after a stale service has been cleared, so replacing a removed service A with B
        // counts as a change from null to B.
        Service oldService = service;
        try {
            List<Service> availableServices = AppContainer.peekInstance().getSubscriptionsProvider().getFilteredServices(true);
            if (availableServices.contains(service)) {
                return;
            }

            Service selectedService = AppContainer.peekInstance().getAccount().getDefaultService();
            if (selectedService != null) {
                service = selectedService;
            } else {
                List<Service> signedServices = new ArrayList<>(AppContainer.peekInstance().getAccount().getAllServices());
                if (signedServices.size() == 1) {
                    service = signedServices.get(0);
                } else if (availableServices.size() > 0) {
                    service = availableServices.get(0);
                }
            }
        } finally {
            // Runs on every exit, including the early return, where nothing has changed. The page
            // is updated only when a new non-null service was chosen because of a services change.
            if (oldService != service && service != null && isServicesChanged) {
                runJavaScript(String.format("TextViewAPI.Parameters({ IsDeviceAccount:%s})", (service == null || service.isDeviceAccount() ? "1" : "0")));
                sendOnlineState(false);
            }
        }
    }

    //region ServicesConsumer
    @Override
    public void accept(List<Service> services) {
        // The list itself is not used; updateSelectedService reads the current services from the
        // account and subscriptions provider.
        updateSelectedService(true);
    }
    //endregion

    private void runJavaScript(final String script) {
        // Callable from any thread, including the bridge and the TaskExecutor, because the WebView
        // is only touched in the posted runnable. Scripts are dropped once the activity is
        // finishing.
        if (activity.isFinishing()) {
            return;
        }
        Logger.log(SmartPopupWindow.class.getSimpleName(), "runJavaScript:" + script);
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    // Before KitKat, evaluateJavascript is not available, so the script runs
                    // through a javascript: URL instead.
                    webView.loadUrl(String.format("javascript:%s;", script));
                } else {
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }

    /**
     * Checks once before waiting; runJavaScript checks again when the delay ends, so a script does
     * not run if the activity began finishing in between.
     */
    private void runJavaScriptDelayed(final String script, int delay) {
        if (activity.isFinishing()) {
            return;
        }
        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runJavaScript(script);
            }
        }, delay);
    }

    /**
     * Keeps one listener; a second call replaces the first.
     */
    @Override
    public void addListener(ArticleListener callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Clears subscriptions, removes the bridge so the page can no longer call Java, loads a blank
     * page and dismisses. Each WebView step catches its own errors so the later steps still run.
     */
    @Override
    public void destroy() {
        disposables.clear();
        try {
            webView.removeJavascriptInterface("jwindow");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            webView.loadUrl("about:blank");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        dismiss();
    }

    /**
     * super.dismiss runs on every call, but hiding the page dialogs and notifying onLoadFinish
     * happen once per showing, guarded by dismissed. Setting dismissed also stops any pending 250
     * ms retries.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (!dismissed) {
            dismissed = true;
            runJavaScript("TextViewAPI.HideAllDialogs()");
            if (callbacks != null) {
                callbacks.onLoadFinish();
            }
        }
    }

    /**
     * Clears dismissed so a dialog shown again can be dismissed with its side effects, and clears
     * pendingShow for good.
     */
    @Override
    public void show() {
        super.show();
        pendingShow = false;
        dismissed = false;
    }
}
