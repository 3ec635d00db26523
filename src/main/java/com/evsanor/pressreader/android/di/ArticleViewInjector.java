package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.article.ArticleViewController;
import com.evsanor.pressreader.android.article2.ArticleRepositoryImpl;
import com.evsanor.pressreader.android.core.auth.AuthorizationController;
import com.evsanor.pressreader.android.core.ActivitySessionTracker;
import com.evsanor.pressreader.android.network.client.ServerConfig;
import com.evsanor.pressreader.android.personalization.PremiumTrialController;
import com.evsanor.pressreader.android.reading.nativeflow.ArticleActionsPopup;
import com.evsanor.pressreader.android.reading.nativeflow.ArticleDetailsView;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.comments.AddCommentView;
import com.evsanor.pressreader.android.reading.nativeflow.comments.BaseCommentsThreadView;
import com.evsanor.pressreader.android.reading.nativeflow.feed.CategoryFeed;
import com.evsanor.pressreader.android.reading.nativeflow.feed.HomeFeedProvider;
import com.evsanor.pressreader.android.reading.nativeflow.feed.IssueFlowProvider;
import com.evsanor.pressreader.android.reading.nativeflow.feed.RelatedFeedSource;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticleToolsBlock;
import com.evsanor.pressreader.android.reading.nativeflow.views.ReactionsView;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections2.CollectionsLoader;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections2.FilteredCollectionsLoader;

/**
 * Each inject method takes an object that already exists and fills in its dependencies, instead of
 * creating it. Most parameter names do not match their types, so choose a method by the type it
 * accepts. AppContainer is among the targets, yet ReaderViewModule reads the container back
 * through peekInstance.
 */
public interface ArticleViewInjector {

    void injectHelper(ArticleViewController injectHelper);

    void injectBusinessMenu(PremiumTrialController injectBusinessMenu);

    void injectSmartFlow(NativeSmartFlow injectSmartFlow);

    void injectArticleDetails(ArticleDetailsView injectArticleDetails);

    void injectFloatingView(CollectionsLoader injectFloatingView);

    void injectLoginManager(AuthorizationController injectLoginManager);

    void injectComponent(AppContainer injectComponent);

    void injectRecentView(ArticleRepositoryImpl injectRecentView);

    void injectCommentsThread(BaseCommentsThreadView injectCommentsThread);

    void injectArticleBlock(CategoryFeed injectArticleBlock);

    void injectOverlay(ReactionsView injectOverlay);

    void injectTrayView(FilteredCollectionsLoader injectTrayView);

    void injectMenuPresenter(ActivitySessionTracker injectMenuPresenter);

    void injectNode(RelatedFeedSource injectNode);

    void injectPanel(IssueFlowProvider injectPanel);

    void injectTextHandler(HomeFeedProvider injectTextHandler);

    void injectAddComment(AddCommentView injectAddComment);

    void injectEvent(ArticleActionsPopup injectEvent);

    /**
     * The only method here that returns a value rather than injecting one.
     */
    ServerConfig getRouter();

    /**
     * Takes the ArticleToolsBlock to fill, like the inject methods above.
     */
    void injectToolsBlock(ArticleToolsBlock toolsBlock);
}
