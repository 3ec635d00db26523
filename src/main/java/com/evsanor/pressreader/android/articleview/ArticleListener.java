/*
 * Callback base class for article-view events such as loading, selection, sharing, saving,
 * deletion, search, opinions and navigation. Every method has an empty body, so a subclass
 * overrides only the events it cares about and the rest are silently ignored. ArticleViewBuilder
 * hands one instance to the view it builds through addListener.
 */
package com.evsanor.pressreader.android.articleview;

import android.view.View;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.search.SearchQuery;

public class ArticleListener {
    public void onCommentsCountChanged(String articleId, int commentCount) {
    }

    public void onBack() {
    }

    public void onDismiss() {
    }

    public void onArticleSelected(Article info) {
    }

    public void onSearchResult(SearchQuery query) {
    }

    public void onLoadFinish() {
    }

    public void onLoadStart() {
    }

    public void onUrlChanged(String url, String documentUrl) {
    }

    public void onMenu() {
    }

    public void onArticleOpened(Article article) {
    }

    public void onSearchOpen(SearchQuery query) {
    }

    public void onArticleShared(Article article) {
    }

    public void onArticleSaved(Article article) {
    }

    public void onArticleDeleted(Article article) {
    }

    public void onOpinion(Opinion opinion) {
    }

    public void onArticleClick(Article article, View view) {
    }
}
