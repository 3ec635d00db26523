package com.evsanor.pressreader.android.reading.nativeflow;

import com.evsanor.pressreader.android.core.article.Article;

import kotlin.b0.c.a;

/**
 * Binds one article to ArticleActionsPopup.access$2900. invoke always returns null.
 */
public final class ArticleDetailsRunnable implements a {
    public final Article article;

    public ArticleDetailsRunnable(Article article) {
        this.article = article;
    }

    @Override
    public final Object invoke() {
        ArticleActionsPopup.access$2900(article);
        return null;
    }
}
