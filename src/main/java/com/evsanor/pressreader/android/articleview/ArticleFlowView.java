/*
 * Contract for an article view shown over the reading flow. It opens articles, links and pages,
 * receives activity results, exposes the ActionsConfig that governs its actions, and notifies
 * ArticleListener subscribers. ArticleViewBuilder creates instances and registers its listener
 * through addListener before returning them.
 */
package com.evsanor.pressreader.android.articleview;

import android.content.Intent;
import android.view.View;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.model.Issue;

public interface ArticleFlowView {

    void setFlags(boolean podcast, boolean podcastDownloadedToDevice);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void openArticleMode(Article article, Comment scrollToComment);

    ActionsConfig getActionsConfig();

    void reset();

    void setQuery(String query);

    void openLink(Article article, String url);

    void openPageAt(Article article, Issue issue, int x, int y, String sectionName, int offset);

    void openPage(Article article, int page, Issue issue);

    void addListener(ArticleListener listener);

    void attachView(View view);

    void destroy();

    void loadPage(int page, int fromPage, String sectionName, int x, boolean isOfflineSearch, boolean lastHookup, boolean lastBackHookup);

}
