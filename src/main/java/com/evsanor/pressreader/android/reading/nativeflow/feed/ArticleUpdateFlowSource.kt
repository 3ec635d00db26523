/*
 * Serves an already-loaded article list and its list items as a provider that is exhausted from
 * the start. onArticleAdded replaces entries whose displayName matches the added article.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed

import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.utils.emptyString
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import io.reactivex.Observable

class ArticleUpdateFlowSource(articles: List<Article>,
                              data: List<ListItem>): DataProvider(null) {
    init {
        savedArticles = articles
        items = data
    }

    override fun onArticleAdded(article: Article) {
        // Matching is by displayName, so every article with that name is replaced and the list
        // keeps its length.
        savedArticles = savedArticles.map { if (it.displayName == article.displayName) article else it }
        // filterIsInstance drops every item that is not an ArticleBlock, so only article blocks
        // remain after this runs.
        items = items
                .filterIsInstance<ArticleBlock>()
                .map { if (it.article.displayName == article.displayName) ArticleBlock(article) else it }
    }

    /**
     * just captures the items as they are now, so later onArticleAdded calls reach only sources
     * created afterwards.
     */
    override fun createSource(): Observable<List<ListItem>> = Observable.just(items)

    override fun getEndpoint(): String = String.emptyString

    override fun isExhausted(): Boolean = true

    override fun refresh() {
    }
}
