/*
 * Manages a stack of reading screens inside one CoordinatorLayout, where the last child is the
 * visible screen: feed lists, article pagers, profile, search and opinion flows, and comment
 * composers. Screens are pushed through the overridden addView, which stops tracking on the
 * outgoing top, wires the child's search box, forces full-size layout and reports the back-stack
 * mode. They are popped by handleBack's slide animations and the overridden removeView, which
 * destroys the child. The container fades itself in and out through fadeIn and showArticle,
 * guarded by the transitionRunning and hiding flags. attachTo must run before any flow opens,
 * because it supplies the routers, the article opener and the flowCallbacks every flow view
 * captures. Article-level actions go through an ArticleActionsController whose listener calls back
 * into the same stack methods.
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import io.reactivex.Completable;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.LifecycleOwner;

import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.BoolIds;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.articleview.ArticleSource;
import com.evsanor.pressreader.android.articleview.ArticleView;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Resource;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.autotranslate.AutoTranslationRepository;
import com.evsanor.pressreader.android.core.autotranslate.ViewType;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.NewspaperFiltersKt;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.events.ServicePair;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.ArticleRequests;
import com.evsanor.pressreader.android.core.resources.LanguageCatalog;
import com.evsanor.pressreader.android.core.utils.ThemeContextProvider;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.util.images.ImageCache;
import com.evsanor.pressreader.android.mylibrary.IssueOpenRequest;
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo;
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.opinion.CreateOpinionView;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesView;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesViewModel;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory;
import com.evsanor.pressreader.android.reading.nativeflow.comments.AddCommentView;
import com.evsanor.pressreader.android.reading.nativeflow.comments.AddCommentViewFlow;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.LanguageDialog;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.autotranslate.AutoTranslateDialog;
import com.evsanor.pressreader.android.reading.nativeflow.feed.BaseFeed;
import com.evsanor.pressreader.android.reading.nativeflow.feed.DataProvider;
import com.evsanor.pressreader.android.reading.nativeflow.feed.IssueFlowProvider;
import com.evsanor.pressreader.android.reading.nativeflow.feed.PagedFeed;
import com.evsanor.pressreader.android.reading.nativeflow.feed.ProfileFeedProvider;
import com.evsanor.pressreader.android.reading.nativeflow.feed.ProfileFeedSource;
import com.evsanor.pressreader.android.reading.nativeflow.feed.ProviderFactory;
import com.evsanor.pressreader.android.reading.nativeflow.feed.ServiceArticleProvider;
import com.evsanor.pressreader.android.reading.nativeflow.flows.BookmarksView;
import com.evsanor.pressreader.android.reading.nativeflow.flows.CategoryView;
import com.evsanor.pressreader.android.reading.nativeflow.flows.DataProviderView;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowBlockListView;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks;
import com.evsanor.pressreader.android.reading.nativeflow.flows.HomeFeedView;
import com.evsanor.pressreader.android.reading.nativeflow.flows.IssueTextView;
import com.evsanor.pressreader.android.reading.nativeflow.flows.OpinionView;
import com.evsanor.pressreader.android.reading.nativeflow.flows.ProfileView;
import com.evsanor.pressreader.android.reading.nativeflow.flows.SearchResultsView;
import com.evsanor.pressreader.android.reading.nativeflow.flows.TextViewFeedView;
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.model.Issue;
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection;
import com.evsanor.pressreader.android.reading.nativeflow.view.model.ItemKey;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.TextStyles;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.search.SearchQuery;
import com.evsanor.pressreader.android.search.SearchView;

import pdf.odyssey.PdfDocumentController;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class NativeSmartFlow extends CoordinatorLayout implements ArticleView {

    /**
     * Handed unchanged to every ArticlesView that openArticleInMode builds.
     */
    AdViewFactory articlesCallback;

    /**
     * Bus subscriptions from openTopNews and setDocumentUrl. setDocumentUrl clears the whole set
     * before adding its own, so it also ends any top-news subscription; destroy disposes it for
     * good.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Holds the article-link request started by openTopNews; only destroy disposes it.
     */
    private CompositeDisposable pendingDisposables = new CompositeDisposable();

    /**
     * Fallback adapter used by openArticleInMode and showArticleFull when no FlowBlockListView is
     * in the stack; stays null until initNewspaperFeed runs.
     */
    public ArticleListAdapter defaultFeedController;

    /**
     * Router given to attachTo; used for home-feed sections and catalog filters. It is separate
     * from getDialogRouter, which looks a router up from the context every time.
     */
    public Router dialogRouter;

    /**
     * Receives the container size from the layout listener and is passed to every flow view and
     * adapter built here.
     */
    PageSizer viewConfig;

    /**
     * Read by handleBack only when a single screen or none is left: true lets the last screen
     * slide away and tells the listener to go back, false only clears an active search query.
     */
    public boolean homeOnBack = true;

    /**
     * Passed to each new ArticlesView.
     */
    public boolean cardMode = false;

    /**
     * Temp file that takes the camera output from takePhoto; read by the camera result branch and
     * deleted in destroy. Each takePhoto call replaces it, so only the latest file is deleted.
     */
    private Uri cameraImageUri;

    private FlowCallbacks flowCallbacks;

    /**
     * transitionRunning is true during the fade-in and hiding during the fade-out. Each flag
     * blocks the other animation from starting, so a show or hide request made mid-animation is
     * dropped, not queued.
     */
    private boolean transitionRunning;
    private boolean hiding;
    private MyLibraryItem myLibraryItem;
    /**
     * Article reported to the listener when showArticle is called with null; set by setArticle,
     * openArticleInMode and setLastArticle.
     */
    private Article currentArticle;
    private PdfDocumentController pdfController;
    private ArticleHtmlWebViewRoot.Listener webViewListener;
    private Service service;
    private ArticleActionsController articleActions;
    AppConfig appConfig;
    /**
     * Supplied by attachTo; openArticleInMode binds it to an adapter and asks it for the article's
     * position.
     */
    private ArticlesViewModel articleOpener;
    private LifecycleOwner lifecycleOwner;
    private SearchView searchView;

    /**
     * Given to CreateOpinionView.bindListeners. The no-argument Handler binds to the looper of the
     * thread that constructs this view.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages with what 100006 that carry an Opinion are acted on; everything
            // reaches the default handling afterwards.
            if (msg.what == 100006) {
                if (msg.obj instanceof Opinion) {
                    setOpinion((Opinion) msg.obj);
                }
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Each constructor wraps the context in the themed context before calling super, then runs
     * initViews, so injected fields and articleActions exist before any other method runs.
     */
    public NativeSmartFlow(Context context) {
        super(new ThemeContextProvider().applyTheme(context));
        initViews();
    }

    public NativeSmartFlow(Context context, AttributeSet attrs) {
        super(new ThemeContextProvider().applyTheme(context), attrs);
        initViews();
    }

    public NativeSmartFlow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(new ThemeContextProvider().applyTheme(context), attrs, defStyleAttr);
        initViews();
    }

    /**
     * Does nothing while an animation runs or while the container is already VISIBLE, so screens
     * pushed onto a visible stack appear without a fade. Otherwise it resumes tracking on a top
     * flow list and fades the container from alpha 0 to 1 over 500 ms, then requests focus.
     */
    private void fadeIn() {
        if (!transitionRunning && !hiding) {
            if (getVisibility() != VISIBLE) {
                View child = getLastChild();
                if (child instanceof FlowBlockListView) {
                    ((FlowBlockListView) child).resumeTracking();
                }

                // Set before the animation starts so that showArticle and a second fadeIn are
                // ignored until onAnimationEnd clears it.
                transitionRunning = true;

                // Visibility changes before the animation, so the listener's
                // onPageVisibilityChanged sees the container as shown.
                setVisibility(VISIBLE);
                if (webViewListener != null) {
                    webViewListener.onPageVisibilityChanged();
                }
                Animation out = new AlphaAnimation(0, 1);
                out.setDuration(500);
                out.setInterpolator(new LinearInterpolator());
                out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        transitionRunning = false;
                        requestFocus();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // Drops any animation still attached to the container so the new fade starts from
                // alpha 0.
                clearAnimation();
                startAnimation(out);
            }
        }
    }

    /**
     * Reuses a BookmarksView already on top and only refreshes its data; otherwise it pushes a new
     * one and fades in. When service is still null, it is filled from the account's current
     * service first.
     */
    private void showBookmarks(String title, List<Collection> collections, Collection currentCollection) {
        View child = getLastChild();
        if (service == null) {
            setService(AppContainer.peekInstance().getAccount().getCurrentService());
        }
        if (child instanceof BookmarksView) {
            ((BookmarksView) child).setCollections(service, title, collections, currentCollection);
        } else {
            final BookmarksView view = new BookmarksView(this, flowCallbacks, pdfController, viewConfig);
            addView(view);
            view.setCollections(service, title, collections, currentCollection);
            fadeIn();
        }

        // Runs on both the reuse and the push path, so the permissions adapter hears about every
        // collection opened.
        AppContainer.peekInstance().getPermissionsAdapter().openCollection(ScreenNavigator.findActivity(getContext()), currentCollection);
    }

    /**
     * Checks article access for the current service first. Without access, the authorization
     * screen (or its fallback) opens instead and no flow is touched.
     */
    private void openArticleFlow(Article article, boolean full) {
        if (!ArticleUtils.canAccessArticles(service)) {
            getPageController().openAuthorizationOrFallback(getContext());
        } else {
            openArticleInNewspaper(article, full);
        }
    }

    /**
     * Works out which flow the article came from. If a flow list is on top, its mode is used.
     * Otherwise a stacked article view on top is dropped, and the scan stops at the nearest flow
     * list, whose mode is the one kept.
     */
    private void openArticleInNewspaper(Article article, boolean full) {
        ArticleHtmlController.ViewMode mode = null;
        View child = getLastChild();
        if (child instanceof FlowBlockListView) {
            // Here the top child is a flow list, so getMode returns that list's own mode.
            mode = getMode();
        } else {
            if (child instanceof ArticleDetailsView || child instanceof ArticlesView) {
                // The top article view is removed before the scan, and removeView also destroys
                // it.
                removeView(child);
            }
            for (int i = getChildCount() - 1; i >= 0; i--) {
                child = getChildAt(i);
                if (child instanceof FlowBlockListView) {
                    mode = ((FlowBlockListView) child).getMode();
                    break;
                }
            }
        }

        // With SmartFlow mode or no flow list at all, the article is not opened as an issue.
        // showArticle with isBack false fades the whole container out and reports the article to
        // the listener.
        if (mode == ArticleHtmlController.ViewMode.SmartFlow || mode == null) {
            View childView = getLastChild();
            if (childView instanceof FlowBlockListView) {
                ((FlowBlockListView) childView).pauseTracking();
            }
            showArticle(article, false, true);
            return;
        }

        // Every other mode opens the article's issue screen, built from the issue id in the
        // article source.
        final NewspaperInfo newspaperInfo = NewspaperInfo.fromIssueString(
                article.getSource().getIssueId());

        // For the issue screen, `full` controls both the full-page layout and whether the article
        // gets focus (the issue opens at newspaperInfo.articleId when it is set).
        if (full) {
            newspaperInfo.articleId = article.getDisplayName();
        }
        OpenNewspaperHelper.openWithRequest(
                (BaseActivity) ScreenNavigator.findActivity(getContext()),
                new IssueOpenRequest.Builder(newspaperInfo)
                        .setInteractive(true)
                        .setFullscreen(full)
        );

    }

    /**
     * Returns the top flow list when its mode equals mode; otherwise it pushes a new view. Only
     * Search and Opinion have a constructor here, and setSearch and setOpinion are the only
     * callers, each asking for its own mode. The unchecked cast to T depends on that pairing.
     */
    private <T extends FlowBlockListView> T getOrCreateFlowView(ArticleHtmlController.ViewMode mode) {
        View child = getLastChild();
        if (child instanceof FlowBlockListView) {
            FlowBlockListView view = (FlowBlockListView) child;
            if (view.getMode() == mode) {
                return (T)view;
            }
        }

        FlowBlockListView flowView = null;
        switch (mode) {
            case Search:
                flowView = new SearchResultsView(this, flowCallbacks, pdfController, viewConfig);
                break;

            case Opinion:
                flowView = new OpinionView(this, flowCallbacks, pdfController, viewConfig);
                break;
        }
        addView(flowView);
        return (T) flowView;
    }

    /**
     * Gives up silently when no activity can be found from the context; otherwise it reports the
     * query text to the permissions adapter under the ForYou screen.
     */
    private void openForYouSearch(SearchQuery searchQuery) {
        Activity activity = ScreenNavigator.findActivity(getContext());
        if (activity == null) return;

        AppContainer.peekInstance().getPermissionsAdapter().openScreen(activity, searchQuery.getQuery(), AnalyticsTracker.Screen.ForYou);
    }

    /**
     * Always pushes a new ProfileView; setDocumentUrl is where duplicates are filtered out.
     */
    private void showProfile(String profileFeedId, String extraArgs) {
        ProfileView view = new ProfileView(this, flowCallbacks, pdfController, viewConfig);
        addView(view);
        view.showProfile(service, profileFeedId, extraArgs);
        fadeIn();
        // Runs again after showProfile, because the run inside addView happened before the profile
        // source was set on the view.
        updateBackStackMode();
    }

    // Returns true (and shows a message) when there is no connection.
    private boolean checkOnline() {
        if (!NetworkMonitor.isNetworkConnected()) {
            Toast.makeText(getContext(), AppContainer.peekInstance().getAppContext().getString(StringIds.noConnection), Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    private void initViews() {
        setContentDescription(getContext().getString(StringIds.smartFlowDescription));

        // Fills the injected fields, viewConfig among them, before the layout listener below can
        // call it.
        AppContainer.peekInstance().getAppComponent().inject(this);

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int
                    right, int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {

                // Fires on a change in width or height. Height is taken as top minus bottom on
                // both sides, so the comparison still holds. For example, rotating from 1080x1920
                // to 1920x1080 calls initSize(context, 1920, 1080), while a move with the same
                // size does nothing.
                if ((right - left) != (oldRight - oldLeft)
                        || (top - bottom) != (oldTop - oldBottom)) {

                    final int width = right - left;
                    // Zero or negative sizes from a collapsed layout never reach viewConfig.
                    if (width > 0) {
                        final int height = bottom - top;
                        if (height > 0) {
                            viewConfig.initSize(getContext(), width, height);
                        }
                    }
                }
            }
        });

        // One controller per container. Its listener below sends opinions, searches and article
        // clicks back into this stack.
        articleActions = new ArticleActionsController(getContext());
        articleActions.setListener(new ArticleActionsController.ArticleActionsListener() {
            @Override
            public void onOpinion(Opinion opinion) {
                setOpinion(opinion);
            }

            @Override
            public void onSearchResult(SearchQuery searchBuilder) {
                showSearch(searchBuilder);
            }

            // Returns the data source of the nearest flow list, searching from the top down, or
            // null when the stack has none.
            @Override
            public Object getSharedObject() {
                FlowBlockListView lastView = getLastFlowBlockListView();
                if (lastView != null) {
                    return lastView.adapter.getSource();
                }
                return null;
            }

            // Goes through openArticleFlow with full set, so the access check and the
            // issue-or-hide choice both apply.
            @Override
            public void onArticleDeleted(Article article) {
                openArticleFlow(article, true);
            }

            @Override
            public void onSearchOpen(SearchQuery searchBuilder) {
                setSearch(searchBuilder);
            }

            @Override
            public void onArticleClick(Article article, View icon) {
                showArticleView(article, icon);
            }

            // webViewListener is called without a null check, so setListener must have run before
            // articles are opened.
            @Override
            public void onArticleOpened(Article article) {
                webViewListener.onFlagsChanged(article, false, true);
                // Inside this listener, getMode resolves to the listener's own method, so this
                // compares the nearest flow list's mode rather than the top child's. reload then
                // hides the container.
                if (getMode() == ArticleHtmlController.ViewMode.SmartFlow) {
                    reload();
                }
            }

            @Override
            public ArticleHtmlController.ViewMode getMode() {
                return getLastFlowBlockMode();
            }

            // articleId and commentCount are not read. Every flow list's adapter in the stack is
            // refreshed and every ArticleDetailsView reloads its article.
            @Override
            public void onCommentsCountChanged(String articleId, int commentCount) {
                for (int ii = 0; ii < getChildCount(); ii++) {
                    View view = getChildAt(ii);
                    if (view instanceof FlowBlockListView) {
                        ((FlowBlockListView) view).recyclerView.getAdapter().notifyDataSetChanged();
                    } else if (view instanceof ArticleDetailsView) {
                        ((ArticleDetailsView)view).reloadArticle();
                    }
                }
            }
        });
    }

    private void showAccountDialog() {
        getPageController().openAccount(getDialogRouter());
    }

    /**
     * Only FlowBlockListView and ArticleDetailsView have teardown; other children are left as they
     * are.
     */
    private void destroyView(View view) {
        if (view instanceof FlowBlockListView) {
            ((FlowBlockListView) view).destroy();
        } else if (view instanceof ArticleDetailsView) {
            ((ArticleDetailsView) view).release();
        }
    }

    /**
     * Tears children down without detaching them. onProfileReady follows it with removeAllViews,
     * which does not go through the removeView override, so no child is destroyed twice.
     */
    private void destroyAllViews() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            destroyView(getChildAt(i));
        }
    }

    /**
     * Slides the view down by the container's height over 350 ms with an accelerating curve. The
     * view is only removed, and so destroyed, when the slide ends; until then it still counts as a
     * child.
     */
    private void animateRemoveDown(final View view) {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        fadeOut.setDuration(350).setInterpolator(new LinearInterpolator());
        ObjectAnimator moveDown =
                ObjectAnimator.ofFloat(view, "translationY", 0, getHeight());
        moveDown.setDuration(350).setInterpolator(new AccelerateInterpolator());
        moveDown.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                NativeSmartFlow.this.removeView(view);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        AnimatorSet animator = new AnimatorSet();
        animator.play(moveDown);

        animator.start();
    }

    /**
     * Hook with no body here; onTopNews calls it with TopNews when a qualifying service event
     * arrives.
     */
    protected void onFlowChanged(ArticleHtmlController.ViewMode mode) {
    }

    /**
     * Pauses tracking on a top flow list, then hides the container through setFlags, which reports
     * currentArticle to the listener.
     */
    @Override
    public void reload() {
        View view = getLastChild();
        if (view instanceof FlowBlockListView) {
            ((FlowBlockListView) view).pauseTracking();
        }
        setFlags(false, false);
    }

    /**
     * Disposes both subscription sets and releases articleActions. Children are destroyed but stay
     * attached.
     */
    @Override
    public void destroy() {
        destroyAllViews();
        disposables.dispose();
        pendingDisposables.dispose();
        articleActions.release();
        // Deletes the most recent camera temp file, if takePhoto created one.
        if (cameraImageUri != null) {
            new File(cameraImageUri.getPath()).delete();
        }
    }

    @Override
    public void clearState() {

    }

    /**
     * Same as closeCurrent(true): the top screen slides down, as for the back key.
     */
    @Override
    public void release() {
        closeCurrent(true);
    }

    /**
     * rightToLift picks the exit direction: true slides the top screen down and false slides it
     * up.
     */
    private void handleBack(boolean isBackKey, boolean rightToLift) {
        View child = getLastChild();
        if (canGoBack()) {
            // On the back key, an AddCommentViewFlow on top may consume the press, for example to
            // close its own state, and then nothing is popped.
            if (isBackKey) {
                if (child instanceof AddCommentViewFlow) {
                    if (((AddCommentViewFlow) child).handleBack()) {
                        return;
                    }
                }
            }
            if (rightToLift) {
                animateRemoveDown(child);
            } else {
                animateRemoveUp(child);
            }
            // Tracking stops on the outgoing top and starts on the screen beneath, at index count
            // minus two. canGoBack guarantees that index exists, and that screen becomes the top
            // once the animation removes the current one.
            setChildInteractive(child, false);
            setChildInteractive(getChildAt(getChildCount() - 2), true);
        } else {
            // With exactly one child, that screen also animates out before onGoBack; with no
            // children, only onGoBack is called.
            if (homeOnBack) {
                if (getChildCount() == 1) {
                    if (rightToLift) {
                        animateRemoveDown(child);
                    } else {
                        animateRemoveUp(child);
                    }
                }
                if (webViewListener != null) {
                    webViewListener.onGoBack();
                }
            } else {
                if (isSearchActive()) {
                    searchView.setQuery(null, false);
                }
            }
        }
    }

    /**
     * The bottom child is treated as the root, so back only pops when at least two screens are
     * stacked.
     */
    @Override
    public boolean canGoBack() {
        return getChildCount() > 1;
    }

    /**
     * Mirror of animateRemoveDown: the view slides up by the container's height while fading from
     * 1 to 0, both over 350 ms, and is removed when the slide ends.
     */
    private void animateRemoveUp(final View view) {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        fadeOut.setDuration(350).setInterpolator(new LinearInterpolator());
        ObjectAnimator moveUp =
                ObjectAnimator.ofFloat(view, "translationY", 0, -getHeight());
        moveUp.setDuration(350).setInterpolator(new AccelerateInterpolator());
        moveUp.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                NativeSmartFlow.this.removeView(view);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        AnimatorSet animator = new AnimatorSet();
        animator.play(moveUp).with(fadeOut);
        animator.start();
    }

    @Override
    public void refresh() {

    }

    /**
     * Passes a null article, so showArticle reports currentArticle to the listener.
     */
    @Override
    public void setFlags(boolean isBackKey, boolean rightToLift) {
        showArticle(null, isBackKey, rightToLift);
    }

    /**
     * currentArticle changes only when the reporting view is the top child. A top IssueTextView is
     * handed the article whichever view reported it.
     */
    void setLastArticle(View view, Article article) {
        View child = getLastChild();
        if (child == view) {
            currentArticle = article;
        }

        if (child instanceof IssueTextView) {
            ((IssueTextView) child).showArticle(article);
        }
    }

    /**
     * Handled by a default controller that articleActions creates for this article.
     */
    @Override
    public void showArticle(Article article, Comment commentLink) {
        articleActions.createDefaultController(article).openArticleMode(article, commentLink);
    }

    /**
     * Nothing is preloaded, so the returned Completable completes at once.
     */
    @Override
    public Completable preloadPages(List<Page> pages) {
        return Completable.complete();
    }

    @Override
    public Article getArticle() {
        return currentArticle;
    }

    @Override
    public void setArticle(Article article) {
        currentArticle = article;
    }

    /**
     * Unlike getMode, this looks past article views to the nearest flow list and returns null only
     * when the stack holds none.
     */
    public ArticleHtmlController.ViewMode getLastFlowBlockMode() {
        FlowBlockListView flowBlockListView = getLastFlowBlockListView();
        if (flowBlockListView != null) {
            return flowBlockListView.getMode();
        }
        return null;
    }

    private FlowBlockListView getLastFlowBlockListView() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof FlowBlockListView) {
                return (FlowBlockListView) child;
            }
        }
        return null;
    }

    /**
     * Reads only the top child and returns null when it is neither a flow list nor an
     * ArticlesView, for example a comment composer.
     */
    @Override
    public ArticleHtmlController.ViewMode getMode() {
        View view = getLastChild();
        if (view instanceof FlowBlockListView) {
            return ((FlowBlockListView) view).getMode();
        } else if (view instanceof ArticlesView) {
            return ((ArticlesView) view).getMode();
        }

        return null;
    }

    /**
     * Screen navigation goes through the app container's theme holder.
     */
    private ScreenNavigator getPageController() {
        return AppContainer.peekInstance().getThemeHolder();
    }

    /**
     * Same top-down scan as getLastFlowBlockListView: the nearest flow list or null.
     */
    private FlowBlockListView getTopFeedView() {
        FlowBlockListView topFeedView = null;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof FlowBlockListView) {
                topFeedView = (FlowBlockListView) child;
                break;
            }
        }
        return topFeedView;
    }

    /**
     * No image cache is provided; callers get null.
     */
    @Override
    public ImageCache getImageServer() {
        return null;
    }

    @Override
    public void setMyLibraryClickFinish(boolean finish) {

    }

    /**
     * Stores the routers and opener, builds the callbacks, opens the starting flow for mode, and
     * only then sets the service. On the Bookmarks path, showBookmarks therefore fills service
     * itself. Other modes push nothing.
     */
    @Override
    public void attachTo(ArticleHtmlController.ViewMode mode,
                         ViewGroup parentLayout,
                         ArticleSource source,
                         LifecycleOwner lifecycleOwner,
                         ArticlesViewModel articleOpener,
                         Router dialogRouter) {

        this.dialogRouter = dialogRouter;
        this.articleOpener = articleOpener;
        this.lifecycleOwner = lifecycleOwner;

        // Every flow view and adapter built afterwards captures this object, so flows opened
        // before attachTo have no callbacks.
        flowCallbacks = new FlowCallbacks() {
            @Override
            public void showEmptyState() {
                pickImage();
            }

            // Opens the issue directly; showNavigation only sets the interactive flag on the
            // request.
            @Override
            public void onNewspaperSelected(NewspaperInfo newspaperInfo, boolean showNavigation) {
                OpenNewspaperHelper.openWithRequest(
                        (BaseActivity) ScreenNavigator.findActivity(getContext()),
                        new IssueOpenRequest.Builder(newspaperInfo)
                                .setInteractive(showNavigation));
            }

            @Override
            public void onOpinionSelected(Opinion opinion) {
                setOpinion(opinion);
            }

            @Override
            public void onBackPressed() {
                getPageController().openAuthorizationOrFallback(getContext());
            }

            // Same call as onArticleViewed except for the last flag, false here and true there.
            @Override
            public void onArticleClicked(Article article, View sharedView) {
                articleActions.openArticle(article, 0, 0, sharedView, false, false);
            }

            // Types 0 and 4 open a section by id with a fixed key, type 6 opens the section
            // object, and type 7 pushes a profile feed; any other type is ignored.
            @Override
            public void onSectionSelected(HomeFeedSection section) {
                switch (section.getType()) {
                    case 0:
                        getPageController().openHomeFeedSectionById(
                                NativeSmartFlow.this.dialogRouter, section, "topnews");
                        break;
                    case 4:
                        getPageController().openHomeFeedSectionById(
                                NativeSmartFlow.this.dialogRouter, section, "readerschoice");
                        break;
                    case 6:
                        getPageController().openHomeFeedSection(NativeSmartFlow.this.dialogRouter, section);
                        break;
                    case 7:
                        // The id is split on underscores and the second part is parsed as a long.
                        // For example, "p_42" becomes ItemKey(42, name). An id with no underscore
                        // or a non-numeric second part throws.
                        String[] paths = section.getId().split("_");
                        showFeed(new ProfileFeedProvider(service, new ItemKey(Long.parseLong(paths[1]), section.getName())));
                        break;
                }
            }

            @Override
            public void onArticleSaved(Article article) {
                openSimilar(article);
            }

            @Override
            public void onTagSelected(String tagValue) {
                getContext().startActivity(getPageController().createOpinionTrendsIntent(tagValue));
            }

            // Retry is delegated to the listener's reload; webViewListener must be set.
            @Override
            public void onRetry() {
                webViewListener.onReload();
            }

            @Override
            public void onLinkClicked(String profileId) {
                loadUrl(profileId);
            }

            // Reaching the end of a flow closes the top screen the same way as release.
            @Override
            public void onScrolledToEnd() {
                release();
            }

            @Override
            public void onCollectionSelected(String title, List<Collection> collections, Collection currentCollection) {
                showBookmarks(title, collections, currentCollection);
            }

            // Goes on to the listener only when checkOnline reports a connection; offline, a toast
            // is all that happens.
            @Override
            public void onArticleAction(Article article, Comment selectedComment) {
                if (!checkOnline()) {
                    webViewListener.onCommentSelected(article, selectedComment);
                }
            }

            // The opinion flow's navigation button.
            @Override
            public void onRefreshed() {
                showCreateOpinion();
            }

            // Declared only on this anonymous object, so only the type-7 section branch can call
            // it. Each call pushes a new BookmarksView showing the feed and fades in.
            public void showFeed(BaseFeed feed) {
                BookmarksView bookmarksView = new BookmarksView(NativeSmartFlow.this, flowCallbacks, pdfController, viewConfig);
                addView(bookmarksView);
                bookmarksView.showItems(feed);
                fadeIn();
            }

            @Override
            public void onShareArticle(Article article, String text) {
                articleActions.showArticleTools(article, text);
            }

            @Override
            public void onSettingsOpened() {
                webViewListener.onOpenSettings();
            }

            // No flow shown here has the home feed's publications card.
            @Override
            public void onHomeFeedReady() {
            }

            @Override
            public void setLastArticleDisplayed(FlowBlockListView view, Article article) {
                setLastArticle(view, article);
            }

            @Override
            public void onItemClicked(Issue item, View thumbnail) {
                articleActions.openSmartArticle(item, thumbnail, 0, 0);
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                webViewListener.onLoadingChanged(isLoading);
            }

            // isNews is true when the category filter has a single category id or a non-empty
            // category or hot-spot list. The two flags passed are isNews and its negation.
            @Override
            public void onCatalogItemSelected(Category category) {
                NewspaperFilter filter = NewspaperFiltersKt.createCategoryFilter(category, NewspaperFilter.SortOrder.Rate);
                boolean isNews = filter.getCid() != null
                        || !filter.getCidList().isEmpty()
                        || !filter.getFeaturedByHotSpotCidList().isEmpty();
                Router router = NativeSmartFlow.this.dialogRouter;
                // Falls back to a nested router from the context; with neither router available,
                // the selection does nothing.
                if (router == null) {
                    router = ScreenNavigator.findNestedRouter(getContext());
                }
                if (router != null) {
                    getPageController().openFilteredWithFlags(router, filter, isNews, !isNews);
                }
            }

            @Override
            public void onArticleViewed(Article article, View sharedView) {
                articleActions.openArticle(article, 0, 0, sharedView, false, true);
            }

            @Override
            public void onArticleShared(Article article, ImageBlock block) {
                // The current top mode becomes the target mode for the full article view.
                showArticleFull(article, block, null, getMode());
            }

            @Override
            public void onArticleOpened(Article article) {
                articleActions.openIssue(article);
            }
        };

        // SmartFlow records the library item without pushing a screen, TopNews pushes the home
        // feed for the source URL, and Bookmarks pushes the all-items collection under the current
        // user's name.
        if (mode == ArticleHtmlController.ViewMode.SmartFlow) {
            setMyLibraryItem(source);
        } else if (mode == ArticleHtmlController.ViewMode.TopNews) {
            openTopNews(source.url, false);
        } else if (mode == ArticleHtmlController.ViewMode.Bookmarks) {
            showBookmarks(AppContainer.peekInstance().getAccount().getCurrentService().getUserName(), null, Collection.createAll());
        }

        // A library item recorded by this or an earlier call picks the service by name; otherwise
        // the account's current service is used.
        setService(myLibraryItem != null ?
                AppContainer.peekInstance().getAccount().getServiceOrDefault(myLibraryItem.getServiceName()) :
                AppContainer.peekInstance().getAccount().getCurrentService());
    }

    /**
     * The name is null when the article, its source or its library item is missing, and
     * getServiceOrDefault then settles the service.
     */
    private Service getServiceFor(Article article) {
        String service = null;
        if (article != null &&
                article.getSource() != null &&
                article.getSource().getLibraryItem() != null) {
            service = article.getSource().getLibraryItem().getServiceName();
        }
        return AppContainer.peekInstance().getAccount().getServiceOrDefault(service);
    }

    public void openArticle(Article article) {
        openArticleInMode(article, null);
    }

    /**
     * Hides the soft keyboard on every call, even one dropped because an animation is running. The
     * activity lookup must succeed for this to work.
     */
    public void showArticle(Article article, boolean isBack, boolean rightToLift) {
        InputMethodManager inputManager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        Activity activity = ScreenNavigator.findActivity(getContext());
        View focusedView = activity.getCurrentFocus();

        if (focusedView != null) {
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        // With no animation running, the listener is told about the given article or, when it is
        // null, currentArticle.
        if (!hiding && !transitionRunning) {
            hiding = true;
            if (webViewListener != null) {
                webViewListener.onFlagsChanged(article == null ? currentArticle : article,
                        isBack, rightToLift);
            }

            // A forward hide fades the container out over 100 ms, then sets it GONE and reports
            // the visibility change.
            if (!isBack) {
                Animation out = new AlphaAnimation(1, 0);
                out.setDuration(100);
                out.setInterpolator(new LinearInterpolator());
                out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        hiding = false;
                        setVisibility(GONE);

                        if (webViewListener != null) {
                            webViewListener.onPageVisibilityChanged();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                clearAnimation();
                startAnimation(out);
            } else {
                // The back path keeps the container visible and only releases the hiding flag
                // taken above.
                hiding = false;
            }
        }
    }

    /**
     * Pushes a new Similar-mode list fed by a paged feed of the article, even when a Similar list
     * is already on top.
     */
    public void openSimilar(final Article article) {
        final DataProviderView view = new DataProviderView(
                this, ArticleHtmlController.ViewMode.Similar, flowCallbacks, pdfController, viewConfig, true);
        addView(view);
        view.bindData(new PagedFeed(article));
        fadeIn();
    }

    /**
     * Pushes a new category screen for the section on every call.
     */
    public void openCategory(HomeFeedSection section, final String sectionId) {
        CategoryView categoryView = new CategoryView(this,
                flowCallbacks, pdfController, viewConfig, service, section, sectionId);
        addView(categoryView);
        fadeIn();
    }

    /**
     * Fades in first, so the container is visible whichever branch runs.
     */
    @Override
    public void openArticleInMode(final Article article, ArticleHtmlController.ViewMode mode) {
        fadeIn();
        // A null article pushes the issue text view for the recorded library item, unless the top
        // screen is a SmartFlow list.
        if (article == null) {
            if (getMode() != ArticleHtmlController.ViewMode.SmartFlow) {
                showIssueText(myLibraryItem);
            }
            return;
        }
        currentArticle = article;
        // Each article open pushes its own pager, set to newspaper mode.
        final ArticlesView articlesView = new ArticlesView(getContext(), lifecycleOwner, articleOpener, articlesCallback, cardMode);
        articlesView.setNewspaperMode(true);
        // getMode is read before addView, so it reflects the screen underneath. A mode from that
        // screen overrides the argument, and the argument is used only when that screen has no
        // mode.
        if (getMode() != null) {
            mode = getMode();
        }
        addView(articlesView);
        ArticleDetailsView.ArticleListener listener = new ArticleDetailsView.ArticleListener() {
            @Override
            public void onOpinionClick(Opinion opinion) {
                setOpinion(opinion);
            }

            @Override
            public void onSearch(SearchQuery query) {
                showSearch(query);
            }

            @Override
            public void onRelatedArticle(Article selected) {
                openArticle(selected);
            }

            @Override
            public void onHomeFeedSection(HomeFeedSection section) {
                flowCallbacks.onSectionSelected(section);
            }

            @Override
            public void onRecommend(Article selected) {
                openSimilar(selected);
            }

            @Override
            public void onHighlight(Article selected) {
                articleActions
                        .createDefaultController(selected)
                        .openPage(selected, selected.getAltLayout() != null ? selected.getAltLayout().getNumber() : 0, null);
            }

            @Override
            public void onOpenArticle(Article selected, int x, int y, View view, boolean flag) {
                articleActions.openArticle(selected, x, y, view, flag, false);
            }

            // Closing comments slides the pager up, reaching its scroll end slides it down, and
            // onBackPressed closes it as if by the back key.
            @Override
            public void onCommentsClosed() {
                handleBack(false, false);
            }

            @Override
            public void onTranslationLoaded(Resource<Boolean> translated, Article selected) {
                articlesView.setTranslationBadge(translated);
            }

            @Override
            public void onBookmarkToggle(Article selected) {
                articleActions.openIssue(selected);
            }

            @Override
            public void onShare(Article selected) {
                openArticleFlow(selected, false);
            }

            @Override
            public void onCommentsOpen(Article selected) {
                if (!checkOnline()) {
                    webViewListener.onOpenComments(selected);
                }
            }

            @Override
            public void onScrollEnd() {
                handleBack(false, true);
            }

            // The comment composer is pushed onto this stack only when online. Its image result,
            // request code 30001, is routed to the top child's addComment view.
            @Override
            public void onCommentAdded(AddCommentViewFlow flow) {
                if (!checkOnline()) {
                    addView(flow);
                }
            }

            @Override
            public void onBackPressed() {
                closeCurrent(false);
            }

            // Retry reopens the language dialog for the article first passed in, not for the page
            // shown now.
            @Override
            public void onRetry() {
                showArticleView(article, null);
            }

            @Override
            public void onPageLoaded(Article selected) {
            }
        };
        // The service comes from the article's own library item rather than this container's
        // service.
        articlesView.setService(getServiceFor(article));
        articlesView.setPdfDocumentController(pdfController);
        if (mode != null) {
            articlesView.setMode(mode);
        }
        articlesView.setListener(listener);
        // The pager pages through the nearest flow list's adapter, or through
        // defaultFeedController when there is none, and it starts at the index articleOpener finds
        // for the article.
        FlowBlockListView topFeedView = getTopFeedView();
        ArticleListAdapter adapter;
        if (topFeedView != null) {
            adapter = topFeedView.adapter;
        } else {
            adapter = defaultFeedController;
        }
        articleOpener.bindArticlesView(adapter);
        articlesView.openArticle(article);
        articlesView.scrollToPosition(articleOpener.findArticleIndex(article));
    }

    /**
     * Pushes the issue text view without its own fadeIn, since openArticleInMode has already faded
     * in.
     */
    private void showIssueText(MyLibraryItem myLibraryItem) {
        IssueTextView textView = new IssueTextView(this,
                flowCallbacks, pdfController, viewConfig);
        addView(textView);
        textView.setIssue(myLibraryItem);
        if (webViewListener != null) {
            webViewListener.onTextViewUpdated();
        }
    }

    /**
     * The service is resolved from the item's service name, not from this container's service.
     */
    public void openTextView(MyLibraryItem item) {
        Service service = AppContainer.peekInstance().getAccount().getServiceOrDefault(item.getServiceName());
        addView(new TextViewFeedView(new IssueFlowProvider(service, item), this,
                flowCallbacks, pdfController, new TextViewFeedView.TextViewListener() {
            @Override
            public void onArticleSelected(Article article) {
                // Selecting an article hides the whole container, then pops the top screen, which
                // is destroyed by removeView.
                showArticle(article, false, false);
                removeView(getLastChild());
            }
        }, pdfController, viewConfig));
        fadeIn();
    }

    /**
     * Reuses a top HomeFeedView; reset reloads it with a null path. Otherwise a new feed is pushed
     * and fades in, and subscriptions plus the permissions call are set up once for that push.
     */
    public void openTopNews(final String path, boolean reset) {
        final View lastChild = getLastChild();
        if (lastChild instanceof HomeFeedView) {
            HomeFeedView feedView = (HomeFeedView) lastChild;
            feedView.observeScrollTarget();
            if (reset) {
                feedView.loadFeed(null);
            }
        } else {
            // The view gets a fixed id so it can be looked up by id.
            final HomeFeedView view = AppContainer.peekInstance().getFlowNavigator()
                    .createHomeFeedView(this, flowCallbacks, pdfController, viewConfig);
            addView(view);
            view.setId(ViewIds.topNewsFeed);
            view.loadFeed(path);
            fadeIn();

            // Only ServicePair events whose first service is trial-eligible pass, and they reach
            // onFlowChanged on the main thread.
            disposables.add(RxBus.getInstance().ofType(ServicePair.class)
                    .filter(pair -> pair.getFirst().isTrialEligible())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(pair -> onTopNews(pair)));

            // An article link is fetched only for a non-empty path and when the resource flag is
            // on. The result opens as an article on the main thread, and errors are only printed.
            if (!TextUtils.isEmpty(path) && getContext().getResources().getBoolean(BoolIds.openArticleFromTopNewsLink)) {
                pendingDisposables.add(ArticleRequests.getArticle(service, path)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onArticleLink, Throwable::printStackTrace));
            }

            AppContainer.peekInstance().getPermissionsAdapter().openHome(ScreenNavigator.findActivity(getContext()));
        }
    }

    /**
     * The pair itself is not used; only the flow change is signalled.
     */
    private void onTopNews(ServicePair pair) {
        onFlowChanged(ArticleHtmlController.ViewMode.TopNews);
    }

    private void onArticleLink(Article article) {
        openArticle(article);
    }

    /**
     * Reuses an OpinionView on top or pushes one, loads the opinion with the current service and
     * fades in.
     */
    @Override
    public void setOpinion(Opinion opinion) {
        ((OpinionView) getOrCreateFlowView(ArticleHtmlController.ViewMode.Opinion)).showOpinion(service, opinion);
        fadeIn();
    }

    /**
     * Reuses a SearchResultsView on top or pushes one, shows the results, and also reports the
     * query to the permissions adapter.
     */
    @Override
    public void setSearch(SearchQuery searchQuery) {
        ((SearchResultsView)getOrCreateFlowView(ArticleHtmlController.ViewMode.Search)).showResults(service, searchQuery);
        fadeIn();

        openForYouSearch(searchQuery);
    }

    /**
     * Without a service, or with a device account, the user gets the back-command dialog with step
     * 1. Its result returns through onActivityResult and onBackCommand to this method. Otherwise
     * the composer is pushed and wired to messageHandler.
     */
    private void showCreateOpinion() {
        if (service == null || service.isDeviceAccount()) {
            showBackCommandDialog(1);
        } else {
            final CreateOpinionView view = new CreateOpinionView(getContext());
            view.bindListeners(this, messageHandler);
            addView(view);
        }
    }

    /**
     * The step travels under "back_command" with request code 20004. onActivityResult reads the
     * same key, and its default of -1 matches no case in onBackCommand.
     */
    private void showBackCommandDialog(int nextStep) {
        Bundle data = new Bundle();
        data.putInt("back_command", nextStep);
        getPageController().pushWithBundleAndResult(getDialogRouter(),
                data, 20004);
    }

    /**
     * Offline, only a null profile id or the current user's own name gets through; any other
     * profile is ignored without a message.
     */
    @Override
    public void setDocumentUrl(String profileId, String bookmarkFeedId) {
        if (NetworkMonitor.isNetworkConnected() || profileId == null || profileId.equals(AppContainer.peekInstance().getAccount().getCurrentService().getUserName())) {
            // Clearing also ends the top-news subscription from openTopNews.
            disposables.clear();
            if (profileId == null) {
                // For a null profile id, the next trial-eligible ServicePair rebuilds the whole
                // stack around this profile through onProfileReady.
                disposables.add(RxBus.getInstance().ofType(ServicePair.class)
                        .filter(pair -> pair.getFirst().isTrialEligible())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(pair -> onProfileReady(profileId, bookmarkFeedId, pair)));
            }

            View child = getLastChild();
            // If the top ProfileView already shows this profile, nothing is pushed. The cast
            // assumes a ProfileView's adapter source is always a ProfileFeedSource.
            if (child instanceof ProfileView) {
                if (((ProfileFeedSource) ((ProfileView) child)
                        .adapter.getSource()).matchesProfile(profileId)) {
                    return;
                }
            }
            // Reached when the top screen is not a ProfileView for this id, so the same profile is
            // not pushed twice in a row.
            showProfile(profileId, bookmarkFeedId);
        }
    }

    /**
     * The parameters receive the profile id and bookmark feed id. Every screen is destroyed and
     * detached, and a fresh profile becomes the only screen.
     */
    private void onProfileReady(String url, String title, ServicePair servicePair) {
        destroyAllViews();
        removeAllViews();
        showProfile(url, title);
    }

    /**
     * Looks up the router from the context on each call; the dialogRouter field is not read.
     */
    private Router getDialogRouter() {
        return ScreenNavigator.findRouter(getContext());
    }

    @Override
    public void loadUrl(String url) {
        setDocumentUrl(url, null);
    }

    /**
     * The profile and bookmark ids are read from the query's "profileId" and "bookmarkId" values.
     * A null query passes null for both.
     */
    @Override
    public void showSearch(SearchQuery query) {
        setDocumentUrl(query != null ? query.getString("profileId") : null,
                query != null ? query.getString("bookmarkId") : null);
    }

    /**
     * The item also goes to articleActions so issue-level actions use it.
     */
    private void setMyLibraryItem(ArticleSource articleSource) {
        myLibraryItem = articleSource.item;
        articleActions.setIssue(myLibraryItem);
    }

    /**
     * Keeps articleActions on the same service; assigning the field directly would leave them out
     * of step.
     */
    private void setService(Service service) {
        this.service = service;
        articleActions.setService(service);
    }

    /**
     * The adapter captures the current flowCallbacks, so this must run after attachTo to give the
     * adapter callbacks.
     */
    public void initNewspaperFeed(MyLibraryItem myLibraryItem) {
        Service service = AppContainer.peekInstance().getAccount().getServiceOrDefault(myLibraryItem.getServiceName());
        defaultFeedController = new ArticleListAdapter(new ServiceArticleProvider(
                service, myLibraryItem.getLayout()), flowCallbacks,
                pdfController, viewConfig, ArticleHtmlController.ViewMode.SmartFlow, true, null);
    }

    /**
     * The html text is not read; only the top flow list's adapter is refreshed.
     */
    @Override
    public void setHtml(String html) {
        View child = getLastChild();
        if (child instanceof FlowBlockListView) {
            ((FlowBlockListView) child).adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only flow lists track; ArticlesView and every other type are left as they are.
     */
    private void setChildInteractive(View view, boolean enabled) {
        if (!(view instanceof ArticlesView)) {
            if (view instanceof FlowBlockListView) {
                ((FlowBlockListView) view).setTrackingEnabled(enabled);
            }
        }
    }

    /**
     * Tracking on the top screen follows the fullscreen flag.
     */
    @Override
    public void setFullscreen(boolean isFullscreen) {
        setChildInteractive(getLastChild(), isFullscreen);
    }

    /**
     * searchView is the search box of the first flow list ever added, so this checks that box, not
     * the current top's.
     */
    public boolean isSearchActive() {
        return searchView != null && !TextUtils.isEmpty(searchView.getQuery());
    }

    /**
     * show is not read; a top IssueTextView is scrolled with a null item.
     */
    @Override
    public void setShowNav(boolean show) {
        View view = getLastChild();
        if (view instanceof IssueTextView) {
            ((IssueTextView) view).scrollToItem(null);
        }
    }
    /**
     * Null on an empty stack; the instanceof checks at call sites treat it as no match.
     */
    private View getLastChild() {
        if (getChildCount() > 0) {
            return getChildAt(getChildCount() - 1);
        }
        return null;
    }

    /**
     * Image picker under request code 10002. The NullPointerException catch also covers an
     * activity lookup that returns null, which shows the same toast.
     */
    private void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        intent.putExtra("return-data", true);
        try {
            Activity activity = ScreenNavigator.findActivity(getContext());
            activity.startActivityForResult(intent, 10002);
        }
        catch (ActivityNotFoundException | NullPointerException e) {
            Toast.makeText(getContext(), StringIds.activityNotFound, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call makes a new "cover" JPEG in the temp subdirectory. If that fails, the URI stays
     * null and the camera is still launched with a null output extra.
     */
    public void takePhoto() {
        cameraImageUri = null;
        try {
            cameraImageUri = Uri.fromFile(File.createTempFile("cover",".jpg", DataStorageHelper.getSubDirectory("temp")));
        }
        catch(Throwable ex) {
            ex.printStackTrace();
        }

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra("output", cameraImageUri);
        intent.putExtra("return-data", true );
        try {
            Activity activity = ScreenNavigator.findActivity(getContext());
            activity.startActivityForResult(intent, 10003);
        }
        catch (Throwable e) {
            Toast.makeText(getContext(), StringIds.activityNotFound, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Changes a shared TextStyles instance, so every view using it is affected, not just this
     * container.
     */
    public void decreaseTextScale() {
        TextStyles.instance.decreaseTextScale();
    }

    @Override
    public void clearArticle() {
    }

    /**
     * 0 leads to handleBackCommand and 1 to showCreateOpinion; any other id, including the -1
     * default from onActivityResult, does nothing.
     */
    public void onBackCommand(int id) {
        switch (id) {
            case 0:
                handleBackCommand();
                break;
            case 1:
                showCreateOpinion();
                break;
        }
    }

    /**
     * A device account or missing service gets the dialog with step 0, whose result comes back
     * here; a signed-in account opens the account screen.
     */
    protected void handleBackCommand() {
        if (service == null || service.isDeviceAccount()) {
            showBackCommandDialog(0);
        } else {
            showAccountDialog();
        }
    }

    public void increaseTextScale() {
        TextStyles.instance.increaseTextScale();
    }

    /**
     * Always slides the top screen down; isBackKey only lets a comment composer consume the press.
     */
    public void closeCurrent(boolean isBackKey) {
        handleBack(isBackKey, true);
    }

    /**
     * When the reading settings ask for a separate screen, the article opens in article details
     * through the router; otherwise it is pushed onto this stack.
     */
    public void showArticleFull(Article article, ImageBlock block, LanguageCatalog.Language language, ArticleHtmlController.ViewMode toMode) {
        if (appConfig.getReadingSettings().getOpenArticleInSeparateViewController()) {
            FlowBlockListView topFeed = getTopFeedView();

            // The data source is the nearest flow list's source, else defaultFeedController's,
            // else a new collection provider.
            DataProvider dataProvider = topFeed != null ? topFeed.adapter.getSource() :
                    (defaultFeedController != null ? defaultFeedController.getSource() :
                            ProviderFactory.Companion.createCollectionProvider());

            AppContainer.peekInstance().getThemeHolder().openArticleDetails(ScreenNavigator.findRouter(getContext()),
                    article, block, dataProvider,
                    pdfController,
                    language, toMode, () -> {
                    });
        } else {
            // On this path block, language and toMode are not used; openArticle passes a null
            // mode.
            openArticle(article);
        }
    }

    /**
     * Scans from the top and reports the first BookmarksView or HomeFeedView mode to the listener.
     * A ProfileView counts only when its source matches a null profile id, and then reports
     * Profile. Other flow lists are skipped, and nothing is reported when no screen matches.
     */
    private void updateBackStackMode() {
        if (webViewListener == null) return;

        for (int i = getChildCount() - 1; i >= 0; i--) {
            View lastChild = getChildAt(i);

            if (lastChild instanceof FlowBlockListView) {
                if (lastChild instanceof BookmarksView) {
                    webViewListener.onViewChanged(((BookmarksView) lastChild).getMode());
                    break;
                }

                if (lastChild instanceof HomeFeedView) {
                    webViewListener.onViewChanged(((HomeFeedView) lastChild).getMode());
                    break;
                }

                if (lastChild instanceof ProfileView) {
                    ArticleListAdapter adapter = ((ProfileView) lastChild).adapter;
                    if (adapter != null && adapter.getSource() != null) {
                        if (((ProfileFeedSource) adapter.getSource()).matchesProfile(null)) {
                            webViewListener.onViewChanged(ArticleHtmlController.ViewMode.Profile);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Every push, from this class or from outside, goes through here.
     */
    @Override
    public void addView(View child) {
        // Stops tracking on the outgoing top before the new child covers it.
        setFullscreen(false);

        // getSearchView is used without a null check, so every flow list must provide one.
        if (child instanceof FlowBlockListView) {
            final SearchView childSearch = ((FlowBlockListView) child).getSearchView();
            childSearch.setResetTextOnBack(true);
            // Typing in any flow list's search box opens or reuses the search flow. Boxes outside
            // the search results view are emptied so the query lives only in the results view.
            childSearch.setOnQueryTextListener(new SearchView.QueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    setSearch(new SearchQuery(query));

                    if (!(child instanceof SearchResultsView)) {
                        childSearch.setQuery(null, false);
                    }
                    return true;
                }
            });
            // Only the first flow list's box is kept for isSearchActive and handleBack.
            if (searchView == null) {
                searchView = childSearch;
            }
        }

        // Replaces any layout params the child had, so every screen fills the container.
        child.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        super.addView(child);
        updateBackStackMode();
    }

    /**
     * Every pop through here destroys the view, so a removed view must not be added again.
     */
    @Override
    public void removeView(View view) {
        super.removeView(view);
        destroyView(view);
        updateBackStackMode();
    }

    @Override
    public void setListener(ArticleHtmlWebViewRoot.Listener listener) {
        webViewListener = listener;
    }

    @Override
    public void setPdfController(PdfDocumentController controller) {
        pdfController = controller;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every result before the request codes here are checked.
        articleActions.onActivityResult(requestCode, resultCode, data);
        // The composer's image is delivered only with at least two screens, looking up the
        // addComment view inside the top child.
        if (requestCode == 30001 && data != null && data.getData() != null && getChildCount() > 1) {
            View view = getChildAt(getChildCount() - 1).findViewById(ViewIds.addComment);
            if (view != null && view instanceof AddCommentView) {
                ((AddCommentView) view).loadImage(data.getData());
            }
        } else if (requestCode == 10002 && data != null && data.getData() != null) {
            // The picked image uploads only when a ProfileView is still on top.
            View child = getLastChild();
            if (child != null && child instanceof ProfileView) {
                ((ProfileView) child).uploadPhoto(data.getData());
            }
        } else if (requestCode == 10003 && resultCode == Activity.RESULT_OK) {
            // The camera result needs an OK result, a top ProfileView and the temp URI from
            // takePhoto.
            final View child = getLastChild();
            if (child != null && child instanceof ProfileView && cameraImageUri != null) {
                final File imageFile = new File(cameraImageUri.getPath());
                // A file with content uploads at once.
                if (imageFile.length() > 0L) {
                    ((ProfileView) child).uploadPhoto(cameraImageUri);
                } else {
                    // The camera app may not have finished writing the file yet; poll for it.
                    new CountDownTimer(7000L, 1000L) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Polls about once a second for up to seven seconds. The first tick
                            // where the file decodes as a bitmap uploads it and stops the timer;
                            // if it never decodes, nothing is uploaded.
                            if (BitmapFactory.decodeFile(imageFile.getAbsolutePath()) != null) {
                                ((ProfileView) child).uploadPhoto(cameraImageUri);
                                cancel();
                            }
                        }

                        @Override
                        public void onFinish() {
                        }
                    }.start();
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 20004 && data != null && getLastChild() instanceof FlowBlockListView) {
            // The back-command result counts only with an OK result and a flow list on top.
            onBackCommand(data.getIntExtra("back_command", -1));
        }
    }

    /**
     * When the top is a pager, the page it shows is inspected instead.
     */
    @Override
    public void showArticleView(Article article, View icon) {
        View child = getLastChild();
        if (child instanceof ArticlesView) {
            child = ((ArticlesView) child).getCurrentView();
        }

        LanguageCatalog.Language selectedLanguage = null;
        // An "original" entry is preselected when the page's translated language differs from the
        // article's, or the top mode is TextView. For a French article shown in English, the entry
        // is Locale("fr")'s display name in the default locale plus the bracketed original label.
        // A missing source gives an empty language code.
        if (child instanceof ArticleLanguageProvider && article != null) {
            String articleLanguage = article.getSource() != null ? article.getSource().getLanguage() : "";
            ArticleLanguageProvider provider = (ArticleLanguageProvider) child;
            if ((provider.getTranslatedLanguageIso() != null &&
                    !provider.getTranslatedLanguageIso().equals(articleLanguage)) ||
                    getMode() == ArticleHtmlController.ViewMode.TextView) {
                Locale locale = new Locale(articleLanguage);
                selectedLanguage = new LanguageCatalog.Language(articleLanguage,
                        locale.getDisplayName() + String.format(" (%s)", getContext().getString(StringIds.original)), new String[0]);
            }
        }

        // Keeps the preselected entry so the listener can pass it on as the source language.
        final LanguageCatalog.Language originalLanguage = selectedLanguage;
        LanguageDialog dialog = new LanguageDialog(getContext(), selectedLanguage);
        dialog
                .setTheme(StyleIds.languageDialog)
                .setArticle(article)
                .setFlowType(getMode())
                .setCollection(myLibraryItem)
                .setListener(language -> {
                    onTranslationChosen(article, originalLanguage, language);
                })
                .show();
    }

    /**
     * Opens the full article at its primary block in the chosen language with no target mode.
     */
    public void openTranslatedArticle(Article article, LanguageCatalog.Language language) {
        showArticleFull(article, article.getPrimaryBlock(), language, null);
    }

    /**
     * Works only when the top page provides a language; any other view ignores the choice.
     */
    private void onTranslationChosen(Article article, LanguageCatalog.Language from, LanguageCatalog.Language to) {
        View view = getLastChild();
        if (view instanceof ArticlesView) {
            view = ((ArticlesView) view).getCurrentView();
        }

        if (view instanceof ArticleLanguageProvider) {
            AutoTranslationRepository autoTranslateRepo = AppContainer.peekInstance().getRemoteConfig().getAutoTranslationRepository();
            // Without an article, or on a non-list page, the language is applied in place. In
            // TextView mode, an auto-translate prompt can follow, with no confirm action.
            if (article == null || !(view instanceof FlowBlockListView)) {
                ((ArticleLanguageProvider) view).onLanguageSelected(to);
                if (getMode() == ArticleHtmlController.ViewMode.TextView &&
                        autoTranslateRepo.shouldAutoTranslate(from, to, ViewType.ARTICLE_DETAILS)) {
                    showAutoTranslateDialog(from, to, null);
                }
            } else {
                // On a flow list in TextView mode where auto-translate is suggested, the article
                // opens only after confirmation; otherwise it opens translated at once.
                if (getMode() == ArticleHtmlController.ViewMode.TextView &&
                        autoTranslateRepo.shouldAutoTranslate(from, to, ViewType.TEXT_VIEW)) {
                    showAutoTranslateDialog(from, to, () -> openTranslatedArticle(article, to));
                } else {
                    showArticleFull(article, article.getPrimaryBlock(), to, null);
                }
            }
        }
    }

    /**
     * Shown under the downloaded-article event source. The skip action opens the auto-translate
     * settings on the router from the context.
     */
    private void showAutoTranslateDialog(LanguageCatalog.Language from, LanguageCatalog.Language to, Runnable onConfirm) {
        AutoTranslateDialog autoTranslateDialog = new AutoTranslateDialog();
        autoTranslateDialog.show(getContext(),
                new AutoTranslateDialog.Content(from, to),
                AnalyticsTracker.EventSource.DOWNLOADED_ARTICLE,
                new AutoTranslateDialog.AutoTranslateListener() {
                    @Override
                    public void onConfirmed() {
                        // A null onConfirm makes confirming a no-op, as on the in-place path.
                        if (onConfirm != null) onConfirm.run();
                    }

                    // The limit-reached prompt's settings button.
                    @Override
                    public void onSkipped() {
                        AppContainer.peekInstance().getThemeHolder()
                                .openAutoTranslateSettings(ScreenNavigator.findRouter(NativeSmartFlow.this.getContext()), 0);
                    }
                });
    }
}
