/*
 * Sets ArticleRepositoryImpl's package-private articleSource field from outside that class,
 * sharing its package to reach it.
 */
package com.evsanor.pressreader.android.article2;

import com.evsanor.pressreader.android.reading.nativeflow.cache.PostDraftStore;

public final class ArticleRepositoryInjector {

    public static void injectArticleSource(ArticleRepositoryImpl instance, PostDraftStore articleSource) {
        instance.articleSource = articleSource;
    }

}
