/*
 * Hosts a WebView article reader inside a LinearLayout. An ArticleHtmlController, created in
 * attachTo, receives most ArticleView calls from here, and its callbacks come back through
 * ArticleHtmlListener, many of them passed on to an optional Listener. showWithAnimation fades the
 * view in after a view-mode change, and setFlags fades it out after a 300 ms delay; the volatile
 * isShowing and isHiding flags stop the two from overlapping. A toolbar holds a search field that
 * highlights matches as the user types and switches to search mode on submit, a tappable title and
 * an options popup. A ToolTipDialog is positioned from element rectangles the controller reports,
 * and a delayed task asks the controller to show its tooltips once its text view has updated.
 */
package com.evsanor.pressreader.android.reading.smartflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LifecycleOwner;

import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.DimenIds;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.articleview.ArticleSource;
import com.evsanor.pressreader.android.articleview.ArticleView;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.util.images.ImageCache;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesViewModel;
import com.evsanor.pressreader.android.reading.nativeflow.events.FlowEvents;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController.ViewMode;
import com.evsanor.pressreader.android.search.SearchController;
import com.evsanor.pressreader.android.search.SearchQuery;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.tooltips.ToolTipDialog;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.view.FixedWidthPopup;
import com.evsanor.pressreader.android.view.popup.PopupItem;
import com.evsanor.pressreader.android.view.popup.PopupMenuAdapter;

