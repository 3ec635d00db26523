/*
 * Screen callbacks that ArticleRepositoryImpl uses to show loading, errors, published content and
 * drafts.
 */
package com.evsanor.pressreader.android.article2;

import com.evsanor.pressreader.android.article.model.ArticleDraft;

public interface ArticleView {
    void showError(String message);
    void showLoading();
    void hideLoading();
    void showContent();
    void showDraft(ArticleDraft article);
}
