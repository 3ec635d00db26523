/*
 * Drives a JavaScript reading interface hosted in a WebView. It loads a local HTML entry file,
 * registers a bridge object named "jwindow", and takes commands from the page as query strings
 * through jwindow.call, which handleRequest and handleCommand dispatch. Native replies go back
 * through runJavaScript, which posts each script to the main thread; view-switch scripts wait in
 * pendingScripts until a SetOnlineState script has run. The page drives startup: loadPage, then
 * "init" (sendInit, which ends with the online state), then "ready" (sendInitialState), then
 * "gettoc" (table of contents, which sets dataLoaded). Flags set along the way gate later calls,
 * many of which retry with delayed posts, and destroy stops all of it.
 */
package com.evsanor.pressreader.android.reading.smartflow;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.BinderThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bluelinelabs.conductor.Router;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.DimenIds;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.articleview.ActionsConfig;
import com.evsanor.pressreader.android.articleview.ArticleSource;
import com.evsanor.pressreader.android.auth.AuthorizationDialog;
import com.evsanor.pressreader.android.auth.ExternalSystem;
import com.evsanor.pressreader.android.auth.ExternalSystemRepository;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.IssueOrderHelper;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.articlexml.ArticleParser;
import com.evsanor.pressreader.android.core.article.IssueLayout;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.article.ReadingPosition;
import com.evsanor.pressreader.android.core.autotranslate.AutoTranslationCoordinator;
import com.evsanor.pressreader.android.core.analytics.tracker.GoogleAnalyticsTracker;
import com.evsanor.pressreader.android.core.analytics.tracker.HttpTracker;
import com.evsanor.pressreader.android.core.analytics.tracker.TrackerConfig;
import com.evsanor.pressreader.android.core.catalog.LanguageInfo;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.ArticleRequests;
import com.evsanor.pressreader.android.core.net.AuthService;
import com.evsanor.pressreader.android.core.net.HomeFeedApi;
import com.evsanor.pressreader.android.core.resources.ResourceCategory;
import com.evsanor.pressreader.android.core.share.ArticleActions;
import com.evsanor.pressreader.android.core.utils.ArticleImageUtils;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.util.images.ImageCache;
import com.evsanor.pressreader.android.util.url.UrlQueryParser;
import com.evsanor.pressreader.android.mylibrary.IssueOpenRequest;
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo;
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.reading.nativeflow.events.FlowEvents;
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection;
import com.evsanor.pressreader.android.search.SearchController;
import com.evsanor.pressreader.android.search.SearchDatabase;
import com.evsanor.pressreader.android.search.SearchQuery;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import pdf.odyssey.PdfDocumentController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls the SmartFlow web view content.
 */

public class ArticleHtmlController implements ServiceReachabilityChecker.ServicesConsumer {
    /**
     * Resolved from the WebView's context in the constructor and used for dialogs, intents, string
     * lookups and navigation routers.
     */
    private final BaseActivity activity;
    @NonNull
    private final WebView webView;
    /**
     * Its getFile override resolves page images through pdfController and issueContent. Its path
     * is sent to the page as ThumbsPath and embedded in every article JSON that toArticleJson
     * builds.
     */
    private final ImageCache thumbsCache;
    @Nullable
    public final MyLibraryItem issue;
    @Nullable
    private final IssueLayout issueContent;
    @Nullable
    private Service service;
    /**
     * Registered under the name "jwindow", so every script that calls jwindow.* lands in this
     * object's methods.
     */
    private final JsBridge jsBridge = new JsBridge();
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the controller. Listener callbacks and the delayed polling retries are posted here.
     */
    private final Handler mainHandler = new Handler();
    @Nullable
    private List<Article> searchResults;
    @Nullable
    private ArticleHtmlListener listener;
    @Nullable
    private Article currentArticle;
    @Nullable
    private String articleId;
    @Nullable
    private String highlightText;
    /**
     * Guarded by its own monitor. It can be filled from a computation thread (loadPage) or from
     * the bridge thread (loadTocWhenReady), and whichever call runs first builds it.
     */
    private final TocData tocCache = new TocData();
    /**
     * Set once the table of contents has been pushed. Page jumps, article jumps and dynamic
     * article info wait for it.
     */
    private boolean dataLoaded;
    /**
     * Set by the page's "init" command. updateOnlineState does nothing before then, so network
     * changes that come earlier are ignored.
     */
    private boolean initialized;
    /**
     * Once true, runJavaScript, handleCommand and handleRequest return early, which also ends the
     * polling loops that go through them.
     */
    private boolean destroyed;
    /**
     * Set by the "ready" command and cleared by loadPage. showView and startStopReadingStats poll
     * every 500 ms until it is set.
     */
    private boolean ready;
    /**
     * Written on the main thread when a SetOnlineState script runs and never cleared. From then on
     * queued scripts drain, and runOrQueueScript runs scripts directly.
     */
    private boolean onlineStateSet;
    /**
     * Navigation depth reported by the page through updateUI. Back presses go to the page's own
     * history while it is above 1.
     */
    private int depth = 1;
    private ViewMode view;
    /**
     * View-switch scripts held until the online state has been sent. The list is synchronized on
     * itself because the bridge thread and the main thread both touch it.
     */
    private final List<String> pendingScripts = new ArrayList<>();
    private Runnable pendingHighlight;
    private Runnable pendingPageJump;
    private Timer timer;
    private boolean textViewUpdated;
    /**
     * Scheduled 5 seconds after a text view update. It requests tooltip positions only if the tips
     * are still not dismissed by then.
     */
    private Runnable tooltipCheck = () -> checkTooltips();
    @Nullable
    private ExternalSystemRepository externalAuth;
    @Nullable
    private FileChooserClient chromeClient;
    /**
     * Network-change subscription. Each change re-sends the online state, and the subscription is
     * disposed in destroy.
     */
    private final Disposable subscription;
    private boolean translationEnabled = false;
    @Nullable
    private PdfDocumentController pdfController;

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Tip keys, two of which shouldAutoHideTooltips checks.
     */
    public static String[] invisibilityKeys = new String[]{
            "smartflow_expand_gestures_invisibility",
            "smartflow_action_menu_invisibility",
            "smartflow_bookmark_invisibility",
            "smartflow_switch_pageview_invisibility"
    };

