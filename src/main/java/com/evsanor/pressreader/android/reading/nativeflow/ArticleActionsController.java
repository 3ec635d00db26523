/*
 * Opens articles and issues in ArticleFlowView instances and forwards the views' events to one
 * ArticleActionsListener. openArticle picks a path from the article's source. An article with no
 * source gets a config built from the article itself. A restricted library item uses restrictions
 * read from a cached file, or fetched from IssueApi behind a progress dialog. Any other article
 * opens with the default tools setup. Two views are held: flowView for the current article and
 * toolsView for the one built by showArticleTools, each destroyed when replaced or on release.
 * setListener must come before any open call, since building a view reads listener.getMode().
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.articleview.ActionsConfig;
import com.evsanor.pressreader.android.articleview.ArticleFlowView;
import com.evsanor.pressreader.android.articleview.ArticleListener;
import com.evsanor.pressreader.android.articleview.ArticleViewBuilder;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.Issue;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.IssueApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticleToolsBlock;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.search.SearchQuery;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;

public class ArticleActionsController {
    /**
     * Holds the pending restrictions request. openArticle clears it so an earlier load cannot open
     * its article after a newer call. release disposes it, after which RxJava disposes any newly
     * added subscription at once.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private Context context;

    /**
     * Library item for the current issue. openIssue uses it when called without an article, and
     * openArticleWithTools reads its radio support.
     */
    private MyLibraryItem issue;
    /**
     * Service for views built by createSimpleController and for the service name in openIssue's
     * issue bundle; it must be set before those paths run.
     */
    private Service service;
    /**
     * The current article view; each new view from createController or createSimpleController
     * replaces it.
     */
    private ArticleFlowView flowView;
    /**
     * View built by showArticleTools. It is also flowView until another view is built, and the
     * identity check in createController keeps it from being destroyed there.
     */
    private ArticleFlowView toolsView;
    private ArticleActionsListener listener;

    public ArticleActionsController(Context context) {
        this.context = context;
    }

    /**
     * Builds a new article view and mutates restrictions so translation stays on only if
     * isPaidOrRadioAllowed also holds. A null restrictions skips that step and reaches the builder
     * unchanged.
     */
    private ArticleFlowView createController(final Article article, ActionsConfig restrictions) {
        if (restrictions != null)
            restrictions.translation &= isPaidOrRadioAllowed();

        // Each callback forwards to the controller or its listener. onBack reopens the issue for
        // the article this view was built for, and onArticleSelected builds a tools view for the
        // selected article.
        ArticleListener articleListener = new ArticleListener() {

            @Override
            public void onArticleOpened(Article parent) {
                getActivityHelper().openArticle(getHost(), parent.getDisplayName());
            }

            @Override
            public void onBack() {
                openIssue(article);
            }

            @Override
            public void onArticleShared(Article article) {
                listener.onArticleOpened(article);
            }

            @Override
            public void onArticleSaved(Article article) {
                super.onArticleSaved(article);
            }

            @Override
            public void onArticleDeleted(Article article) {
                listener.onArticleDeleted(article);
            }

            @Override
            public void onCommentsCountChanged(String articleId, int commentCount) {
                listener.onCommentsCountChanged(articleId, commentCount);
            }

            @Override
            public void onSearchResult(SearchQuery query) {
                listener.onSearchResult(query);
            }

            @Override
            public void onArticleSelected(Article selected) {
                showArticleTools(selected, null);
            }

            @Override
            public void onOpinion(Opinion opinion) {
                listener.onOpinion(opinion);
            }

            @Override
            public void onArticleClick(Article article, View view) {
                listener.onArticleClick(article, view);
            }

            @Override
            public void onSearchOpen(SearchQuery query) {
                listener.onSearchOpen(query);
            }
        };

        // Destroys the old view before replacing it, except when it is the tools view, which
        // showArticleTools and release destroy themselves.
        if (flowView != null && flowView != toolsView)
            flowView.destroy();
        // The builder takes the activity found from context, the service resolved from the
        // article, the article's source issue and the listener's current mode.
        flowView = new ArticleViewBuilder(ScreenNavigator.findActivity(context))
                .setService(getService(article))
                .setIssue(article.getSource())
                .setActionsConfig(restrictions)
                .setMode(listener.getMode())
                .setListener(articleListener)
                .build();
        return flowView;
    }

    private ArticleFlowView createSimpleController(String currentUrl, ActionsConfig restrictions) {
        // An empty anonymous listener, so every event keeps ArticleListener's own implementations.
        ArticleListener articleListener = new ArticleListener() {

        };
        if (flowView != null && flowView != toolsView)
            flowView.destroy();
        // Unlike createController, this uses the service field and sets no issue.
        flowView = new ArticleViewBuilder(ScreenNavigator.findActivity(context))
                .setService(service)
                .setActionsConfig(restrictions)
                .setMode(listener.getMode())
                .setListener(articleListener)
                .build();
        return flowView;
    }

    private Service getService(Article article) {
        // Passes the service name of the article's library item, or null when the source or its
        // library item is missing, and lets getServiceOrDefault choose.
        return AppContainer.peekInstance().getAccount().getServiceOrDefault((article.getSource() != null && article.getSource().getLibraryItem() != null) ? article.getSource().getLibraryItem().getServiceName() : null);
    }

    private Router getHost() {
        return ScreenNavigator.findRouter(context);
    }

    private ScreenNavigator getActivityHelper() {
        return AppContainer.peekInstance().getThemeHolder();
    }

    /**
     * No restrictions are passed, so createController skips its translation step;
     * openArticleWithTools applies it afterwards to the view's own config.
     */
    ArticleFlowView createDefaultController(Article article) {
        return createController(article, null);
    }

    /**
     * Disposing the subscriptions stops a pending restrictions load from opening an article after
     * release.
     */
    public void release() {
        listener = null;
        disposables.dispose();
        if (flowView != null)
            flowView.destroy();
        if (toolsView != null)
            toolsView.destroy();
    }

    /**
     * Null when no dialog is tracked; volatile makes writes, such as the cancel listener's reset,
     * visible across threads.
     */
    protected volatile Dialog progressDialog;

    /**
     * Does nothing when no dialog is tracked; otherwise it dismisses the dialog only if it is
     * still showing, and then always forgets it.
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Only flowView receives activity results; toolsView does not.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (flowView != null)
            flowView.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Acts only when toolsView is an ArticleActionsPopup: the popup is dismissed and the field
     * cleared, so neither release nor the next showArticleTools destroys it.
     */
    public void clearRadioPlayer() {
        if (toolsView instanceof ArticleActionsPopup) {
            ((ArticleActionsPopup) toolsView).dismiss();
            toolsView = null;
        }
    }

    /**
     * Returns early while a dialog is showing, so repeated calls keep a single dialog.
     */
    protected void showProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            return;
        // The title is empty and the message comes from the application's resources.
        progressDialog = AppContainer.peekInstance().getCacheProvider().createProgressDialog(context, "", AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.progressMessage), true, true, null);
        progressDialog.setCanceledOnTouchOutside(true);
        // Cancelling, for example by a touch outside, only forgets the dialog so the next call
        // builds a fresh one; the restrictions load keeps running.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                progressDialog = null;
            }
        });
    }

    /**
     * Builds navigation arguments and pushes them on the router with RESULT_OK. When both the
     * article and the issue field are null, nothing is pushed.
     */
    public void openIssue(Article article) {
        Bundle arguments = null;
        MyLibraryItem libraryItem = issue;
        // With an article, the bundle carries its root article id plus the listener's shared
        // object, or the article itself when the listener has none; listener must be set here.
        if (article != null) {
            Object sharedObject = listener.getSharedObject();
            if (sharedObject != null)
                arguments = getActivityHelper().createSharedObjectBundle(article.getRootArticleId(), sharedObject);
            else
                arguments = getActivityHelper().createSharedObjectBundle(article.getRootArticleId(), article);
        }
        else if (libraryItem != null) {

            // Opening the catalog is skipped when no activity can be found from context, but the
            // issue bundle is still built.
            Activity activity = ScreenNavigator.findActivity(context);
            if (activity != null) {
                AppContainer.peekInstance().getPermissionsAdapter().openCatalog(activity, Publication.fromLibraryItem(libraryItem));
            }
            Issue issue = libraryItem.getIssueInfo();
            // Requires the service field to be set, since its name goes into the bundle.
            arguments =
                    getActivityHelper().createIssueBundle(issue.getTitle(), issue.getNewspaperId(), issue.getDateString(),
                            service.getName(), false);

            // The library item's current page goes into the bundle under the issue_page key.
            if (article == null)
                arguments.putInt("issue_page", libraryItem.getCurrentPage());
            else
                arguments.putString("issue_article_id", article.getPrimarySlug());
        }
        if (arguments != null) {
            getActivityHelper().pushArgumentsWithResult(getHost(), arguments, Activity.RESULT_OK);
        }
    }

    public void setListener(ArticleActionsListener listener) {
        this.listener = listener;
    }

    public void setIssue(MyLibraryItem issue) {
        this.issue = issue;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public void openArticle(final Article article, int x, int y, View v, final boolean allowComments, boolean showTools) {
        // Drops any restrictions load still running for an earlier call, so its result cannot open
        // over this one.
        disposables.clear();
        dismissProgressDialog();
        // An article with no source takes this path, where showTools is not used.
        if (article.getSource() == null) {
            openArticleDefault(article, v, x, y, allowComments);
        } else if (article.getSource() != null && article.getSource().getLibraryItem() != null && article.getSource().getLibraryItem().isRestricted()) {
            // Use cached restrictions when available, otherwise load them first
            final ActionsConfig restrictions = ActionsConfig.fromFile(new File(DataStorageHelper.getSubDirectory("restrictions"), article.getSource().getIssueId()), article.getSource().getLibraryItem(), getService(article));
            if (restrictions != null) {
                openArticleWithRestrictions(article, v, x, y, restrictions, allowComments);
            } else {
                showProgressDialog();
                // Results are observed on the main thread because both callbacks dismiss a dialog
                // and build views.
                disposables.add(IssueApi.getIssueRestrictions(article.getSource().getIssueId(), article.getSource().getLibraryItem(), getService(article))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<ActionsConfig>() {
                            @Override
                            public void accept(ActionsConfig actionsConfig) {
                                dismissProgressDialog();
                                openArticleWithRestrictions(article, v, x, y, actionsConfig, allowComments);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                throwable.printStackTrace();
                                dismissProgressDialog();
                                // On failure the article still opens, with the default tools setup
                                // and comment posting forced off.
                                openArticleWithTools(article, v, x, y, false, showTools);
                            }
                        }));
            }
        } else {
            openArticleWithTools(article, v, x, y, allowComments, showTools);
        }
    }

    /**
     * Reads article.getSource() when showTools is false, so the source must be non-null in that
     * case.
     */
    public void openArticleWithTools(final Article article, View v, int x, int y, final boolean allowComments, boolean showTools) {
        AppConfig appConfig = AppContainer.peekInstance().getCoreServices();

        ArticleFlowView flowView = createDefaultController(article);
        // The default controller got no restrictions, so the translation gate is applied here on
        // the view's own config.
        flowView.getActionsConfig().translation &= isPaidOrRadioAllowed();
        flowView.getActionsConfig().textViewing = false;
        flowView.getActionsConfig().pageViewing = appConfig.getReadingSettings().isArticleToolbarPageViewButtonEnabled();
        flowView.getActionsConfig().commentPosting = allowComments;

        ActionsConfig flowConfig = flowView.getActionsConfig();
        // Listening needs the issue field to be null or radio-capable, plus the global radio flag.
        // For example, no issue with the flag on gives true; with showTools false and the tools
        // block visible, it then turns false.
        flowConfig.listening =
                (issue == null || issue.isRadioSupported()) && appConfig.getFeatureFlags().isRadioSupported();

        // Without tools, commenting, bookmarks and general sharing are turned off, and listening
        // also needs the tools block hidden and the library item radio-capable.
        if (!showTools) {
            flowConfig.listening &= !ArticleToolsBlock.isBlockVisible(article, flowConfig, appConfig);
            if (article.getSource().getLibraryItem() != null) {
                flowConfig.listening &= article.getSource().getLibraryItem().isRadioSupported();
            }
            flowConfig.commenting = false;
            flowConfig.bookmarks = false;
            flowConfig.generalSharing = false;
        }

        // Every config change above is made before the view is attached and the page opened.
        flowView.attachView(v);
        // Opens at the alternate layout's page number, or at 0 when there is none.
        flowView.openPageAt(article, null, x, y, null, article.getAltLayout() == null ? 0 : article.getAltLayout().getNumber());
    }

    /**
     * Opens a block from the native-flow model instead of an article, using the service field and
     * page 0.
     */
    public void openSmartArticle(com.evsanor.pressreader.android.reading.nativeflow.model.Issue block, View v, int x, int y) {
        ArticleFlowView flowView = createSimpleController("", ActionsConfig.fromArticle(service, null));
        flowView.attachView(v);
        // These flags are set after attachView, unlike in the other open methods.
        flowView.getActionsConfig().textViewing = false;
        flowView.getActionsConfig().pageViewing = false;
        flowView.getActionsConfig().generalSharing = true;
        flowView.openPageAt(null, block, x, y, null, 0);
    }

    /**
     * restrictions must be non-null, since createController narrows its translation flag and
     * listening is read from it.
     */
    public void openArticleWithRestrictions(final Article article, View v, int x, int y, ActionsConfig restrictions, boolean allowComments) {
        ArticleFlowView flowView = createController(article, restrictions);
        flowView.getActionsConfig().textViewing = false;
        flowView.getActionsConfig().pageViewing = AppContainer.peekInstance().getCoreServices().getReadingSettings().isArticleToolbarPageViewButtonEnabled();
        flowView.getActionsConfig().commentPosting = allowComments;
        // Listening comes from the restrictions rather than the issue field, and still needs the
        // global radio flag.
        flowView.getActionsConfig().listening =
                restrictions.listening && AppContainer.peekInstance().getCoreServices().getFeatureFlags().isRadioSupported();
        flowView.attachView(v);
        flowView.openPageAt(article, null, x, y, null, article.getAltLayout() == null ? 0 : article.getAltLayout().getNumber());
    }

    public void openArticleDefault(final Article article, View v, int x, int y, final boolean allowComments) {
        // The config built from the article's own service goes through createController, so
        // translation is narrowed here too; only comment posting is overridden.
        ArticleFlowView flowView = createController(article, ActionsConfig.fromArticle(getService(article), article));
        flowView.getActionsConfig().commentPosting = allowComments;
        flowView.attachView(v);
        flowView.openPageAt(article, null, x, y, null, article.getAltLayout() == null ? 0 : article.getAltLayout().getNumber());
    }

    /**
     * Builds the new tools view before destroying the old one. createController still sees the old
     * view as toolsView and leaves it alone, so the explicit destroy here retires it.
     */
    public void showArticleTools(Article article, String link) {
        ArticleFlowView previousTools = toolsView;
        toolsView = createDefaultController(article);
        if (previousTools != null)
            previousTools.destroy();
        // link may be null, as when the article listener calls this for a selected article.
        toolsView.openLink(article, link);
    }

    /**
     * Translation gate: false when the translate feature flag is off, true in radiant access mode,
     * otherwise the remote config value. For example, flag on, not radiant and a remote value of
     * false gives false.
     */
    private boolean isPaidOrRadioAllowed() {
        if (!AppContainer.peekInstance().getCoreServices().getFeatureFlags().isTranslateEnabled())
            return false;
        if (AppContainer.peekInstance().getCoreServices().getAppMode().isRadiantAccess())
            return true;
        return (Boolean) AppContainer.peekInstance().getRemoteConfig().isEnabled().getValue();
    }

    /**
     * Receives the events the controller forwards. getMode sets each built view's mode, and
     * getSharedObject feeds openIssue's bundle.
     */
    public interface ArticleActionsListener {
        void onArticleOpened(Article parent);

        void onOpinion(Opinion opinion);

        void onArticleClick(Article article, View view);

        Object getSharedObject();

        void onCommentsCountChanged(String articleId, int commentCount);

        void onSearchOpen(SearchQuery query);

        void onSearchResult(SearchQuery query);

        void onArticleDeleted(Article article);

        ArticleHtmlController.ViewMode getMode();
    }
}
