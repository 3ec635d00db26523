/*
 * Callback that receives an Article.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.evsanor.pressreader.android.core.article.Article;

public interface ArticleListener {
    void onArticle(Article article);
}
