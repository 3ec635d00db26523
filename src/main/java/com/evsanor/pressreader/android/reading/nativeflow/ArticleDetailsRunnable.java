/*
 * A no-argument function value: each instance captures one article at construction and can be
 * handed to code that expects a Function0.
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import com.evsanor.pressreader.android.core.article.Article;

import kotlin.jvm.functions.Function0;

/**
 * Binds one article to ArticleActionsPopup.notifyArticleChanged. invoke always returns null.
 */
public final class ArticleDetailsRunnable implements Function0 {
    /**
     * Set once in the constructor with no null check, so every invoke reports the same article.
     */
    public final Article article;

    public ArticleDetailsRunnable(Article article) {
        this.article = article;
    }

    @Override
    public final Object invoke() {
        ArticleActionsPopup.notifyArticleChanged(article);
        return null;
    }
}