import pdf.odyssey.PdfDocumentController;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleHtmlWebViewRoot extends LinearLayout implements ArticleView, ArticleHtmlController.ArticleHtmlListener {
    /**
     * isShowing is true while the fade-in runs; isHiding is true from the start of setFlags
     * through its 300 ms delay and the fade-out. showWithAnimation and setFlags each check both
     * flags, so a new show or hide is ignored while either is in progress.
     */
    private volatile boolean isShowing, isHiding;
    private WebView webView;
    private Toolbar toolbar;
    private TextView titleView;
    private SearchView searchView;
    private FixedWidthPopup popup;
    private ViewGroup contentContainer;
    /**
     * Created in attachTo and set to null in destroy. Most methods check it and do nothing when it
     * is absent, so before attachTo or after destroy they are no-ops; the title click,
     * reloadArticle and showOptionsMenu use it without a check.
     */
    private ArticleHtmlController articleController;

    /**
     * Passed as the show argument of setFlags when Escape is pressed. The default true only
     * notifies the listener and clears isHiding; false makes setFlags fade the view out.
     */
    private boolean finishOnMyLibraryClick = true;

    /**
     * Router given to attachTo. openMainRouter falls back to the nested router found from the
     * context when this is null.
     */
    private Router router;

    /**
     * Also set through setListener and cleared in destroy. Nearly every callback checks it for
     * null before using it.
     */
    public Listener listener;

    private final Handler handler = new Handler();
    /**
     * Pending task that asks the controller to show tooltips. It is kept in a field so
     * getTooltipElements and destroy can remove it from the main handler before it runs.
     */
    private Runnable hideTooltipTask;

    private ToolTipDialog tooltip;
    /**
     * Rectangles of the bookmark and read-more elements, as reported by the controller.
     * getTooltipElements and onLayout reset it to an empty instance, and onTooltipElements
     * replaces it. collectItems and fillContent both read it.
     */
    private ArticleHtmlController.TooltipRects tooltipData;

    /**
     * Called once from the constructor. The cast means the context must be an Activity, or
     * construction fails.
     */
    private void initTooltip() {
        tooltip = new ToolTipDialog((Activity) getContext(), LayoutInflater.from(getContext()).inflate(ResIdsMain.tooltipLayout, null)) {
            @Override
            public boolean canShow() {
                // The tooltip may show only while a controller is attached, this view is VISIBLE
                // and the dialog is not outside-cancelable. Only then does the base class's own
                // check decide.
                if (articleController == null) return false;
                if (ArticleHtmlWebViewRoot.this.getVisibility() != VISIBLE) return false;
                if (isOutsideCancelable()) return false;
                return super.canShow();
            }

            // Positions the action-menu tip and the expand-gestures tip. Each tip is visible only
            // when its key is in hiddenItems, so it follows what collectItems kept. The action tip
            // is placed against a zero-size anchor near the top right; the expand tip is tried
            // against the read-more rectangles.
            @Override
            protected void fillContent(View content, List<String> hiddenItems) {
                List<Rect> obstacles = new ArrayList<>();

                // The top of the usable area is one toolbar height less 5 dp, so a tip can overlap
                // the toolbar's lower edge a little. At density 2 with a 112 px toolbar, the
                // offset is 112 − 10 = 102.
                final int toolbarOffset = (int) (ArticleHtmlWebViewRoot.this.getResources().getDimensionPixelOffset(DimenIds.toolbarHeight)
                        - DisplayUtils.density * 5.0F);

                ToolTipView expandGesturesTip = content.findViewById(ViewIds.expandGesturesTip);
                ToolTipView actionMenuTip = content.findViewById(ViewIds.actionMenuTip);

                actionMenuTip.getTextView().setText(StringIds.actionMenuTooltip);
                actionMenuTip.setVisibility(hiddenItems.contains("smartflow_action_menu_invisibility") ? VISIBLE : GONE);

                expandGesturesTip.getTextView().setText(StringIds.expandGesturesTooltip);
                expandGesturesTip.setVisibility(hiddenItems.contains("smartflow_expand_gestures_invisibility") ? VISIBLE : GONE);

                final int displayWidth = DisplayUtils.getDisplaySize(ArticleHtmlWebViewRoot.this.getContext()).x;

                // The article area spans the full display width, from toolbarOffset down to this
                // view's height plus one toolbar height.
                Rect articleBounds = new Rect(
                        0,
                        toolbarOffset,
                        displayWidth,
                        ArticleHtmlWebViewRoot.this.getHeight() + ArticleHtmlWebViewRoot.this.getResources().getDimensionPixelOffset(DimenIds.toolbarHeight)
                );

                // The anchor for the action-menu tip is a point 5 dp in from the right edge, at
                // toolbarOffset. The two lines below overwrite right and bottom, so left equals
                // right and top equals bottom, giving a zero-size rectangle.
                Rect fabBounds = new Rect(
                        (int) (displayWidth - DisplayUtils.density * 5.0F),
                        toolbarOffset,
                        0,
                        0
                );

                fabBounds.right = fabBounds.left;
                fabBounds.bottom = fabBounds.top;

                // Reserves a 120 dp square in the bottom-left corner of the article area as an
                // obstacle the tips must avoid. At density 2 with a bottom of 1000, it spans x
                // 0–240 and y 760–1000.
                obstacles.add(new Rect(0, (int) (articleBounds.bottom - DisplayUtils.density * 120.0F),
                        (int) (DisplayUtils.density * 120.0F), articleBounds.bottom));

                actionMenuTip.placeAuto(obstacles, fabBounds, articleBounds);

                // Tries each read-more rectangle in order and stops at the first one whose
                // placement leaves the tip VISIBLE. For each one, placeWithOrder is given TopEnd
                // first and then BottomEnd. clampRight changes the rectangles stored in
                // tooltipData itself, not copies.
                for (Rect rect : tooltipData.readMoreRects) {
                    rect.left += 0;
                    rect.right += 0;

                    clampRight(displayWidth, rect);

                    expandGesturesTip.placeWithOrder(obstacles, rect, articleBounds, new ToolTipView.Placement[] {
                            ToolTipView.Placement.TopEnd,
                            ToolTipView.Placement.BottomEnd
                    });

                    if (expandGesturesTip.getVisibility() == VISIBLE) {
                        break;
                    }
                }
            }

            // Moves the rectangle left by the amount it overflows, so its right edge meets
            // screenWidth and its width stays the same. For example, right = 1150 on a 1080 px
            // screen moves both edges 70 px left. A rectangle already inside the screen is left
            // alone. One wider than the screen ends up with a negative left.
            private void clampRight(int screenWidth, Rect rect) {
                int wb = rect.right;
                if (wb > screenWidth) {
                    int dx = wb - screenWidth;
                    rect.left -= dx;
                    rect.right -= dx;
                }
            }

            // Decides which tips are offered. The list is first filled through the user provider
            // from the controller's invisibility keys. Tips whose target is not available are then
            // removed, and fillContent later reads the result as hiddenItems.
            @Override
            protected void collectItems(List<String> tooltipsToDisplay) {
                // tooltipData is dereferenced below without a check. It is assigned in
                // getTooltipElements, onLayout and onTooltipElements.
                if (articleController == null) return;

                AppContainer.peekInstance().getUserProvider().addUnseenTips(tooltipsToDisplay, ArticleHtmlController.invisibilityKeys);

                // The action-menu tip is held back until the controller reports its text view has
                // updated.
                if (!articleController.isTextViewUpdated()) {
                    tooltipsToDisplay.remove("smartflow_action_menu_invisibility");
                }

                // The page-view switch tip only applies in SmartFlow mode.
                if (articleController.getViewMode() != ArticleHtmlController.ViewMode.SmartFlow) {
                    tooltipsToDisplay.remove("smartflow_switch_pageview_invisibility");
                }

                // The bookmark and expand tips are dropped when the controller reported no
                // rectangles for them, since fillContent would have nothing to place them against.
                if (tooltipData.bookmarkRects.isEmpty()) tooltipsToDisplay.remove("smartflow_bookmark_invisibility");
                if (tooltipData.readMoreRects.isEmpty()) tooltipsToDisplay.remove("smartflow_expand_gestures_invisibility");
            }
        };
    }

    /**
     * Runs before attachTo, so no controller exists yet. The text watcher checks articleController
     * each time it fires instead of capturing it.
     */
    public ArticleHtmlWebViewRoot(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContentDescription(getContext().getString(StringIds.articleContentDescription));

        // With attachToRoot true, inflate returns the root, so innerContainer is this view and the
        // lookups below search its newly added children.
        View innerContainer = LayoutInflater.from(getContext()).inflate(ResIdsMain.articleHtmlLayout, this, true);

        toolbar = innerContainer.findViewById(ViewIds.toolbar);

        searchView = innerContainer.findViewById(ViewIds.searchView);
        // The search field starts hidden and iconified, and restoreQuery puts back the stored
        // query text.
        searchView.setVisibility(GONE);
        searchView.setIconifiedByDefault(true);
        searchView.restoreQuery();

        searchView.getTextView().addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each keystroke re-highlights the field's current text in the page. Concatenating
                // with "" turns the CharSequence into a String.
                if (articleController != null) {
                    articleController.highlight(s + "");
                }
            }
        });

        searchView.setSmartFlowView(this);
        searchView.getController().setListener(new SearchController.SearchListener() {
            @Override
            public boolean onQuery(SearchQuery search) {
                // On submit, setSearch switches to search mode and fades the view in. The title is
                // then set to the search title, the stored query is restored into the field, and
                // focus returns to the WebView.
                setSearch(search);
                titleView.setText(StringIds.searchTitle);
                searchView.restoreQuery();
                webView.requestFocus();
                return true;
            }
        });


        // Opens the local store on this view's router; see openMainRouter.
        innerContainer.findViewById(ViewIds.mainRouterButton).setOnClickListener(v -> openMainRouter(v));

        innerContainer.findViewById(ViewIds.optionsButton).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // refresh hides all controller dialogs before the options popup is built.
                refresh();
                showOptionsMenu(v);
            }
        });

        titleView = innerContainer.findViewById(ViewIds.titleView);
        titleView.setVisibility(VISIBLE);
        titleView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A title tap opens the controller's main menu.
                getArticleController().showMainMenu();
            }
        });

        // This WebView is handed to the ArticleHtmlController built in attachTo, and destroy
        // blanks it.
        webView = findViewById(ViewIds.webView);

        // innerContainer is this view, so this makes the reader fill its parent.
        innerContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        initTooltip();
    }

    /**
     * Uses the router from attachTo when one was given, otherwise the nested router found from the
     * context, and opens the local store through the theme holder.
     */
    private void openMainRouter(View v) {
        Router r = router;
        if (r == null) {
            r = getMainRouter();
        }
        AppContainer.peekInstance().getThemeHolder().openLocalStore(r, false);
    }

    /**
     * Listener for the floating button set in showFloatingButton; it reaches the listener's
     * onGoBack.
     */
    private void onBackClick(View v) {
        onGoBack();
    }

    /**
     * Fades in only when no show or hide is running, the view is not already VISIBLE and a
     * controller exists. The controller is notified with onVisibilityChanged(false); setFlags
     * passes true when it starts hiding.
     */
    private void showWithAnimation() {
        if (!isShowing && !isHiding && getView().getVisibility() != VISIBLE && articleController != null) {
            isShowing = true;
            articleController.onVisibilityChanged(false);
            getView().setVisibility(VISIBLE);

            if (listener != null) listener.onPageVisibilityChanged();

            // A 500 ms linear fade from alpha 0 to 1. When it ends, isShowing is cleared, the
            // content container underneath becomes INVISIBLE (it keeps its layout space) and the
            // WebView takes focus.
            AlphaAnimation a = new AlphaAnimation(0, 1);
            a.setDuration(500);
            a.setInterpolator(new LinearInterpolator());
            a.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isShowing = false;
                    contentContainer.setVisibility(INVISIBLE);
                    webView.requestFocus();
                }
            });
            // Cancels any running animation on this view, such as an unfinished fade, before
            // starting the new one.
            getView().clearAnimation();
            getView().startAnimation(a);
        }
    }

    private ViewGroup getView() {
        return this;
    }

    /**
     * Builds a new popup on every call and stores it in the field, so item actions, onLayout and
     * destroy can dismiss it. The settings item is always added. The radio and top-news items
     * depend on the conditions below, and a BaseActivity host may add its own entry last.
     */
    private void showOptionsMenu(View view) {
        popup = FixedWidthPopup.create(getContext());

        List<PopupItem> items = new ArrayList<PopupItem>();
        items.add(new PopupItem(0, DrawableIds.settingsIcon,
                AppContainer.peekInstance().getAppContext().getString(StringIds.articleSettings), null, new PopupItem.ItemActionListener() {

            @Override
            public void onItemAction(View v, PopupItem item, int value) {
                popup.dismiss();
                openArticleSettings();
            }
        }));

        // The radio item appears in SmartFlow mode when the issue supports radio, or in any mode
        // while the network is connected and the app is not in offline mode. It reads
        // articleController directly, so it assumes attachTo has run.
        boolean showRadio = (articleController.getViewMode() == ArticleHtmlController.ViewMode.SmartFlow && articleController.issue.isRadioSupported()) ||
                (NetworkMonitor.isNetworkConnected() && !AppContainer.peekInstance().getCoreServices().getAppMode().isOfflineMode());

        if (showRadio) {
            items.add(new PopupItem(0, DrawableIds.radioIcon,
                    AppContainer.peekInstance().getAppContext().getString(StringIds.radioMode), null, new PopupItem.ItemActionListener() {

                @Override
                public void onItemAction(View v, PopupItem item, int value) {
                    popup.dismiss();
                    // In SmartFlow mode the radio choice goes to the listener. In other modes
                    // openSettingsMode opens the controller's radio view.
                    if (articleController.getViewMode() == ArticleHtmlController.ViewMode.SmartFlow) {
                        if (listener != null) {
                            listener.onRadioClick();
                        }
                    } else {
                        openSettingsMode();
                    }
                }
            }));
        }

        if (articleController.getViewMode() == ArticleHtmlController.ViewMode.TopNews && FlowEvents.getInstance().isActive()) {
            items.add(new PopupItem(0, DrawableIds.topNewsIcon,
                    AppContainer.peekInstance().getAppContext().getString(StringIds.topNewsAction), null, new PopupItem.ItemActionListener() {

                @Override
                public void onItemAction(View v, PopupItem item, int value) {
                    popup.dismiss();
                    listener.onTopNewsSelected();
                }
            }));
        }

        // Only a BaseActivity host gets to add its settings entry, and it is added to the list
        // before the adapter is built from it.
        if (getContext() instanceof BaseActivity)
            ((BaseActivity) getContext()).addSettingsMenuItem(popup, items);

        PopupMenuAdapter adapter = new PopupMenuAdapter(getContext(), items);
        popup.setAdapter(adapter);
        popup.setAnchorView(view);
        popup.show();
    }

    /**
     * Dialog pushes go to the router found from the context, while getMainRouter returns the
     * nested router; both are looked up again on each call.
     */
    private Router getDialogRouter() {
        return ScreenNavigator.findRouter(getContext());
    }

    private Router getMainRouter() {
        return ScreenNavigator.findNestedRouter(getContext());
    }

    /**
     * Replaces tooltipData with an empty instance and cancels any pending tooltip task. If any
     * invisibility key is still not dismissed, it posts a new task that runs after 7 s. Because it
     * runs after each text-view update and each layout change, repeated calls restart the 7 s
     * wait.
     */
    private void getTooltipElements() {
        tooltipData = new ArticleHtmlController.TooltipRects();
        MainThreadHandler.getMainHandler().removeCallbacks(hideTooltipTask);

        boolean shouldShow = false;

        // One key that has not been dismissed is enough to schedule the task, so the loop stops at
        // the first.
        for (String key : ArticleHtmlController.invisibilityKeys) {
            if (AppContainer.peekInstance().getUserProvider().isTipNotDismissed(key)) {
                shouldShow = true;
                break;
            }
        }

        if (shouldShow) {
            hideTooltipTask = new Runnable() {
                @Override
                public void run() {
                    // The state is checked again when the task runs, because 7 s may have passed.
                    // The task does nothing if the activity is finishing, this view is no longer
                    // VISIBLE or the controller has been released. It asks for tooltips only once
                    // the controller's text view is updated.
                    if (((Activity) getContext()).isFinishing() ||
                            getVisibility() != VISIBLE || articleController == null) return;

                    if (articleController.isTextViewUpdated()) {
                        articleController.showTooltips();
                    }
                }
            };
            MainThreadHandler.getMainHandler().postDelayed(hideTooltipTask, 7000);
        }
    }

    /**
     * Needs both an activity found from the context and a library item. It opens the catalog for
     * the publication built from that item.
     */
    private void openIssue(MyLibraryItem item) {
        Activity a = ScreenNavigator.findActivity(getContext());
        if (a != null && item != null) {
            AppContainer.peekInstance().getPermissionsAdapter().openCatalog(a, Publication.fromLibraryItem(item));
        }
    }

    /**
     * Opens the ForYou screen with the query's text through the permissions adapter, if an
     * activity can be found.
     */
    private void openSearchPage(SearchQuery query) {
        Activity a = ScreenNavigator.findActivity(getContext());
        if (a != null) {
            AppContainer.peekInstance().getPermissionsAdapter().openScreen(a, query.getQuery(), AnalyticsTracker.Screen.ForYou);
        }
    }

    /**
     * Assigning a controller starts its page load at once; passing null only clears the reference.
     */
    private void setArticleController(ArticleHtmlController articleController2) {
        this.articleController = articleController2;
        if (articleController != null) articleController.loadPage();
    }

    /**
     * Sets a fixed title for only four modes. Any other mode, such as SmartFlow or Search, leaves
     * the title text unchanged.
     */
    private void setTitle(ArticleHtmlController.ViewMode viewMode) {
        if (viewMode.equals(ArticleHtmlController.ViewMode.Bookmarks)) {
            titleView.setText(StringIds.bookmarksTitle);
        } else if (viewMode.equals(ArticleHtmlController.ViewMode.Monitors)) {
            titleView.setText(StringIds.monitorsTitle);
        } else if (viewMode.equals(ArticleHtmlController.ViewMode.TopNews)) {
            titleView.setText(StringIds.topNewsTitle);
        } else if (viewMode.equals(ArticleHtmlController.ViewMode.Profile)) {
            titleView.setText(StringIds.profileTitle);
        }
    }

    @Override
    public void onBookmarked(String articleId, String issueCid) {
        if (listener != null) listener.onArticleBookmarked(articleId, issueCid);
    }

    /**
     * Fetches comment counts through the controller. Without a controller it returns a Completable
     * that has already completed, so subscribers finish at once.
     */
    @Override
    public Completable preloadPages(List<Page> list) {
        if (articleController != null) {
            return articleController.fetchCommentCounts(list);
        }
        return Completable.complete();
    }

    @Override
    public void clearArticle() {
        if (articleController != null) {
            articleController.resumeTimers();
        }
    }

    /**
     * Heights arrive in dp and are converted to px, then compared with the height of the window's
     * visible frame. This view's top is moved only when the two heights together fill the frame.
     */
    @Override
    public void onActiveControlUpdated(int visibleHeight, int hiddenHeight) {
        visibleHeight = DisplayUtils.dpToPx(visibleHeight);
        hiddenHeight = DisplayUtils.dpToPx(hiddenHeight);
        try {
            Rect r = new Rect();
            ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int height = r.bottom - r.top;
            // With a 1000 px frame, visible 300 and hidden 800 give 1100 ≥ 1000 and hidden ≤ 1000,
            // so top = 1000 − 1100 = −100. With hidden 1200, which exceeds the frame, top = −300.
            if ((visibleHeight + hiddenHeight) >= height) {
                if (hiddenHeight > height) {
                    setTop(-visibleHeight);
                } else {
                    setTop(height - (visibleHeight + hiddenHeight));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refresh() {
        if (articleController != null) {
            articleController.hideAllDialogs();
        }
    }

    @Override
    public void setArticle(Article article) {

    }

    @Override
    public void onTitleChanged(final String title, final boolean hasIssue) {
        // Posted to the main handler so the title views are changed on the main thread, whichever
        // thread the controller calls from. The title icon appears only when there is an issue,
        // the device is a tablet and this view is narrower than 800 dp; otherwise any icon is
        // removed.
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                titleView.setText(title);
                if (hasIssue && DisplayUtils.isTablet() && getWidth() < DisplayUtils.dpToPx(800)) {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(DrawableIds.titleIcon), null);
                } else {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                if (listener != null) listener.onTitleUpdated(title, hasIssue);
            }
        });
    }

    @Override
    public void setOpinion(Opinion opinion) {
        if (articleController == null) return;
        // When the view is hidden, the controller history is cleared so the opinion view starts
        // fresh; when it is already visible, the history is kept.
        if (getView().getVisibility() != VISIBLE) {
            articleController.clearHistory();
        }
        try {
            // The opinion is wrapped as {"opinion": webName}. putOpt skips a null value, so a null name
            // gives an empty object.
            articleController.showView(ViewMode.Opinion, new SearchQuery().merge(new JSONObject().putOpt("opinion", opinion.webName)));
            // Fades in only after the controller has switched to the Opinion view.
            showWithAnimation();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewModeChanged(ArticleHtmlController.ViewMode viewMode) {
    }

    @Override
    public void onSearchTextUpdated(String text) {
    }

    @Override
    public void showSearch(SearchQuery search) {
        // Opens the accounts screen for the account's default service on the main router; the
        // search argument is not used.
        AppContainer.peekInstance().getThemeHolder().openAccounts(getMainRouter(), AppContainer.peekInstance().getAccount().getDefaultService());
    }

    @Override
    public void showArticle(Article article, Comment comment) {
    }

    /**
     * Resets the controller's top news. There is no null check here, so it needs attachTo to have
     * run first.
     */
    public void reloadArticle() {
        getArticleController().resetTopNews();
    }

    @Override
    public void release() {
        // Forwards to the controller's onBackPressed.
        if (articleController != null) articleController.onBackPressed();
    }

    @Override
    public boolean canGoBack() {
        return articleController != null && articleController.canGoBack();
    }

    @Override
    public void reload() {
        // Starts the hide path of setFlags with no scroll to the page.
        setFlags(false, false);
    }

    /**
     * Tears down in order: dismiss the popup, destroy the controller, detach the web client and
     * blank the WebView, cancel the tooltip and its pending task, then drop the listener and
     * container. Afterwards the controller and WebView are null, so most later calls do nothing;
     * the tooltip field stays set.
     */
    @Override
    public void destroy() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        if (articleController != null) {
            articleController.destroy();
            articleController = null;
        }
        if (webView != null) {
            webView.setWebViewClient(null);

            // Loading an empty page at about:blank replaces the current content before the
            // reference is dropped.
            webView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
            webView = null;
        }
        tooltip.cancelPending();
        MainThreadHandler.getMainHandler().removeCallbacks(hideTooltipTask);
        listener = null;
        contentContainer = null;
    }

    @Override
    public void onGoBack() {
        if (listener != null) listener.onGoBack();
    }

    /**
     * Always clears the controller history before showing the article in SmartFlow mode, then
     * fades the view in.
     */
    public void openSmartFlowArticle(Article article) {
        if (articleController == null) return;
        SearchQuery search = new SearchQuery();
        search.setArticle(article);
        articleController.clearHistory();
        articleController.showView(ViewMode.SmartFlow, search);

        showWithAnimation();
    }

    @Override
    public void onReady() {
        if (listener != null) listener.onReady();
    }

    /**
     * Shows the floating button and wires it to the back path through onBackClick.
     */
    public void showFloatingButton() {
        View eButton = findViewById(ViewIds.floatingButton);
        eButton.setVisibility(VISIBLE);
        eButton.setOnClickListener(v -> onBackClick(v));
    }

    @Override
    public void setFlags(final boolean show, final boolean scrollToPage) {
        // The soft keyboard is hidden first, even when there is no controller or a fade is already
        // running.
        View view = ((Activity) getContext()).getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (articleController == null) return;
        // Nothing more happens while a show or hide is in progress, so a second call during the
        // 300 ms delay or the fade-out is ignored.
        if (!isHiding && !isShowing) {
            articleController.onVisibilityChanged(true);
            isHiding = true;

            // The current article is read before the delay, so the listener gets the article as it
            // was when setFlags was called.
            final Article a = articleController.getCurrentArticle();

            postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) listener.onFlagsChanged(a, show, scrollToPage);
                    if (!show) {
                        // contentContainer is null after destroy. In that case isHiding is cleared
                        // and no animation starts.
                        if (contentContainer == null) {
                            isHiding = false;
                            return;
                        }
                        // The content container, which the fade-in left INVISIBLE, is made VISIBLE
                        // under this view so it shows through as this view fades out.
                        contentContainer.setVisibility(VISIBLE);
                        AlphaAnimation a = new AlphaAnimation(1, 0);
                        a.setDuration(500);
                        a.setInterpolator(new LinearInterpolator());
                        a.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            // After the 500 ms fade, this view becomes INVISIBLE, the listener is
                            // told its visibility changed and any controller dialogs are hidden.
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                isHiding = false;
                                getView().setVisibility(INVISIBLE);
                                if (listener != null) listener.onPageVisibilityChanged();
                                if (articleController != null) articleController.hideAllDialogs();
                            }
                        });
                        getView().clearAnimation();
                        getView().startAnimation(a);
                    } else {
                        // When show is true there is no fade; the listener has already been
                        // notified and only the flag is cleared.
                        isHiding = false;
                    }
                }
            }, 300);
        }
    }

    public void openArticleSettings() {
        if (articleController != null) {
            // Opens the controller's fonts menu.
            articleController.showFontsMenu();
        }
    }

    @Override
    public Article getArticle() {
        // Returns the controller's current article, or null without a controller.
        if (articleController != null) {
            return articleController.getCurrentArticle();
        }
        return null;
    }

    @Override
    public ImageCache getImageServer() {
        // Returns the controller's thumbnail cache, or null without a controller.
        if (articleController != null) {
            return articleController.getThumbsCache();
        }
        return null;
    }

    @Override
    public ArticleHtmlController.ViewMode getMode() {
        // Returns the controller's view mode, or null without a controller. setTitle and
        // showOptionsMenu read the mode from the controller directly.
        if (articleController != null) {
            return articleController.getViewMode();
        }
        return null;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public Toolbar getToolBar() {
        return toolbar;
    }

    @Override
    public void showArticleView(Article a, View animationLock) {
        // Opens the controller's issue menu; the article and animation lock are not used.
        if (articleController != null) {
            articleController.showIssueMenu();
        }
    }

    public void openSettingsMode() {
        if (articleController != null) {
            // Opens the controller's radio view.
            articleController.showRadioView();
        }
    }

    @Override
    public void onChangeMode(boolean scrollToPage) {
        // Always takes the hide path of setFlags, passing along the scroll flag.
        setFlags(false, scrollToPage);
    }

    @Override
    public void openArticleInMode(Article a, ViewMode m) {
        // The mode is not used; the article is always opened in SmartFlow mode.
        openSmartFlowArticle(a);
    }

    @Override
    public void onCommentsCountUpdated(String articleId, int count) {
        if (listener != null) listener.onCommentsCountUpdated(articleId, count);
    }

    @Override
    public void loadUrl(String url) {
        // Routes the URL through showProfileSearch with a null title.
        if (articleController != null) {
            articleController.showProfileSearch(url, null);
        }
    }

    @Override
    public void onTextViewUpdated() {
        // The listener is notified first, then getTooltipElements resets the tooltip rectangles
        // and schedules the tooltip task again.
        if (listener != null) listener.onTextViewUpdated();
        getTooltipElements();
    }

    /**
     * Hosts subclass this and override only the callbacks they need; onArticleSelected and
     * onGoBack must be implemented.
     */
    public abstract static class Listener {
        public void onCommentSelected(Article article, Comment comment) {

        }

        public void onViewChanged(ViewMode viewMode) {
        }

        public void onTitleUpdated(String title, boolean hasIssue) {
        }

        public abstract void onArticleSelected(Article article);

        public abstract void onGoBack();

        public void onCommentsCountUpdated(String articleId, int count) {
        }

        public void onTextViewUpdated() {
        }

        public void onArticleBookmarked(String articleId, String issueCid) {

        }

        public void onReady() {

        }

        public void onPageSetupUpdated() {
        }

        public void onFlagsChanged(Article a, boolean showingCaptionHeader, boolean scrollToPage) {

        }

        public void onModeChanged(boolean scrollToThisPage) {

        }

        public void onRadioClick() {

        }

        public void onTopNewsSelected() {

        }

        public void onOnboardingShown() {

        }

        public void onJumpToPage() {

        }

        public void onPageVisibilityChanged() {

        }

        public void onReload() {
        }

        public void onOpenSettings() {
        }

        public void onLoadingChanged(boolean isLoading) {
        }

        public void onOpenComments(Article article) {
        }
    }

    public ArticleHtmlController getArticleController() {
        return articleController;
    }

    /**
     * Stores the router and container. When no container is given, a detached LinearLayout stands
     * in, so the fade code always has a container to show and hide. Persistent animation drawing
     * cache is enabled on both views. The controller is then built on this WebView and view mode,
     * and the title is set from the mode.
     */
    @Override
    public void attachTo(ViewMode viewMode,
                         ViewGroup contentContainer,
                         ArticleSource articleSource,
                         LifecycleOwner lifecycleOwner,
                         ArticlesViewModel articlesViewModel,
                         Router router) {
        this.router = router;
        this.contentContainer = contentContainer;
        if (contentContainer == null) {
            this.contentContainer = new LinearLayout(getContext());
        }

        this.contentContainer.setPersistentDrawingCache(PERSISTENT_ANIMATION_CACHE);
        getView().setPersistentDrawingCache(PERSISTENT_ANIMATION_CACHE);

        ArticleHtmlController articleHtmlController = new ArticleHtmlController(webView, articleSource, viewMode);
        // The listener is registered before setArticleController starts loadPage, so callbacks
        // raised by the load are not missed.
        articleHtmlController.setListener(this);
        setArticleController(articleHtmlController);

        setTitle(viewMode);
    }

    @Override
    public void onPageChanged() {
        // A page change reaches the listener only while a controller is attached.
        if (articleController != null && listener != null) {
            listener.onJumpToPage();
        }
    }

    @Override
    public void onPageSetUpdated() {
        // Passes the controller's page-set update on as onPageSetupUpdated.
        if (listener != null) {
            listener.onPageSetupUpdated();
        }
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setMyLibraryClickFinish(boolean enabled) {
        // Sets the show argument that Escape passes to setFlags; see finishOnMyLibraryClick.
        finishOnMyLibraryClick = enabled;
    }

    @Override
    public void setPdfController(PdfDocumentController pdfDocumentController) {
        // The PDF controller is kept only when a controller already exists, so this must follow
        // attachTo.
        if (articleController != null) {
            articleController.setPdfController(pdfDocumentController);
        }
    }

    @Override
    public void setDocumentUrl(String pdfDocumentUrl, String documentTitle) {
        // Opens the document URL through showProfileSearch, using the given title.
        if (articleController != null) {
            articleController.showProfileSearch(pdfDocumentUrl, documentTitle);
        }
    }

    @Override
    public void setShowNav(boolean showNav) {
        if (articleController != null) {
            // Forwards the flag to the controller's delayed page jump.
            articleController.jumpToPageDelayed(showNav);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Escape runs setFlags with finishOnMyLibraryClick and consumes the key. Every other key
        // goes to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ESCAPE:
                setFlags(finishOnMyLibraryClick, false);
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onListen(Article article) {
        // The article's source and library item are used without null checks; openIssue checks the
        // item only after it has been read here.
        MyLibraryItem item = article.getSource().getLibraryItem();
        Bundle args = AppContainer.peekInstance().getThemeHolder().createIssueBundle(item.getTitle(), item.getCid(), item.getIssueDateString(), item.getServiceName(), false);
        // The bundle built from the issue fields also carries the article slug under
        // "issue_article_id". After openIssue opens the catalog, the bundle is pushed on the
        // dialog router with request code −1.
        args.putString("issue_article_id", article.getPrimarySlug());
        openIssue(item);
        AppContainer.peekInstance().getThemeHolder().pushArgumentsWithResult(getDialogRouter(), args, -1);
    }

    @Override
    public void onTooltipElements(final ArticleHtmlController.TooltipRects tooltipRects) {
        // Posted to the main handler so the rectangles are replaced and the tooltip refreshed on
        // the main thread. onLayout uses refresh(100) after it resets the rectangles.
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                tooltipData = tooltipRects;
                tooltip.refresh(0);
            }
        });
    }

    @Override
    public void setSearch(SearchQuery search) {
        if (articleController == null) return;
        // When the view is hidden, the history is cleared before switching, as in setOpinion.
        if (getView().getVisibility() != VISIBLE) {
            articleController.clearHistory();
        }
        articleController.showView(ViewMode.Search, search);

        showWithAnimation();
        // After the fade-in starts, the field shows the query text and the ForYou screen is opened
        // with it.
        searchView.setQuery(search.getQuery(), false);
        openSearchPage(search);
    }

    @Override
    public void clearState() {
        if (articleController != null) {
            // Asks the controller to update its active control.
            articleController.updateActiveControl();
        }
    }

    @Override
    public void setFullscreen(boolean isFullscreen) {
        if (articleController != null) {
            // Fullscreen starts the controller's reading stats, and leaving fullscreen stops them.
            articleController.startStopReadingStats(isFullscreen);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (articleController != null) {
            // Activity results reach the controller only while one is attached.
            articleController.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onShowOnboarding(boolean topNewsEnabled) {
        if (listener != null) {
            // Enabled top news reports the onboarding as shown; otherwise the listener is told top
            // news was selected.
            if (topNewsEnabled) {
                listener.onOnboardingShown();
            } else {
                listener.onTopNewsSelected();
            }
        }
    }

    /**
     * Acts only when the layout changed while this view is VISIBLE. It clears the tooltip
     * rectangles, refreshes the tooltip, schedules the tooltip task again and re-shows an open
     * options popup so it is rebuilt against the same anchor in the new layout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && getView().getVisibility() == VISIBLE) {
            tooltipData = new ArticleHtmlController.TooltipRects();
            tooltip.refresh(100);

            getTooltipElements();
            if (popup != null && popup.isShowing()) {
                View anchor = popup.getAnchorView();
                popup.dismiss();
                showOptionsMenu(anchor);
            }
        }
    }

    @Override
    public void setHtml(String html) {
        // Passes the HTML to the controller's sendDynamicArtInfo.
        if (articleController != null) {
            articleController.sendDynamicArtInfo(html);
        }
    }
}
