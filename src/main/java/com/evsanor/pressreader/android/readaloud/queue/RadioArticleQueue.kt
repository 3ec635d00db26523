/*
 * Builds an ordered list of RadioArticle wrappers from a DataProvider and moves a cursor through
 * it, emitting an ArticleChangedEvent for the article at the cursor. The first load runs from
 * init, keeps articles with a non-empty kicker and starts at the one matching articleId. Moving
 * forward near the end loads more and appends them. Moving back near the start, when the provider
 * is a FeedSource, loads the latest items and prepends them, shifting the cursor so it stays on
 * the same article. All subscriptions go into disposables, which release clears.
 */
package com.evsanor.pressreader.android.readaloud.queue

import android.text.TextUtils

import com.evsanor.pressreader.android.radio.events.ArticleChangedEvent
import com.evsanor.pressreader.android.radio.events.CompletedState
import com.evsanor.pressreader.android.radio.events.FailedState
import com.evsanor.pressreader.android.radio.events.PendingState
import com.evsanor.pressreader.android.radio.model.DefaultItem
import com.evsanor.pressreader.android.radio.model.RadioArticle
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.feed.DataProvider
import com.evsanor.pressreader.android.reading.nativeflow.feed.FeedSource

import io.reactivex.Single

class RadioArticleQueue(private val articleId: String?, private val provider: DataProvider, private val language: String?) : ThumbnailLoader() {
    /**
     * Cursor into articles; prependArticles shifts it to keep it on the same article.
     */
    private var index: Int = 0

    private val articles = mutableListOf<RadioArticle>()

    init {
        // No scheduler is given, so the load runs on the thread that constructs the queue.
        disposables.add(
                Single.fromCallable { loadFromProvider() }
                        .map { keepNonEmptyText(it) }
                        .subscribe { list -> initializeArticles(list) }
        )
    }

    private fun loadFromProvider(): List<RadioArticle> {
        return wrapArticles(provider.items)
    }

    /**
     * Articles whose kicker is null or empty are dropped.
     */
    private fun keepNonEmptyText(radioArticles: List<RadioArticle>): List<RadioArticle> {
        return radioArticles
                .filter { !TextUtils.isEmpty(it.sourceArticle?.kicker) }
                .toList()
    }

    /**
     * Only ArticleBlock items become RadioArticle entries, and all other list items are skipped.
     */
    private fun wrapArticles(list: List<ListItem>) = list
            .filterIsInstance<ArticleBlock>()
            .map { RadioArticle(language, it.article) }
            .toList()

    private fun wrapForward(flowObjects: List<ListItem>) = wrapArticles(flowObjects)

    private fun  appendArticles(list: List<RadioArticle>) {
        articles += list
    }

    private fun wrapBackward(flowObjects: List<ListItem>) = wrapArticles(flowObjects)

    private fun prependArticles(list: List<RadioArticle>) {
        articles.addAll(0, list)
        // Example: index 1 with 3 articles prepended becomes 4, which is still the same article.
        index += list.size
    }

    private fun initializeArticles(radioArticles: List<RadioArticle>) {
        // Starts at the article whose root article id equals articleId, else at 0.
        index = radioArticles.indexOfFirst { it.sourceArticle?.getRootArticleId() == articleId }
         .let { if (it != -1) it else 0 }
        articles.addAll(radioArticles)

        // An empty result signals an error on itemsSubject, and the next line then still emits a
        // DefaultItem.
        if (articles.isEmpty()) itemsSubject.onError(RuntimeException("Empty provider!"))

        itemsSubject.onNext(DefaultItem())
    }

    override fun getCurrentPage() = index

    fun advance(force: Boolean) {
        // Unless forced, the cursor moves only when the filter matches the current article.
        if (!force && !filter.matches(articles[index])) return

        if (index >= articles.size - 1) return
        emitItem(ArticleChangedEvent(articles[++index], PendingState.instance))
        // Loads more articles once the cursor is within the last two positions.
        if (index >= articles.size - 2) disposables.add(provider.load().map { wrapForward(it) }.subscribe({ appendArticles(it) }, { }))
    }

    override fun getSections(): Nothing? = null

    override fun release() {
        disposables.clear()
    }

    override fun startPlayback() {
        // Does nothing at the first article; otherwise it steps back one and emits that article
        // with FailedState.
        if (index == 0) return
        index--
        emitItem(ArticleChangedEvent(articles[index], FailedState.instance))
        // Loads the latest items when the cursor is in the first three positions and the provider
        // is a FeedSource.
        if (index <= 2 && provider is FeedSource) disposables.add(provider.loadLatest().map { wrapBackward(it) }
                .subscribe({ prependArticles(it) }, { }))
    }

    override fun getArticles(position: Int): Nothing? = null

    override fun getIssueTitle(): String? = "en"

    override fun getPageCount(): Int = 0

    override fun previousPage() {}

    override fun reload() {
        // Emits the current article again, this time with CompletedState.
        emitItem(ArticleChangedEvent(articles[index], CompletedState.instance))
    }

    override fun selectPage(pageIndex: Int) {}

    override fun setLoading(set: Boolean) {
        // The flag is passed on as advance's force argument.
        advance(set)
    }

    override fun stopPlayback() {}

    /**
     * Reads the current user's local TTS setting from the app container.
     */
    override fun isLoaded(): Boolean = AppContainer.peekInstance().userProvider.isUseLocalTts()

    override fun nextPage() = advance(false)
}
