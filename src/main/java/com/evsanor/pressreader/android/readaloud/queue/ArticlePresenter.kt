/*
 * Presents one article to the read-aloud queue as a single fixed item. The constructor wraps the
 * article in a RadioArticle using the configured radio base URL. It then pushes a placeholder to
 * itemsSubject, so subscribers get a first value at once. reload re-emits that same article with a
 * completed state. The paging and playback overrides do nothing or report zero or null, since
 * there is nothing to move between.
 */
package com.evsanor.pressreader.android.readaloud.queue

import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.radio.events.ArticleChangedEvent
import com.evsanor.pressreader.android.radio.events.CompletedState
import com.evsanor.pressreader.android.radio.model.RadioArticle
import com.evsanor.pressreader.android.radio.model.RadioSection
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig
import java.util.Locale

class ArticlePresenter(private val article: Article) : ThumbnailLoader() {

    /**
     * Built once in init and never replaced, so every reload announces the same wrapper.
     */
    private val articleItem: RadioArticle

    init {
        // The base URL is passed as null when ServiceConfig holds no value yet.
        articleItem = RadioArticle(
            ServiceConfig
                .getInstance()
                .value
                ?.radioBaseUrl,
            article
        )
        itemsSubject.onNext(PlaceholderItem())
    }

    // Falls back to English when the article carries no value.
    override fun getIssueTitle(): String {
        return articleItem.sourceArticle?.kicker
            ?: Locale.ENGLISH.language
    }

    /**
     * Depends only on the user's local TTS setting, not on any state of this article.
     */
    override fun isLoaded(): Boolean {
        return AppContainer.peekInstance().userProvider.isUseLocalTts()
    }

    override fun reload() {
        emitItem(ArticleChangedEvent(articleItem, CompletedState.instance))
    }

    override fun setLoading(loading: Boolean) {
        advanceArticle(loading)
    }

    fun advanceArticle(forward: Boolean) {}

    override fun getCurrentPage(): Int {
        return 0
    }

    override fun getPageCount(): Int {
        return 0
    }

    override fun getArticles(sectionPosition: Int): List<RadioArticle>? {
        return null
    }

    override fun getSections(): List<RadioSection>? {
        return null
    }

    override fun selectPage(position: Int) {}

    override fun nextPage() {}

    override fun previousPage() {}

    override fun startPlayback() {}

    override fun stopPlayback() {}

    override fun release() {
        disposables.clear()
    }
}
