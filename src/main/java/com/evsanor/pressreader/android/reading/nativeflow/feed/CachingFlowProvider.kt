/*
 * Wraps another DataProvider so that the article pages it delivers are saved to a local
 * ArticleStore and replayed when the device is offline. The constructor routes the wrapped
 * provider's article callback into dispatchCallback, which writes each delivered array under
 * cacheFileName. createSource checks connectivity on every call. Online, it delegates to the
 * wrapped provider. Offline, it reads the stored articles and maps them through the wrapped
 * provider. A successful cache read sets cacheLoaded, which isExhausted uses while offline.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed

import com.google.gson.JsonArray
import com.evsanor.pressreader.android.core.NetworkMonitor
import com.evsanor.pressreader.android.core.catalog.db.ArticleStore
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem

import io.reactivex.Observable
import io.reactivex.Single

import java.io.IOException

class CachingFlowProvider<T>(val provider: T,
                             private val cacheFileName: String) : DataProvider(provider.service)
        where T : DataProvider {
    private val articlesDbAdapter = ArticleStore(AppContainer.peekInstance().configHolder)
    private var cacheLoaded = false;

    init {
        // Because the callback is set here, every page the wrapped provider dispatches is
        // persisted; pageIndex and totalPages are not used by the override below.
        provider.setArticlesCallback { articles, pageIndex, totalPages ->
            dispatchCallback(articles, pageIndex, totalPages)
        }
    }

    /**
     * If reading or mapping fails, an empty list is emitted and cacheLoaded stays false, so while
     * offline isExhausted then depends only on the wrapped provider.
     */
    private fun loadCachedFlow(): Observable<List<ListItem>> {
        return provider.mapToItems(readCachedArticles())
                .doOnSuccess { cacheLoaded = true }
                .onErrorReturn { emptyList() }
                .toObservable()
    }

    /**
     * fromCallable defers the database read until the Single is subscribed.
     */
    private fun readCachedArticles() = Single.fromCallable { articlesDbAdapter.getArticles(cacheFileName) }

    override fun getEndpoint(): String {
        return provider.endpoint
    }

    override fun isExhausted(): Boolean {
        // Offline, the source counts as exhausted once the cache was read.
        return (!NetworkMonitor.isNetworkConnected() && cacheLoaded) || provider.isExhausted()
    }

    override fun dispatchCallback(articles: JsonArray?, pageIndex: Int, totalPages: Int) {
        try {
            saveArticles(articles)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun refresh() {
        provider.refresh()
    }

    fun saveArticles(articles: JsonArray?) {
        articlesDbAdapter.saveArticles(cacheFileName, articles!!)
    }

    override fun createSource(): Observable<List<ListItem>> {
        return if (!NetworkMonitor.isNetworkConnected()) { loadCachedFlow() }
        else { provider.createSource() }
    }
}
