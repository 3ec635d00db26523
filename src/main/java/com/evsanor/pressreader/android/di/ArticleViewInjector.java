/*
 * Declares the member-injection entry points for article, feed, comment, collection, reaction and
 * authorization classes, each filling an object the caller already holds. It also has one getter,
 * getServerConfig, that returns a ServerConfig instead of filling a target. AppContainer alone
 * goes through the separately named injectComponent; every other target uses an inject overload
 * picked by its argument type.
 */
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
import com.evsanor.pressreader.android.reading.nativeflow.feed.ProfileFeedSource;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticleToolsBlock;
import com.evsanor.pressreader.android.reading.nativeflow.views.ReactionsView;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections2.CollectionsLoader;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections2.FilteredCollectionsLoader;

/**
 * Each inject method takes an object that already exists and fills in its dependencies, instead of
 * creating it. AppContainer is among the targets, yet ReaderViewModule reads the container back
 * through peekInstance.
 */
public interface ArticleViewInjector {

    /**
     * Overloads resolve on the argument's compile-time type, so an object held through a supertype
     * reaches the overload declared for that supertype, if there is one.
     */
    void inject(ArticleViewController articleViewController);

    void inject(PremiumTrialController premiumTrialController);

    void inject(NativeSmartFlow injectSmartFlow);

    void inject(ArticleDetailsView injectArticleDetails);

    void inject(CollectionsLoader collectionsLoader);

    void inject(AuthorizationController authorizationController);

    /**
     * This is the only method with its own name, so a caller holding an AppContainer must call
     * injectComponent; an inject call with it will not compile.
     */
    void injectComponent(AppContainer appContainer);

    void inject(ArticleRepositoryImpl articleRepository);

    void inject(BaseCommentsThreadView injectCommentsThread);

    void inject(CategoryFeed categoryFeed);

    void inject(ReactionsView reactionsView);

    void inject(FilteredCollectionsLoader filteredCollectionsLoader);

    void inject(ActivitySessionTracker sessionTracker);

    void inject(ProfileFeedSource profileFeedSource);

    void inject(IssueFlowProvider issueFlowProvider);

    void inject(HomeFeedProvider homeFeedProvider);

    void inject(AddCommentView injectAddComment);

    void inject(ArticleActionsPopup articleActionsPopup);

    /**
     * Unlike the void methods, this hands back a ServerConfig, so a caller can get one without
     * having an object to fill.
     */
    ServerConfig getServerConfig();

    void inject(ArticleToolsBlock toolsBlock);
}