    /**
     * The order matters: the thumbs cache and issue fields come first because the service lookup
     * and the WebView setup use them. The network callback calls updateOnlineState(false), which
     * stays a no-op until the page sends "init". When no service comes from the issue,
     * refreshService(false) picks one without pushing anything, since no page is loaded yet.
     */
    public ArticleHtmlController(@NonNull WebView webView, @NonNull ArticleSource source, @NonNull ViewMode viewMode) {
        this.webView = webView;
        activity = (BaseActivity) ScreenNavigator.findActivity(webView.getContext());
        thumbsCache = new ImageCache() {
            @Nullable
            @Override
            protected File getFile(String url) {
                // Reads pdfController and issueContent at call time, so a controller passed in
                // later through setPdfController is picked up.
                return ArticleImageUtils.getPageImageFromQuery(pdfController, issueContent, url);
            }
        };
        thumbsCache.init();
        issue = source.item;
        articleId = source.url;
        issueContent = issue != null ? issue.getLayout() : null;
        view = viewMode;
        if (issue != null) {
            service = AppContainer.peekInstance().getAccount().getServiceOrDefault(issue.getServiceName());
        }

        disposables.add(AppContainer.peekInstance().getSubscriptionsProvider().observeServices(this));
        AutoTranslationCoordinator coordinator = AppContainer.peekInstance().getRemoteConfig();
        // The field is seeded from the current value, so sendInitialState has a value even when no
        // change is ever emitted. Later emissions go through setTranslationEnabled to the page.
        translationEnabled = coordinator.isEnabled().getValue();
        disposables.add(coordinator.isEnabled().subscribe(this::onTranslationChanged));

        if (service == null) {
            refreshService(false);
        }
        setUpWebView();
        subscription = NetworkMonitor.subscribeToConnectionChanges(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean online) {
                updateOnlineState(false);
            }
        });
    }

    /**
     * find cached article object or lookup for article in issue
     */
    @Nullable
    private Article findArticle(@Nullable String articleUrlOrArticleName) {
        // The current article is checked first against its name, display name and URL, which saves
        // a layout search. If it doesn't match, the issue layout is searched, but only for a
        // non-empty key; with no layout the result is null.
        Article activeArticle = currentArticle;
        if (activeArticle != null &&
                (activeArticle.getName().equals(articleUrlOrArticleName) ||
                        activeArticle.getDisplayName().equals(articleUrlOrArticleName) ||
                        activeArticle.getUrl().equals(articleUrlOrArticleName))) {
            return currentArticle;
        } else if (issueContent != null && !TextUtils.isEmpty(articleUrlOrArticleName)) {
            return issueContent.findArticle(articleUrlOrArticleName);
        }
        return null;
    }

    public Article getCurrentArticle() {
        return currentArticle;
    }

    public String getHighlightText() {
        return highlightText;
    }

    public ImageCache getThumbsCache() {
        return thumbsCache;
    }

    public ViewMode getViewMode() {
        return view;
    }

    private void onTranslationChanged(Boolean enabled) {
        setTranslationEnabled(enabled);
    }

    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The external-auth repository exists only after an "externalAuthentication" command has
        // run, and the file chooser only after setUpWebView.
        if (externalAuth != null) {
            disposables.add(externalAuth.dispatchActivityResult(requestCode, resultCode, data));
        }
        if (chromeClient != null) {
            chromeClient.onActivityResult(requestCode, resultCode, data);
        }
        // 1984 is the request code openSignIn passes to showSignIn, and result code 0 is
        // RESULT_CANCELED, so this reports a cancelled sign-in to the page.
        if (requestCode == 1984 && resultCode == 0) {
            onAuthCancelled();
        }
    }

    public void onBackPressed() {
        // While the page reports depth above 1, back is handled inside the page. Only at the top
        // level does the host get onGoBack.
        if (canGoBack()) {
            runJavaScript("TextViewAPI.Back()");
        } else if (listener != null) {
            listener.onGoBack();
        }
    }

    /**
     * Host callbacks. Some are posted to the main handler, but handleCommand calls others directly
     * on the bridge thread, such as onReady, onTextViewUpdated, onPageChanged, onBookmarked,
     * onCommentsCountUpdated, onPageSetUpdated and onTooltipElements.
     */
    public interface ArticleHtmlListener {
        void onGoBack();

        void onViewModeChanged(ViewMode mode);

        void onTitleChanged(String title, boolean hideTables);

        void onReady();

        void onTextViewUpdated();

        void onShowOnboarding(boolean fromStore);

        void onPageChanged();

        void onPageSetUpdated();

        void onListen(Article article);

        void onActiveControlUpdated(int top, int height);

        void onBookmarked(String articleUrl, String bookmarkId);

        void onCommentsCountUpdated(String articleId, int commentsCount);

        void onTooltipElements(TooltipRects rects);

        void onChangeMode(boolean downloadRequest);

        void onSearchTextUpdated(String newSearchText);
    }

    /**
     * The page can switch to only four of these by name (see parseViewMode). The others are set by
     * the host through the constructor or showView.
     */
    public enum ViewMode {
        SmartFlow,
        Search,
        TopNews,
        Bookmarks,
        @Deprecated
        Monitors,
        Opinion,
        Profile,
        Similar,
        None,
        Category,
        TextView
    }

    /**
     * Drops queued scripts of the same kind, then runs the script once the online state was sent
     * or queues it until then.
     */
    private void runOrQueueScript(String script, String scriptName) {
        synchronized (pendingScripts) {
            // The index advances only when nothing is removed, so adjacent matches are all caught.
            // For example, a queued "TextViewAPI.showTopNewsView()" is dropped when another script
            // named "showTopNewsView" arrives, so only the latest switch of each kind survives.
            for (int i = 0; i < pendingScripts.size(); ) {
                if (pendingScripts.get(i).contains(scriptName)) {
                    pendingScripts.remove(i);
                } else {
                    i++;
                }
            }
            // Read on the caller's thread while the main thread writes it. The lock on
            // pendingScripts keeps the check and the enqueue together with the drain step in
            // runJavaScript.
            if (onlineStateSet) {
                runJavaScript(script);
            } else {
                pendingScripts.add(script);
            }
        }
    }

    public void updateActiveControl() {
        // Round trip: the page measures the active element and hands the result to getResults
        // under the name 'updateActiveControl', which forwards top and height to the listener.
        runJavaScript("jwindow.getResults('updateActiveControl', TextViewAPI.getActiveElemetPosition())");
    }

    public void resetTopNews() {
        runJavaScript("TextViewAPI.resetTopNews()");
    }

    /**
     * WebView calls these methods on a background thread, not the main thread, so UI work is
     * posted to mainHandler. Most of them answer scripts built in handleCommand: a command carries
     * only tokens, native asks the page for TextViewAPI.getWaitingData(tokens), and the page
     * passes the data back into one of these methods.
     */
    private class JsBridge {
        @JavascriptInterface
        public void log(String text) {
            Logger.debug("ArticleHtmlController", text);
        }

        @JavascriptInterface
        public void call(final String url) {
            handleRequest(url);
        }

        @JavascriptInterface
        public void copyArticle(String articleJson) {
            ArticleUtils.showAlert(articleJson);
        }

        @JavascriptInterface
        public void updateUI(final String obj) {
            try {
                final JSONObject json = new JSONObject(obj);
                // optInt yields 0 when "deep" is missing, which makes canGoBack false.
                depth = json.optInt("deep");

                // Unknown or empty view names come back as null, so the current mode is kept. The
                // field is written here on the bridge thread and read later inside the posted
                // runnable.
                @Nullable ViewMode vm = parseViewMode(json.optString("viewName"));
                if (vm != null) {
                    view = vm;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            String titleBar = json.optString("titleBar");
                            // A literal "Home Feed" title from the page is swapped for the
                            // localized string. Other titles pass through unchanged.
                            if ("Home Feed".equalsIgnoreCase(titleBar)) {
                                titleBar = activity.getString(StringIds.home_feed);
                            }
                            // Tables are hidden only for the TopNews and Bookmarks views.
                            listener.onTitleChanged(titleBar, view == ViewMode.TopNews || view == ViewMode.Bookmarks);
                        }
                    }
                });
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void listen(final String articleJson) {
            // parseArticle returns null on malformed JSON, so a bad payload changes nothing.
            final Article article = parseArticle(articleJson);
            if (article != null) {
                setCurrentArticle(article, false);
                if (listener != null) {
                    mainHandler.post(() -> notifyArticleListen(article));
                }
            }
        }

        @JavascriptInterface
        public void share(String text, String tokens) {
            // Only the second argument is used. The share script built in handleCommand puts the
            // waiting data there and the share channel name in the first argument.
            mainHandler.post(() -> shareText(tokens));
        }

        @JavascriptInterface
        public void updateSearchText(final String text) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSearchTextUpdated(text);
                    }
                });
            }
        }

        @JavascriptInterface
        public void addReadingStats(String data) {
            AppContainer.peekInstance().getSecurityProvider().sendPages(3, data);
        }

        /**
         * Dispatches by name. Each name matches a script built elsewhere in this class that calls
         * jwindow.getResults with that name. Unknown names only produce the debug log line.
         */
        @JavascriptInterface
        public void getResults(String name, final String data) {
            Logger.debug("ArticleHtmlController", "getResult callback: " + name + ", Data: " + data);
            if ("shareEmail".equals(name)) {
                try {
                    ArticleActions.sendEmail(activity, new JsonParser().parse(data));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if ("getTooltipElements".equals(name)) {
                // Page coordinates are in CSS pixels and are scaled by density into view pixels,
                // with a fixed top offset. For example, x=10, y=20, density 2 and offset 30 give
                // left 20, top 70, and a 44-dp box ending at (108, 158). A bookmark box is 28×22
                // dp and ends at (76, 114). Kinds other than bookmark and readmore are dropped.
                if (!TextUtils.isEmpty(data)) {
                    try {
                        TooltipRects tooltipRects = new TooltipRects();
                        JSONArray array = new JSONArray(data);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject elemObj = array.getJSONObject(i);

                            String kind = elemObj.getString("kind");

                            Rect rect = new Rect(elemObj.getInt("x"), elemObj.getInt("y"), 0, 0);
                            // The compound assignment truncates the scaled float back to int.
                            rect.left *= DisplayUtils.density;

                            rect.top = (int) (rect.top * DisplayUtils.density
                                    + AppContainer.peekInstance().getAppContext().getResources().getDimensionPixelOffset(DimenIds.tooltip_top_offset));
                            rect.right = (int) (rect.left + DisplayUtils.density * 44);
                            rect.bottom = (int) (rect.top + DisplayUtils.density * 44);
                            if ("bookmark".equals(kind)) {
                                rect.right = (int) (rect.left + DisplayUtils.density * 28);
                                rect.bottom = (int) (rect.top + DisplayUtils.density * 22);
                                tooltipRects.bookmarkRects.add(rect);
                            } else if ("readmore".equals(kind)) {
                                tooltipRects.readMoreRects.add(rect);
                            }
                        }
                        if (listener != null) {
                            listener.onTooltipElements(tooltipRects);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("showCatalog".equals(name)) {
                try {
                    // Parsed on the bridge thread, so a malformed filter is dropped before
                    // anything is posted.
                    final JSONObject filter = new JSONObject(data);
                    mainHandler.post(() -> showCatalogFromJson(filter));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("updateActiveControl".equals(name)) {
                // The page sends the literal string "undefined" when it has no active element, and
                // that case is skipped.
                if (data != null && !"undefined".equals(data)) {
                    try {
                        final JSONObject json = new JSONObject(data);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onActiveControlUpdated(json.optInt("top"), json.optInt("height"));
                                }
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("analytics".equals(name)) {
                try {
                    JSONObject json = new JSONObject(data);
                    String type = json.optString("type");
                    // optString never returns null, so the switch is safe on a missing type.
                    // "event" is accepted but ignored, and only pageview names are tracked.
                    switch (type) {
                        case "event":
                            break;
                        case "pageview":
                            AppContainer.peekInstance().getPermissionsAdapter().trackScreen(json.getString("page"));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("apGa".equals(name)) {
                JsonObject json = new JsonParser().parse(data).getAsJsonObject();
                GoogleAnalyticsTracker.sendEvent(json.get("trackerId").getAsString(), json.get("page").getAsString());
            } else if ("apOjd".equals(name)) {
                JsonObject json = new JsonParser().parse(data).getAsJsonObject();
                HttpTracker.sendRequest(json.get("url").getAsString());
            }
        }

        private void shareText(@NonNull String text) {
            try {
                // service may still be null here when no account service has been chosen.
                ArticleActions.handleIncomingShare(activity, service, text);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private void notifyArticleListen(Article article) {
            listener.onListen(article);
        }

        private void showCatalogFromJson(JSONObject json) {
            // A missing filter becomes an empty search_text extra, while openCatalog leaves the
            // extra out entirely.
            Intent intent = new Intent().putExtra("search_text", json.optString("filter"));
            AppContainer.peekInstance().getThemeHolder().showCatalog(getRootRouter(), intent);
        }
    }

    public boolean canGoBack() {
        // The depth value comes only from the page's updateUI reports.
        return depth > 1;
    }

    public void clearHistory() {
        runJavaScript("TextViewAPI.clearHistory()");
    }

    /**
     * Matching ignores case. Empty or unrecognized names return null, so callers keep the current
     * mode.
     */
    private static ViewMode parseViewMode(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        } else if ("topnews".equalsIgnoreCase(value)) {
            return ViewMode.TopNews;
        } else if ("bookmarks".equalsIgnoreCase(value)) {
            return ViewMode.Bookmarks;
        } else if ("profile".equalsIgnoreCase(value)) {
            return ViewMode.Profile;
        } else if ("opinionstrend".equalsIgnoreCase(value)) {
            return ViewMode.Opinion;
        }
        return null;
    }

    @BinderThread
    private void handleRequest(final String query) {
        // Can be reached after destroy because the page may still call the bridge; it returns
        // early then.
        if (destroyed) {
            return;
        }
        Logger.debug("ArticleHtmlController", "requestFromHtmlView " + query);

        boolean isQueryCommand = (!query.startsWith("http://") && !query.startsWith("https://"));
        if (isQueryCommand) {
            Map<String, String> query_args = UrlQueryParser.parse(query);
            handleCommand(query_args.remove("cmd"), query_args);
        } else {
            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // An http(s) request is opened as an authorization page. Error, success and
                    // cancel all tell the page to re-check external auth, and onDone does nothing.
                    AuthorizationDialog dialog = new AuthorizationDialog(activity, query, new AuthorizationDialog.Callback() {
                        @Override
                        public void onError(String error) {
                            runJavaScript("TextViewAPI.processExternalAuth()");
                        }

                        @Override
                        public void onSuccess(Bundle data) {
                            runJavaScript("TextViewAPI.processExternalAuth()");
                        }

                        @Override
                        public void onCancel() {
                            runJavaScript("TextViewAPI.processExternalAuth()");
                        }

                        @Override
                        public void onDone() {

                        }
                    });

                    dialog.show();
                }
            });
        }
    }

    @Nullable
    private String buildPagesJson() {
        // Each page becomes an object with number, name, width, height and section. A page whose
        // fields fail to serialize is skipped. With no layout, the result is "[]".
        JSONArray result = new JSONArray();
        if (issueContent != null) {
            List<Page> pages = issueContent.getPages();
            for (Page page : pages) {
                JSONObject pageObj = new JSONObject();
                try {
                    pageObj.put("PageNumber", page.getNumber());
                    pageObj.put("PageName", page.getName());
                    pageObj.put("w", page.getBounds().width);
                    pageObj.put("h", page.getBounds().height);
                    pageObj.put("SectionName", page.getSection());
                    result.put(pageObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result.toString();
    }

    @Nullable
    private Router getRouter() {
        // Nearest router for the activity. Sign-in and issue lists use it, while catalog, account
        // and hub screens use the nested root router below.
        return ScreenNavigator.findRouter(activity);
    }

    @Nullable
    private Router getRootRouter() {
        return ScreenNavigator.findNestedRouter(activity);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setUpWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        webView.addJavascriptInterface(jsBridge, "jwindow");
        chromeClient = new FileChooserClient(activity);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // mailto links go to a mail app. http and https links ask for confirmation and
                // then open outside the app. Every other scheme, including file:, loads inside the
                // WebView.
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.startsWith("http") && activity != null) {
                    new AlertDialog.Builder(activity, StyleIds.alert_dialog)
                            .setTitle(StringIds.open_link_title)
                            .setMessage(activity.getString(StringIds.open_link_message, url))
                            .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(StringIds.open, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url));
                                        activity.startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).show();
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus is requested on down and up events when the view lacks it. Returning false
                // lets the WebView still handle the touch itself.
                boolean takeFocus = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            takeFocus = true;
                        }
                }
                if (takeFocus) {
                    v.requestFocus();
                }
                return false;
            }
        });
    }

    private void sendTocToView() {
        // Runs on the main thread, posted by loadTocWhenReady, and holds the TOC lock for its
        // whole run. Pages go first, then the article JSONs in batches, then dataLoadReady, and
        // the highlight is re-applied after 2 seconds.
        synchronized (tocCache) {
            runJavaScript("TextViewAPI.putTOCPages( " + tocCache.pageJson + " )");
            int batchSize = 20;
            int index = 0;
            int count = tocCache.articles.size();
            while (index < count) {
                try {
                    // Batches start at 20 articles. If building a batch's string runs out of
                    // memory, the batch size is halved (down to 1) and the same index is retried.
                    // For example, 45 articles go out as 0–19, 20–39 and 40–44.
                    runJavaScript("TextViewAPI.putTOCArticles( " + new JSONArray(tocCache.articles.subList(index, Math.min(index + batchSize, count))) + " )");
                    index += batchSize;
                } catch (OutOfMemoryError ex) {
                    if (batchSize > 1)
                        batchSize = batchSize / 2;
                }
            }
            runJavaScript("TextViewAPI.dataLoadReady()");
            dataLoaded = true;

            highlightCurrentAfter(2000L);
        }
    }

    /**
     * Called from the "gettoc" command on the bridge thread. If the background build started by
     * loadPage hasn't finished, this either builds the cache here or waits on the lock for the
     * running build.
     */
    private void loadTocWhenReady() {
        synchronized (tocCache) {
            if (!tocCache.ready) {
                cacheTocData();
            }
            if (tocCache.ready) {
                mainHandler.post(() -> sendTocToView());

            } else {
                Logger.error("ArticleHtmlController", "Unable to load data");
            }
        }
    }

    private void openHotSpotsHub(Map data) {
        // The filter is read from the command arguments and may be null when the page omits it.
        AppContainer.peekInstance().getThemeHolder().showHotSpotsHub(getRootRouter(), (String) data.get("filter"));
    }

    private void openOpinionHub(Map data) {
        // Opens the opinion hub as an activity, filtered by the trendTextFilter argument, unlike
        // the other screens, which go through routers.
        activity.startActivity(AppContainer.peekInstance().getThemeHolder().getOpinionHubIntent((String) data.get("trendTextFilter")));
    }

    private void openCatalog(Map data) {
        Intent intent = new Intent();
        // The extra is added only when the page sent a filter.
        if (data.containsKey("filter")) {
            intent.putExtra("search_text", (String) data.get("filter"));
        }

        AppContainer.peekInstance().getThemeHolder().showCatalog(getRootRouter(), intent);
    }

    private void applyHighlight() {
        // Runs from delayed posts, so it checks for destroy before building the script.
        if (destroyed) return;
        String highlightParam;
        // The text must have at least 3 characters after trimming, but it is sent untrimmed and
        // JSON-quoted. For example, " cat " is highlighted as " cat ", while "ab" or null sends an
        // empty pattern, which clears the highlight.
        if (highlightText != null && highlightText.trim().length() >= 3) {
            highlightParam = String.format("TextViewAPI.HighlightString([%s])", JSONObject.quote(highlightText));
        } else {
            highlightParam = "TextViewAPI.HighlightString([''])";
        }
        runJavaScript(highlightParam);
    }

    private void openAccount() {
        Router router = getRootRouter();
        // With no nested router found, nothing opens.
        if (router != null) {
            AppContainer.peekInstance().getThemeHolder().showAccount(router);
        }
    }

    private void openOnboarding(Map data) {
        // fromStore is true only when the page's subview argument is "publications".
        listener.onShowOnboarding("publications".equals(data.get("subview")));
    }

    private void openSignIn() {
        // The request code comes back through onActivityResult, where a cancellation is reported
        // to the page.
        AppContainer.peekInstance().getThemeHolder().showSignIn(getRouter(), 1984);
    }

    private void openCatalogView() {
        Router router = getRootRouter();
        AppContainer.peekInstance().getThemeHolder().showCatalogHome(router);
    }

    private void notifyArticleSelected(Article article) {
        listener.onListen(article);
    }

    private void onPurchaseResult(boolean purchased) {
        // Only a successful purchase is reported from the dismiss callback. Failures reach the
        // page through onPurchaseError or through the empty-id branch of purchaseIssue.
        if (purchased) {
            runJavaScript("TextViewAPI.PurchaseComplete(" + purchased + ",0)");
        }
    }

    private void purchaseIssue(ReadingPosition readingPosition) {
        // Without an issue id the order can't start, so the page is told at once that the purchase
        // failed.
        if (!TextUtils.isEmpty(readingPosition.id)) {
            IssueOrderHelper orderHelper = AppContainer.peekInstance().createReaderController(ScreenNavigator.findActivity(activity));
            orderHelper.withIssueDate(readingPosition.id, readingPosition.date, service);
            orderHelper.setBuyable(true);
            orderHelper.withDismissCallback(purchased -> onPurchaseResult(purchased));
            orderHelper.withListener(new IssueOrderHelper.OrderListener() {
                @Override
                public void onOrderSucceeded(GetIssuesResponse response) {
                    AppContainer.peekInstance().getThemeHolder().openIssues(activity, response);
                }

                @Override
                public void onOrderDeferred(GetIssuesResponse response) {
                    AppContainer.peekInstance().getThemeHolder().showIssues(getRouter(), response, false);
                }
            });
            orderHelper.startOrder();
        } else {
            runJavaScript("TextViewAPI.PurchaseComplete(false,0)");
        }
    }

    private void sendCommentCounts(List pages) {
        // The raw list is cast to pages. Each article with pages' articles present produces one
        // updateDynamicArtInfo payload. For example, display name "a1" with 5 comments, span Y 2
        // and span Z 0 gives { commentsCounts:[ { artId:"a1", count:5, likes:2, dislikes:0 } ] }.
        // The loop stops as soon as destroy is seen.
        for (Page page : (List<Page>) pages) {
            if (page.getArticles() != null) {
                if (destroyed) {
                    return;
                }
                for (Article article : page.getArticles()) {
                    if (destroyed) {
                        return;
                    }
                    sendDynamicArtInfo(
                            String.format("{ commentsCounts:[ { artId:%s, count:%d, likes:%d, dislikes:%d } ] }",
                                    jsString(article.getDisplayName()),
                                    article.getCommentCount(),
                                    article.getSpanY(),
                                    article.getSpanZ()));
                }
            }
        }
    }

    private void onPurchaseError(Throwable throwable) {
        runJavaScript("TextViewAPI.PurchaseComplete(false,0)");
    }

    private void updateOnlineState(final boolean needTicket) {
        // The page must have sent "init" first. The network monitor and onVisibilityChanged both
        // call this and rely on that guard.
        if (!initialized) return;

        // Any one of these conditions reports offline at once, without network work: the
        // subscriptions provider offline, the app in offline mode, or no network.
        if (!AppContainer.peekInstance().getSubscriptionsProvider().isOnline()
                || AppContainer.peekInstance().getCoreServices().getAppMode().isOfflineMode()
                || !NetworkMonitor.isNetworkConnected()) {
            JsonObject result = new JsonObject();
            result.addProperty("state", "offline");
            runJavaScript(String.format("TextViewAPI.SetOnlineState(%s)", result.toString()));
        } else {
            // The ticket and the preloaded feed are fetched on the io scheduler. An error retries
            // the whole callable up to 3 more times and then reports offline. An empty ticket
            // counts as offline. The feed is attached only when online and non-null. needTicket is
            // true only for the page's own "updateOnlineState" command.
            disposables.add(Single.fromCallable(new Callable<JsonObject>() {
                @Override
                public JsonObject call() {
                    JsonObject result = new JsonObject();

                    String authTicket = AuthService.requestAuthTicket(needTicket, service);
                    JsonElement feed = HomeFeedApi.getPreloadedFeed(needTicket, service);

                    if (!TextUtils.isEmpty(authTicket)) {
                        result.addProperty("state", "online");
                        result.addProperty("ticket", authTicket);
                        if (feed != null) {
                            result.add("preload", feed);
                        }
                    } else {
                        result.addProperty("state", "offline");
                    }
                    return result;
                }
            }).subscribeOn(Schedulers.io())
                    .retry(3)
                    .subscribe(new Consumer<JsonObject>() {
                        @Override
                        public void accept(JsonObject result) {
                            // Sending this result is what sets onlineStateSet in runJavaScript and
                            // starts draining queued view scripts.
                            runJavaScript(String.format("TextViewAPI.SetOnlineState(%s)", result.toString()));
                        }

                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            throwable.printStackTrace();
                            JsonObject result = new JsonObject();
                            result.addProperty("state", "offline");
                            runJavaScript(String.format("TextViewAPI.SetOnlineState(%s)", result.toString()));
                        }
                    }));
        }
    }

    private void sendInitialState() {
        // Runs once per "ready". It configures sharing, recommender and action features before
        // selecting the start view, so the page has its configuration before any view script runs.
        runJavaScript("TextViewAPI.contextMenuOverride('share')");

        // 1 when the app is in offline mode, there is no service, the service is offline, or the
        // subscriptions provider is not online. ThumbsPath is sent only when there is an issue and
        // either this is 1 or the network is down.
        int hotdSupported =
                (AppContainer.peekInstance().getCoreServices().getAppMode().isOfflineMode()
                        || service == null || service.isOffline()
                        || !AppContainer.peekInstance().getSubscriptionsProvider().isOnline()) ? 1 : 0;
        runJavaScript(String.format("TextViewAPI.ActionsConfig({config: {native: {sharing: {email: true, facebook:true, twitter:true}}, features: {recommender: {enabled: %s}}}})",
                FlowEvents.getInstance().isActive() ? "true" : "false"));
        ActionsConfig config = ActionsConfig.fromLibraryItem(issue, service);
        config.pageViewing = true;
        // Translation stays enabled only if both the item's action config and the remote flag
        // allow it.
        config.translation &= translationEnabled;
        runJavaScript(config.toString());

        if (issue != null && (hotdSupported != 0 || !NetworkMonitor.isNetworkConnected()))
            runJavaScript(String.format("TextViewAPI.Parameters( { ThumbsPath:'%s' } )", thumbsCache.getPath()));

        if (view == ViewMode.TopNews) {
            // An articleId from the source is used once for the first top-news view and then
            // cleared. It is inserted into the script unquoted.
            if (TextUtils.isEmpty(articleId)) {
                runOrQueueScript("TextViewAPI.showTopNewsView()", "showTopNewsView");

            } else {
                runOrQueueScript("TextViewAPI.showTopNewsView({articleId:" + articleId + "})", "showTopNewsView");
                articleId = null;
            }
        } else if (view == ViewMode.Bookmarks) {
            runOrQueueScript("TextViewAPI.showBookmarksView()", "showBookmarksView");
        } else if (view == ViewMode.Monitors) {
            runOrQueueScript("TextViewAPI.showMonitorsView()", "showMonitorsView");
        } else if (view == ViewMode.Profile) {
            runOrQueueScript("TextViewAPI.showProfileView()", "showProfileView");
        } else if (view == ViewMode.SmartFlow || view == ViewMode.Search) {
            // SmartFlow and Search views initialize the issue only when a layout exists. The
            // article is the current article's display name, or "" when none is set. loadTextView
            // is 2 for SmartFlow and 0 for Search.
            if (issue != null && null != issue.getLayout()) {
                try {
                    JSONObject params = new JSONObject();
                    params.putOpt("id", issue.getIssueId());
                    params.putOpt("mid", issue.getMessageId());
                    params.putOpt("page", issue.getCurrentPage());
                    params.putOpt("article", currentArticle != null ? currentArticle.getDisplayName() : "");
                    params.putOpt("language", issue.getIssueInfo().getLanguage());
                    params.putOpt("smartVersion", issue.getIssueInfo().getSmartVersion());
                    params.putOpt("loadTextView", view == ViewMode.SmartFlow ? (issue.getLayout() != null ? 2 : 0) : 0);
                    params.putOpt("title", issue.getTitle());

                    runJavaScript(String.format("TextViewAPI.InitIssue(%s)", params.toString()));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void handleCommand(final String cmd, Map<String, String> args) {
        // Runs on the bridge thread. Null or empty commands and any command after destroy are
        // ignored. The first group of names is matched ignoring case, but names such as
        // readingStats, updateUI, signIn and later ones must match case exactly.
        if (cmd != null && cmd.length() != 0 && !destroyed) {
            if (cmd.equalsIgnoreCase("textviewupdate")) {
                // Each update cancels a pending tooltip check. Only the first update after
                // loadPage notifies the listener. The 5-second check is re-armed only while a tip
                // is still not dismissed.
                mainHandler.removeCallbacks(tooltipCheck);
                if (!textViewUpdated) {
                    textViewUpdated = true;
                    if (null != listener) {
                        listener.onTextViewUpdated();
                    }
                }
                if (shouldAutoHideTooltips()) {
                    mainHandler.postDelayed(tooltipCheck, 5000);
                }
            } else if (cmd.equalsIgnoreCase("updateOnlineState")) {
                updateOnlineState(true);
            } else if (cmd.equalsIgnoreCase("gettoc")) {
                loadTocWhenReady();
            } else if (cmd.equalsIgnoreCase("copy")) {
                // An article id opens the share dialog directly. A tokens argument instead asks
                // the page for the waiting data of only the first comma-separated token and hands
                // it to copyArticle.
                if (args.containsKey("artid")) {
                    Article article = findArticle(args.get("artid"));
                    if (article != null) {
                        ArticleUtils.showShareDialog(article);
                    }
                } else if (args.containsKey("tokens")) {
                    runJavaScript("jwindow.copyArticle(TextViewAPI.getWaitingData(" + jsString(args.get("tokens").split(",")[0]) + "))");
                }
            } else if (cmd.equalsIgnoreCase("changeMode")) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null) listener.onChangeMode(true);
                    }
                });
            } else if (cmd.equalsIgnoreCase("log")) {
                if (args.containsKey("message")) {
                    Logger.debug("ArticleHtmlController", args.get("message"));
                }
            } else if (cmd.equalsIgnoreCase("ready")) {
                ready = true;
                sendInitialState();
                if (listener != null) {
                    listener.onReady();
                }
            } else if (cmd.equalsIgnoreCase("jumptopageevent")) {
                // pageno must parse as an integer, and an issue must be open, because the page
                // number is written into the issue before the listener hears of it.
                if (args.containsKey("pageno")) {
                    issue.setCurrentPage(Integer.parseInt(args.get("pageno")));
                    if (listener != null) {
                        listener.onPageChanged();
                    }
                }
            } else if (cmd.equalsIgnoreCase("share") || cmd.startsWith("share.")) {
                if (args.containsKey("artid")) {
                    Article article = findArticle(args.get("artid"));
                    if (article != null) {
                        setCurrentArticle(article, false);
                        ArticleActions.shareArticle(activity, service, article);
                    }
                } else if (args.containsKey("tokens")) {
                    runJavaScript("jwindow.share(" + jsString(cmd.replace("share.", "")) + ",TextViewAPI.getWaitingData(" + jsString(args.get("tokens")) + "))");
                }
            } else if (cmd.equalsIgnoreCase("listen")) {
                // An article id makes that article current and notifies the listener. Tokens make
                // the page pass the article JSON to jwindow.listen, which parses it and does the
                // same.
                if (args.containsKey("artid")) {
                    final Article article = findArticle(args.get("artid"));
                    if (article != null) {
                        setCurrentArticle(article, false);
                        if (listener != null) {
                            mainHandler.post(() -> notifyArticleSelected(article));
                        }
                    }
                } else if (args.containsKey("tokens")) {
                    runJavaScript("jwindow.listen(TextViewAPI.getWaitingData(" + jsString(args.get("tokens")) + "))");
                }
            } else if (cmd.equalsIgnoreCase("print")) {

            } else if (cmd.equalsIgnoreCase("pageview")) {
                // A known article becomes current. An issue id different from the open issue opens
                // that issue full screen and returns early, skipping onChangeMode. The same issue
                // with an unknown article clears the current article and, when page is all digits,
                // moves to that page; for example, page "5" calls setCurrentPage(5).
                if (args.containsKey("artid") || args.containsKey("issueid")) {
                    String artId = args.get("artid");
                    String issueId = args.get("issueid");
                    String page = args.get("page");

                    Article article = findArticle(artId);
                    if (article != null) {
                        setCurrentArticle(article, false);
                    } else if (issue == null || !issue.getIssueId().equals(issueId)) {
                        if (!TextUtils.isEmpty(issueId)) {
                            NewspaperInfo info = NewspaperInfo.fromIssueString(issueId);
                            info.articleId = artId;
                            try {
                                // If page doesn't parse, the page number keeps whatever
                                // fromIssueString set.
                                info.pageNumber = !TextUtils.isEmpty(page) ? Integer.parseInt(page) : 0;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            OpenNewspaperHelper.openWithRequest(
                                    activity,
                                    new IssueOpenRequest.Builder(info)
                                            .setAutoDownload(true)
                                            .setFullscreen(true)
                            );
                        }
                        return;
                    } else {
                        setCurrentArticle(null, false);
                        if (listener != null) {
                            if (TextUtils.isDigitsOnly(page)) {
                                issue.setCurrentPage(Integer.parseInt(page));
                                listener.onPageChanged();
                            }
                        }

                    }
                }
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onChangeMode(true);
                        }
                    }
                });
            } else if (cmd.equalsIgnoreCase("init")) {
                // The flag must be set before sendInit, because sendInit ends with
                // updateOnlineState, which is a no-op until initialized.
                initialized = true;
                sendInit();

            } else if (cmd.equals("readingStats")) {
                runJavaScript("jwindow.addReadingStats(TextViewAPI.getWaitingData(" + jsString(args.get("tokens")) + "))");

            } else if (cmd.equalsIgnoreCase("ftsquery")) {
                // Previous results are dropped first. Empty search text leaves them null and sends
                // no statistics, so a later getftsresults sends only ftsFinalize(1).
                searchResults = null;
                String text = args.get("searchText");
                if (!TextUtils.isEmpty(text)) {
                    SearchDatabase search = AppContainer.peekInstance().getSearchProvider();
                    searchResults = search.findArticles(new SearchQuery(text));

                    SearchController.SearchCounts counts = search.countMatches(new SearchQuery(text), issue);

                    runJavaScript(String.format("TextViewAPI.ftsPutStatistics({totalCount:%d, cidCount:%d, midCount:%d})", counts.totalCount, counts.cidCount, counts.issueCount));
                }
            } else if (cmd.equalsIgnoreCase("getftsresults")) {
                // One ftsPut script per matched article, followed by a single finalize.
                // toArticleJson tolerates null results.
                for (JSONObject json : toArticleJson(searchResults)) {
                    runJavaScript("TextViewAPI.ftsPut(" + json.toString() + ")");
                }
                runJavaScript("TextViewAPI.ftsFinalize(1)");

            } else if (cmd.equalsIgnoreCase("updateSearchText")) {
                runJavaScript("jwindow.updateSearchText(TextViewAPI.getWaitingData(" + jsString(args.get("tokens")) + "))");

            } else if (cmd.equalsIgnoreCase("purchaseIssue")) {
                if (args.containsKey("articleid")) {
                    String articleUrl = args.get("articleid");
                    // The reading position arrives on the main thread. Success goes into the order
                    // flow, and any error reports a failed purchase to the page.
                    disposables.add(ArticleRequests.getArticleInfo(service, articleUrl)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(readingPosition -> purchaseIssue(readingPosition), throwable -> onPurchaseError(throwable)));
                }
            } else if (cmd.equalsIgnoreCase("showCatalog")) {
                if (args.containsKey("tokens")) {
                    runJavaScript("jwindow.getResults('showCatalog', TextViewAPI.getWaitingData(" + jsString(args.get("tokens")) + "))");
                } else {
                    MainThreadHandler.getMainHandler().post(() -> openCatalogView());
                }
            } else if (cmd.equalsIgnoreCase("goback")) {
                if (listener != null) {
                    MainThreadHandler.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGoBack();
                        }
                    });
                }
            } else if (cmd.equalsIgnoreCase("bookmark")) {
                if (args.containsKey("artid")) {
                    Article article = findArticle(args.get("artid"));
                    if (article != null) {
                        // The article's legacy name holds the bookmark id while bookmarked, and is
                        // cleared on any other type.
                        if ("added".equals(args.get("type"))) {
                            article.setLegacyName(args.get("bookmarkId"));
                        } else {
                            article.setLegacyName(null);
                        }
                    }
                }
            } else if (cmd.equals("updateUI")) {
                if (args.containsKey("tokens")) {
                    runJavaScript("jwindow.updateUI(TextViewAPI.getWaitingData(" + jsString(args.get("tokens")) + "))");
                }
            } else if (cmd.equals("signIn")) {
                MainThreadHandler.getMainHandler().post(() -> openSignIn());
            } else if (cmd.equals("articleCommentsCountUpdate")) {
                // The page sends "undefined" for an unknown count, which is skipped. Any other
                // value is parsed with Integer.valueOf.
                if (listener != null && !"undefined".equals(args.get("count"))) {
                    listener.onCommentsCountUpdated(args.get("artid"), Integer.valueOf(args.get("count")));
                }
            } else if (cmd.equals("bookmarked")) {
                if (listener != null) {
                    listener.onBookmarked(args.get("artid"), "added".equals(args.get("action")) ? args.get("bookmarkId") : null);
                }

            } else if (cmd.equals("externalAuthentication")) {
                final String provider = args.get("provider");
                final String authType = args.get("authtype");
                // The repository is kept in a field so onActivityResult can forward results from
                // the auth flow.
                externalAuth = AppContainer.peekInstance().getTranslationProvider();
                disposables.add(
                        externalAuth.getSystem(provider)
                                .subscribe(new Consumer<ExternalSystem>() {
                                    @Override
                                    public void accept(ExternalSystem externalSystem) {
                                        // Signup passes whether the service is not a device
                                        // account. Sign-in always passes false.
                                        if ("signup".equals(authType)) {
                                            externalSystem.authenticate(activity, service, !service.isDeviceAccount(), null, new ExternalSystem.AuthCallback() {
                                            });
                                        } else {
                                            externalSystem.authenticate(activity, service, false, null, new ExternalSystem.AuthCallback() {
                                            });
                                        }
                                    }
                                })
                );

            } else if (cmd.equals("showAccount")) {
                MainThreadHandler.getMainHandler().post(() -> openAccount());

            } else if (cmd.equals("analytics")) {
                runJavaScript("jwindow.getResults('analytics', TextViewAPI.getWaitingData(" + jsString(args.get("tokens")) + "))");

            } else if (cmd.equals("openUrlInExternalBrowser")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(args.get("url")));
                    // Needs a url argument. When no activity can handle it, nothing happens.
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no browser
                }
            } else if (cmd.equals("pagesetupdated")) {
                listener.onPageSetUpdated();
            } else if (cmd.equals("opinionHub")) {
                MainThreadHandler.getMainHandler().post(() -> openOpinionHub(args));
            } else if (cmd.equals("hotSpotsHub")) {
                MainThreadHandler.getMainHandler().post(() -> openHotSpotsHub(args));

            } else if (cmd.equals("ap.getConfiguration")) {
                // An offline service gets an empty profile list instead of a configuration
                // request. Otherwise configs are fetched, and any error also sends an empty list.
                if (service.isOffline()) {
                    runJavaScript("TextViewAPI.analyticProfile('getConfiguration', [])");
                } else {
                    disposables.add(
                            AppContainer.peekInstance().getPermissions()
                                    .getConfigs()
                                    .subscribe(trackerConfigs -> sendAnalyticConfig(trackerConfigs), throwable -> onAnalyticConfigError(throwable))
                    );
                }
            } else if (cmd.equals("ap.getIssueConfig")) {
                // Issue configs are keyed for the page by cid and issue date string, and are
                // requested only while an issue is open.
                if (issue != null) {
                    if (service.isOffline()) {
                        runJavaScript("TextViewAPI.analyticProfile('getConfiguration', [])");
                    } else {
                        disposables.add(
                                AppContainer.peekInstance().getPermissions()
                                        .getConfigsForIssue(issue.getIssueInfo())
                                        .subscribe(trackerConfigs -> sendIssueAnalyticConfig(trackerConfigs), throwable -> onIssueAnalyticConfigError(throwable))
                        );
                    }
                }
            } else if (cmd.equals("ap.ga")) {
                runJavaScript("jwindow.getResults('apGa', TextViewAPI.getWaitingData(" + jsString(args.get("tokens")) + "))");
            } else if (cmd.equals("ap.ojd")) {
                runJavaScript("jwindow.getResults('apOjd', TextViewAPI.getWaitingData(" + jsString(args.get("tokens")) + "))");
            } else if (cmd.equals("onboarding")) {
                if (listener != null) {
                    MainThreadHandler.getMainHandler().post(() -> openOnboarding(args));
                }
            } else if (cmd.equals("catalog")) {
                MainThreadHandler.getMainHandler().post(() -> openCatalog(args));
            }

        }
    }

    private void sendInit() {
        // Device, build and locale details for the page. deviceType is "Tablet" when screenSize is
        // above 3. uiLanguage is the normalized language, a dash, then the lowercased country.
        String control = "Android";
        String params = String.format("{systemName:'%s', deviceModel:'%s', deviceType:'%s', deviceName:'%s', osVer:'%s', manufacturer:'%s', debug:'%s', applycss:'%s', uiLanguage:'%s'}",
                control,
                Build.MODEL,
                DisplayUtils.screenSize > 3 ? "Tablet" : "Phone",
                Build.DISPLAY,
                Build.VERSION.RELEASE,
                Build.MANUFACTURER,
                "0",
                AppContainer.peekInstance().getAppContext().getString(StringIds.applycss),
                LanguageInfo.normalizeLanguage(Locale.getDefault().getLanguage()) + "-" + Locale.getDefault().getCountry().toLowerCase());

        runJavaScript(String.format("TextViewAPI.Init(%s)", params));
        // The base URL the page uses for online requests, which depends on the chosen service.
        runJavaScript(String.format("TextViewAPI.SetUrlsProvider({serviceUrl:'%s'})", ResourceCategory.onlineView.getBaseUrl(service)));
        int commandVersion = 2;
        // IsDeviceAccount is "1" only for a non-null device-account service. enableOpinions
        // follows the feature flag, and the other values are fixed.
        runJavaScript(String.format("TextViewAPI.Parameters({ DisableFullScreen:%s, screensToBuild:%s, IsDeviceAccount:%s, noEventStream:1, enableOpinions:%s, allowDeviceAccountSharing: %s, SFisDisabled: %s})",
                "1",
                commandVersion,
                service != null && service.isDeviceAccount() ? "1" : "0",
                AppContainer.peekInstance().getCoreServices().getFeatureFlags().isOpinionEnabled() ? "1" : "0",
                "0",
                "1")
        );

        // Each external system is registered by id, so the page can later issue
        // "externalAuthentication" commands for it.
        for (ExternalSystem externalSystem : AppContainer.peekInstance().getTranslationProvider().getSystems()) {
            runJavaScript(String.format("TextViewAPI.registerExternalAuthentication('%s')", externalSystem.getId()));
        }
        // Ends init with an online state report, which is what unblocks queued view scripts.
        updateOnlineState(false);
    }

    private List<JSONObject> buildArticleJsonList() {
        // Without a layout the list is empty, and sendTocToView then sends no article batches.
        if (issueContent != null) {
            return toArticleJson(issueContent.getArticles());
        } else {
            return new ArrayList<>();
        }
    }

    private List<JSONObject> toArticleJson(List<Article> source) {
        List<JSONObject> json = new ArrayList<>();
        if (source != null && !source.isEmpty()) {
            for (Article article : source) {
                // Articles for which buildArticleJson returns null are skipped, so the output can
                // be shorter than the input.
                JSONObject articleJson = ArticleUtils.buildArticleJson(article, thumbsCache.getPath());
                if (articleJson != null) {
                    json.add(articleJson);
                }
            }
        }
        return json;
    }

    /**
     * Runs the script on the main thread; once the online state was sent, queued scripts follow one by one.
     */
    private void runJavaScript(final String expression) {
        if (destroyed) return;

        // SetOnlineState scripts are logged without their payload, which can contain the auth
        // ticket.
        Logger.debug("ArticleHtmlController", "runJavaScript:"
                + (expression.contains("SetOnlineState") ? "TextViewAPI.SetOnlineState(...)" : expression));
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Below KitKat the script runs through a javascript: URL. Later versions use
                // evaluateJavascript without a result callback.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    webView.loadUrl(String.format("javascript:%s;", expression));
                } else {
                    webView.evaluateJavascript(expression, null);
                }
                if (expression.contains("SetOnlineState")) {
                    onlineStateSet = true;
                }
                // Each run removes at most one queued script and calls runJavaScript on it, which
                // posts again. The queue therefore drains one script per main-thread post, and the
                // chain stops once destroyed is set.
                if (onlineStateSet) {
                    synchronized (pendingScripts) {
                        if (!pendingScripts.isEmpty()) {
                            runJavaScript(pendingScripts.remove(0));
                        }
                    }
                }
            }
        });

    }

    private Article parseArticle(final String articleJson) {
        try {
            // Any parse failure, including non-object JSON, returns null instead of throwing into
            // the bridge.
            return ArticleParser.parseArticle(new JsonParser().parse(articleJson).getAsJsonObject());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private void sendAnalyticConfig(List<TrackerConfig> data) {
        runJavaScript(String.format("TextViewAPI.analyticProfile('getConfiguration', %s)", buildAnalyticProfileJson(data)));
    }

    private void onAnalyticConfigError(Throwable throwable) {
        // An error still answers the page, with an empty profile list, so the request is always
        // answered.
        runJavaScript("TextViewAPI.analyticProfile('getConfiguration', [])");
    }

    private void sendIssueAnalyticConfig(List<TrackerConfig> data) {
        // The cid and issue date string key these profiles to the open issue. This runs only after
        // ap.getIssueConfig has checked that an issue is open.
        runJavaScript(String.format("TextViewAPI.analyticProfile('cid=%s&issueDateString=%s', %s)", issue.getCid(), issue.getIssueDateString(), buildAnalyticProfileJson(data)));
    }

    private void onIssueAnalyticConfigError(Throwable throwable) {
        runJavaScript(String.format("TextViewAPI.analyticProfile('cid=%s&issueDateString=%s', [])", issue.getCid(), issue.getIssueDateString()));
    }

    private String buildAnalyticProfileJson(List<TrackerConfig> data) {
        JsonArray profiles = new JsonArray();
        // Each tracker becomes a profile. A tracker with no config is sent without a config
        // object. Events named pageview.preview, pageview.zoom and issue.open are left out; for
        // example, events {pageview:"p1", issue.open:"p2"} yield only the pageview entry.
        for (TrackerConfig trackerConfig : data) {
            JsonObject profile = new JsonObject();
            profile.addProperty("id", trackerConfig.id);
            profile.addProperty("type", trackerConfig.type);
            profile.addProperty("trackerId", trackerConfig.trackerID);
            profile.addProperty("version", trackerConfig.version);
            if (trackerConfig.config != null) {
                JsonObject config = new JsonObject();
                config.addProperty("version", trackerConfig.version);
                config.addProperty("ttl", "1440");
                JsonArray events = new JsonArray();
                for (String eventName : trackerConfig.config.events.keySet()) {
                    if (!eventName.equals("pageview.preview") && !eventName.equals("pageview.zoom") && !eventName.equals("issue.open")) {
                        JsonObject event = new JsonObject();
                        event.addProperty("name", eventName);
                        event.addProperty("pattern", trackerConfig.config.events.get(eventName));
                        events.add(event);
                    }
                }
                config.add("events", events);
                profile.add("config", config);
            }
            profiles.add(profile);
        }

        return profiles.toString();
    }

    private void cacheTocData() {
        synchronized (tocCache) {
            // Idempotent. ready is set only after both fields are filled, and under the same lock,
            // so readers in loadTocWhenReady and sendTocToView never see half-built data.
            if (tocCache.ready) {
                return;
            }
            tocCache.pageJson = buildPagesJson();
            tocCache.articles = buildArticleJsonList();
            tocCache.ready = true;
        }
    }

    public void showTooltips() {
        // Cancels the automatic check first, so the positions are requested once. The answer comes
        // back through getResults as 'getTooltipElements'.
        mainHandler.removeCallbacks(tooltipCheck);
        runJavaScript("jwindow.getResults('getTooltipElements', TextViewAPI.getTooltipElements());");
    }

    public void showProfileSearch(String name, String guid) {
        showView(ViewMode.Profile, SearchQuery.forProfileBookmark(name, guid));
    }

    public void hideAllDialogs() {
        runJavaScript("TextViewAPI.HideAllDialogs()");
    }

    public void onVisibilityChanged(boolean visible) {
        // When the view becomes visible, the reading-stats call gets false. When it becomes
        // hidden, the online state is refreshed first and the call gets true.
        if (visible) {
            startStopReadingStats(false);
        } else {
            updateOnlineState(false);
            startStopReadingStats(true);
        }
    }

    public void setListener(ArticleHtmlListener listener) {
        this.listener = listener;
    }

    public void startStopReadingStats(final boolean start) {
        // Polls every 500 ms until the page is ready. After destroy the call falls through to
        // runJavaScript, which returns at once and ends the polling.
        if (ready || destroyed) {
            runJavaScript(String.format("TextViewAPI.ReadingStatStartStop(%s)", start));
        } else {
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    startStopReadingStats(start);
                }
            }, 500);
        }
    }

    public void loadPage() {
        // Both flags are cleared, so a reload repeats the ready and first-update notifications.
        textViewUpdated = false;
        ready = false;
        // The table of contents is built off the main thread while the page loads, so "gettoc"
        // usually finds it ready.
        if (!tocCache.ready) {
            disposables.add(
                    Completable.fromAction(() -> cacheTocData())
                            .subscribeOn(Schedulers.computation())
                            .subscribe()
            );
        }
        ResourceCategory resourceCategory = ResourceCategory.onlineViewFiles;
        File entry = new File(resourceCategory.getDirectory(), resourceCategory.entryFile);
        String filePath = entry.getAbsolutePath();
        String url = "file://" + (filePath.startsWith("/") ? "" : "/") + filePath + (filePath.endsWith("ftvhtmlmain.html") ? "?systemName=Android" : "");

        if (!destroyed) {
            webView.loadUrl(url);
        }
    }

    public void destroy() {
        // Set first so that queued posts, polling loops and bridge calls that arrive during
        // teardown all return early.
        destroyed = true;

        mainHandler.removeCallbacks(tooltipCheck);
        subscription.dispose();
        cancelTimer();
        // Posted runnables that check the listener see null after this and skip their callback.
        listener = null;

        if (pendingPageJump != null) {
            mainHandler.removeCallbacks(pendingPageJump);
            pendingPageJump = null;
        }

        if (pdfController != null) {
            pdfController.close();
            pdfController = null;
        }

        thumbsCache.release();

        // clear disposes every held subscription but leaves the container usable.
        disposables.clear();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public boolean isTextViewUpdated() {
        return textViewUpdated;
    }

    private void checkTooltips() {
        if (shouldAutoHideTooltips()) {
            showTooltips();
        }
    }

    private boolean shouldAutoHideTooltips() {
        // True only after the text view has updated, before destroy, and while either the bookmark
        // tip or the expand-gestures tip is not dismissed.
        return textViewUpdated && !destroyed &&
                (AppContainer.peekInstance().getUserProvider().isTipNotDismissed("smartflow_bookmark_invisibility") ||
                        AppContainer.peekInstance().getUserProvider().isTipNotDismissed("smartflow_expand_gestures_invisibility"));
    }

    public void resumeTimers() {
        webView.resumeTimers();
    }

    public void showArticleWhenReady(@Nullable final Article article) {
        // Polls every 500 ms until the first text view update. After destroy it falls through to
        // setCurrentArticle, whose script is then dropped.
        if (!textViewUpdated && !destroyed) {
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    showArticleWhenReady(article);
                }
            }, 500);
        } else {
            setCurrentArticle(article, true);
        }
    }

    public void setCurrentArticle(Article article, boolean jumpOn) {
        currentArticle = article;
        // The jump is scripted only after the table of contents has loaded. Before that the
        // article is only remembered, and sendInitialState passes its display name to InitIssue.
        if (article != null && dataLoaded && jumpOn) {
            runJavaScript(String.format("TextViewAPI.jumptoArticle(%s)", jsString(article.getDisplayName())));
        }
    }

    private static String jsString(@Nullable String value) {
        // null becomes the quoted string "null", so the page receives "null" as text, never a
        // JavaScript null.
        return JSONObject.quote(String.valueOf(value));
    }

    public void highlight(@Nullable String text) {
        highlightAfterDelay(text, 500);
    }

    public void highlightAfterDelay(@Nullable String text, long delay) {
        // The text is stored before scheduling, so highlightCurrentAfter reapplies the latest
        // text.
        highlightText = text;
        // A new request replaces any pending one. A delay of 0 or less applies the highlight
        // immediately on the calling thread.
        if (pendingHighlight != null) {
            mainHandler.removeCallbacks(pendingHighlight);
            pendingHighlight = null;
        }
        if (delay > 0) {
            pendingHighlight = new Runnable() {
                public void run() {
                    applyHighlight();
                }
            };
            mainHandler.postDelayed(pendingHighlight, delay);
        } else {
            applyHighlight();
        }
    }

    public void showFontsMenu() {
        runJavaScript("TextViewAPI.ShowFontsMenu()");
    }

    public void showMainMenu() {
        runJavaScript("TextViewAPI.ShowMainMenu()");
    }

    public void showRadioView() {
        runJavaScript("TextViewAPI.showRadioView()");
    }

    public void showIssueMenu() {
        runJavaScript("TextViewAPI.ShowIssueMenu()");
    }

    public void showView(final ViewMode mode, final SearchQuery query) {
        // Polls every 500 ms until the page is ready. Search and Opinion call query.toString(), so
        // they need a non-null query. The TopNews and Bookmarks switches also notify the host
        // screens.
        if (ready || destroyed) {
            view = mode;
            if (mode.equals(ViewMode.Search)) {
                runJavaScript(String.format("TextViewAPI.showFtsView(%s)", query.toString()));
            } else if (mode.equals(ViewMode.TopNews)) {
                runOrQueueScript(String.format("TextViewAPI.showTopNewsView()"), "showTopNewsView");

                AppContainer.peekInstance().getPermissionsAdapter().openHome(activity);
            } else if (mode.equals(ViewMode.Bookmarks)) {
                runOrQueueScript(String.format("TextViewAPI.showBookmarksView()"), "showBookmarksView");
                AppContainer.peekInstance().getPermissionsAdapter().openCollection(activity, Collection.createAll());
            } else if (mode.equals(ViewMode.Monitors)) {
                runOrQueueScript(String.format("TextViewAPI.showMonitorsView()"), "showMonitorsView");
            } else if (mode.equals(ViewMode.Opinion)) {
                runOrQueueScript(String.format("TextViewAPI.showOpinion(%s)", query.toString()), "showOpinion");

            } else if (mode.equals(ViewMode.Profile)) {
                if (query != null) {
                    runOrQueueScript(String.format("TextViewAPI.showProfileView(%s)", query.toString()), "showProfileView");
                } else {
                    runOrQueueScript("TextViewAPI.showProfileView()", "showProfileView");
                }
            } else {
                // Any other mode falls back to the text view, then jumps to the query's article
                // once the text view has updated.
                runJavaScript("TextViewAPI.showTextView()");
                if (query != null) {
                    showArticleWhenReady(query.getArticle());
                }
            }
            if (listener != null) {
                listener.onViewModeChanged(mode);
            }
        } else {
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    showView(mode, query);
                }
            }, 500);
        }
    }

    public Completable fetchCommentCounts(List<Page> pages) {
        // Nothing runs until the Completable is subscribed, and it runs on whichever scheduler the
        // subscriber chooses.
        return Completable.fromAction(() -> sendCommentCounts(pages));
    }

    public void sendDynamicArtInfo(final String json) {
        // Polls every 250 ms until the table of contents has loaded, or until destroy.
        if (dataLoaded || destroyed) {
            runJavaScript(String.format("TextViewAPI.updateDynamicArtInfo(%s)", json));
        } else {
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    sendDynamicArtInfo(json);
                }
            }, 250);
        }
    }

    public void highlightCurrentAfter(long delay) {
        highlightAfterDelay(getHighlightText(), delay);
    }

    public void jumpToPageDelayed(boolean delayed) {
        // Ignored until the table of contents has loaded. A new call replaces a pending jump. The
        // page number is read when the runnable fires, not when it is scheduled.
        if (!dataLoaded) {
            return;
        }
        if (pendingPageJump != null) {
            mainHandler.removeCallbacks(pendingPageJump);
        }
        pendingPageJump = new Runnable() {
            public void run() {
                runJavaScript(String.format("TextViewAPI.jumptoPage(%s)", issue.getCurrentPage()));
            }
        };
        mainHandler.postDelayed(pendingPageJump, delayed ? 1000 : 100);
    }

    public void setPdfController(PdfDocumentController pdfController) {
        this.pdfController = pdfController;
    }

    @Override
    public void accept(List<Service> list) {
        // Any change in the observed services list re-selects the service and pushes the result to
        // the page.
        refreshService(true);
    }

    private void refreshService(boolean onlineAvailabilityChanged) {
        // A service that has left the account is dropped. Since oldService is taken after this, a
        // removed service that gets a replacement counts as a change.
        if (!AppContainer.peekInstance().getAccount().getAllServices().contains(service)) {
            service = null;
        }
        Service oldService = service;
        try {
            List<Service> hotd = AppContainer.peekInstance().getSubscriptionsProvider().getFilteredServices(true);
            // The current service is kept while it is still among the filtered services. Otherwise
            // the default service wins, then a sole account service, then the first filtered one.
            // For example, with services A and B, no default, filtered [B] and current A, the
            // service becomes B.
            if (hotd.contains(service)) {
                return;
            }

            Service defaultService = AppContainer.peekInstance().getAccount().getDefaultService();
            if (defaultService != null) {
                service = defaultService;
            } else {

                List<Service> services = new ArrayList<>(AppContainer.peekInstance().getAccount().getAllServices());
                if (services.size() == 1) {
                    service = services.get(0);
                } else if (hotd.size() > 0) {
                    service = hotd.get(0);
                }
            }
        } finally {
            // The page hears only of a real change to a non-null service, and only when the call
            // came from a services update, not from the constructor.
            if (oldService != service) {
                if (service != null && onlineAvailabilityChanged) {
                    runJavaScript(String.format("TextViewAPI.Parameters({ IsDeviceAccount:%s})", service == null || service.isDeviceAccount() ? "1" : "0"));
                    updateOnlineState(false);
                }
            }
        }

    }

    public void setTranslationEnabled(boolean translationEnabled) {
        this.translationEnabled = translationEnabled;
        // Sends only the translation flag. The full action config is sent once from
        // sendInitialState.
        runJavaScript(String.format("TextViewAPI.ActionsConfig( {actionsSupported:{ translation:%s  }})", translationEnabled));
    }

    public void onAuthCancelled() {
        runJavaScript("TextViewAPI.authCancelled()");
    }

    /**
     * Boxes in view pixels built from page coordinates in getResults, split by tooltip kind.
     */
    public static class TooltipRects {
        public List<Rect> bookmarkRects = new ArrayList<>();

        public List<Rect> readMoreRects = new ArrayList<>();
    }

    /**
     * Cached table-of-contents data: pages as one JSON string and articles as a list of JSON
     * objects, complete only once ready is true.
     */
    private static class TocData {
        public boolean ready;
        public String pageJson;
        public List<JSONObject> articles;
    }

}
