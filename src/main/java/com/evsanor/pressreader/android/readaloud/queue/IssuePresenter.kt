/*
 * Drives read-aloud navigation through one issue, held as a cursor of sectionIndex and
 * articleIndex on an IssueData. The constructor picks a loader and subscribes to it. onIssueLoaded
 * decorates the result, may move the cursor to a requested article or page, sets the ready flag
 * and pushes the issue to itemsSubject. Navigation methods move the shared cursor and emit an
 * ArticleChangedEvent whose state gives the reason for the change. Most methods wait for ready,
 * while some only need issue to be initialised, which is also true after a failed load.
 */
package com.evsanor.pressreader.android.readaloud.queue

import android.text.TextUtils
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.core.utils.IntegerUtils
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.radio.events.ArticleChangedEvent
import com.evsanor.pressreader.android.radio.events.CancelledState
import com.evsanor.pressreader.android.radio.events.ChangeReason
import com.evsanor.pressreader.android.radio.events.CompletedState
import com.evsanor.pressreader.android.radio.events.EmptyState
import com.evsanor.pressreader.android.radio.events.FailedState
import com.evsanor.pressreader.android.radio.events.PendingState
import com.evsanor.pressreader.android.radio.events.ReadyState
import com.evsanor.pressreader.android.radio.loader.RadioItemLoader
import com.evsanor.pressreader.android.radio.model.IssueData
import com.evsanor.pressreader.android.radio.model.RadioArticle
import com.evsanor.pressreader.android.radio.model.RadioPreconditions
import com.evsanor.pressreader.android.radio.model.RadioSection
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

class IssuePresenter(
    private val libraryItem: MyLibraryItem?,
    private val service: Service?,
    private val repository: RadioItemLoader,
    private val cid: String?,
    private val date: Date?,
    private val searchQuery: RadioPreconditions?
) : ThumbnailLoader() {

    /**
     * Assigned by onIssueLoaded, or as an empty IssueData.create() by handleLoadError; reading it
     * before either runs throws, which the ready and isInitialized guards avoid.
     */
    private lateinit var issue: IssueData
    /**
     * Becomes true only near the end of a successful load, after issue is assigned; the error path
     * never sets it.
     */
    private val ready = AtomicBoolean(false)

    init {
        // Loads from the library item only when local TTS is on and a library item exists;
        // otherwise it fetches by cid and date, even with local TTS on.
        val loader =
            if (isLoaded()) {
                repository.loadRadioItem(libraryItem, service)
            } else {
                repository.fetchRadioItem(cid, date, service)
            }
        disposables.add(
            loader.subscribe(::onIssueLoaded) { e ->
                handleLoadError(e)
            }
        )
    }

    /**
     * Installs an empty issue so isInitialized-guarded methods can run, leaves ready false, and
     * passes the error to itemsSubject, which in RxJava ends that subject's stream.
     */
    private fun handleLoadError(e1: Throwable) {
        issue = IssueData.create()
        itemsSubject.onError(e1)
    }

    private fun setTitleAndDate(data: IssueData?, title: String?, date: Date?) {
        data?.formatTitle(title, date)
    }

    /**
     * Stops at the first match in section-then-article order, because the return inside the
     * inlined lambda leaves this whole method; no match leaves the cursor unchanged.
     */
    private fun seekToMatchingArticle() {
        val query = searchQuery ?: return
        val jumpTo = query.jumpToArticle ?: return
        forEachPageAndArticle { article, sectionIndex, articleIndex ->
            if (anyMatch(jumpTo, article)) {
                issue.sectionIndex = sectionIndex
                issue.articleIndex = articleIndex
                return
            }
        }
    }

    private fun anyMatch(jumpTo: String, article: RadioArticle?): Boolean {
        return jumpTo.equals(article?.regionId, true)
                || jumpTo.equals(article?.articleKey, true)
                || jumpTo.equals(article?.articleIdLong, true)
                || jumpTo.equals(article?.articleId, true)
    }

    /**
     * Same scan keyed on page number, e.g. jumpToPage 5 lands on the first article whose
     * pageNumber is 5.
     */
    private fun seekToArticleIndex() {
        val query = searchQuery ?: return
        val startPage = query.jumpToPage
        forEachPageAndArticle { article, sectionIndex, articleIndex ->
            if (article?.pageNumber == startPage) {
                issue.sectionIndex = sectionIndex
                issue.articleIndex = articleIndex
                return
            }
        }
    }

    // Both bounds are inclusive: the issue reports last indices, not counts.
    private inline fun forEachPageAndArticle(each: (RadioArticle?, Int, Int) -> Unit) {
        // Inline so callers can return from their lambdas; e.g. lastSectionIndex 2 visits sections
        // 0, 1 and 2, and a negative last index visits nothing.
        for (sectionIndex in IntRange(start = 0, endInclusive = issue.lastSectionIndex)) {
            for (articleIndex in
            IntRange(start = 0, endInclusive = issue.getLastPageIndex(sectionIndex))) {
                each(issue.getArticle(sectionIndex, articleIndex), sectionIndex, articleIndex)
            }
        }
    }

    private fun onIssueLoaded(issue: IssueData) {
        issue.setService(this.service)
        issue.setLanguage(libraryItem?.sectionName)
        // Uses the catalog language code for the library item's cid (else the given cid), falling
        // back to the section name.
        issue.subtitle =
            AppContainer
                .peekInstance()
                .catalogMetaProvider
                .findByCid(libraryItem?.cid ?: cid ?: "")
                ?.languageIsoCode
                ?: libraryItem?.sectionName
        // Must be set before the seek helpers, which read this.issue rather than the parameter;
        // ready follows, so a reader seeing true also finds the issue.
        this.issue = issue
        ready.set(true)

        // An article key wins over a page, and a jumpToPage of 0 or less means no seek; e.g. an
        // empty jumpToArticle with jumpToPage 5 calls seekToArticleIndex.
        searchQuery?.let {
            if (!TextUtils.isEmpty(it.jumpToArticle)) {
                seekToMatchingArticle()
            } else if (it.jumpToPage > 0) {
                seekToArticleIndex()
            }
        }

        if (libraryItem == null) {
            val catalogItem = AppContainer
                .peekInstance()
                .catalogMetaProvider
                .findByCid(this.cid)
            setTitleAndDate(issue, catalogItem?.title, date)
        } else {
            setTitleAndDate(issue, libraryItem.title, date)
        }

        // Emitted last so subscribers see the final cursor and titles.
        itemsSubject.onNext(issue)
    }

    /**
     * Steps one article forward, rolling to article 0 of the next section at a section's end; e.g.
     * (1,3) with last index 3 becomes (2,0), emitted with PendingState.
     */
    fun advanceArticle(forward: Boolean) {
        if (!ready.get()) {
            return
        }
        if (IssueData.isLastPageOf(issue)) {
            return
        }
        if (issue.articleIndex == issue.getLastPageIndex(issue.sectionIndex)) {
            issue.articleIndex = 0
            ++issue.sectionIndex
        } else {
            ++issue.articleIndex
        }
        val event = ArticleChangedEvent(
            issue.currentArticle,
            PendingState.instance
        )
        emitItem(event)
    }

    override fun getCurrentPage(): Int {
        return issue.articleIndex
    }

    override fun getPageCount(): Int {
        return issue.sectionIndex
    }

    override fun getIssueTitle(): String {
        return if (ready.get()) issue.subtitle else ""
    }

    override fun getArticles(sectionPosition: Int): List<RadioArticle>? {
        return issue.getSection(sectionPosition)?.articles
    }

    override fun getSections(): List<RadioSection>? {
        return if (!ready.get()) {
            null
        } else issue.sections
    }

    /**
     * Moves to article 0 of section position, with ReadyState for a later section and
     * CancelledState otherwise; e.g. selectPage(2) at (2,3) gives (2,0) with CancelledState.
     */
    override fun selectPage(position: Int) {
        if (!ready.get()) {
            return
        }
        if (position == issue.sectionIndex && issue.articleIndex == 0) {
            return
        }
        val state: ChangeReason =
            if (IntegerUtils.isGreater(position, issue.sectionIndex)) {
                ReadyState.instance
            } else {
                CancelledState.instance
            }
        issue.articleIndex = 0
        issue.sectionIndex = position
        val event = ArticleChangedEvent(
            issue.currentArticle,
            state
        )
        emitItem(event)
    }

    override fun isLoaded(): Boolean {
        return AppContainer.peekInstance().userProvider.isUseLocalTts() && libraryItem != null
    }

    override fun reload() {
        if (!ready.get()) {
            return
        }
        emitItem(ArticleChangedEvent(issue.currentArticle, CompletedState.instance))
    }

    override fun setLoading(loading: Boolean) {
        advanceArticle(loading)
    }

    override fun nextPage() {
        if (!ready.get()) {
            return
        }
        if (issue.isLastPage) {
            val event = ArticleChangedEvent(
                issue.currentArticle,
                EmptyState.instance
            )
            emitItem(event)
        } else {
            advanceArticle(false)
        }
    }

    override fun previousPage() {
        // Checks initialisation rather than ready, so it also runs on the empty issue left by a
        // failed load.
        if (!this::issue.isInitialized) return

        if (issue.sectionIndex == issue.lastSectionIndex) {
            return
        }
        issue.articleIndex = 0
        issue.sectionIndex += 1
        val event = ArticleChangedEvent(
            issue.currentArticle,
            ReadyState.instance
        )
        emitItem(event)
    }

    override fun startPlayback() {
        if (!this::issue.isInitialized) return

        // Steps back one article, wrapping to the last article of the previous section; e.g. (2,0)
        // with section 1's last index 4 gives (1,4), and at (0,0) nothing moves.
        if (issue.sectionIndex == 0 && issue.articleIndex == 0) {
            return
        }
        if (issue.articleIndex == 0) {
            issue.sectionIndex -= 1
            issue.articleIndex = issue.getLastPageIndex(issue.sectionIndex)
        } else {
            issue.articleIndex -= 1
        }
        val event = ArticleChangedEvent(
            issue.currentArticle,
            FailedState.instance
        )
        emitItem(event)
    }

    override fun stopPlayback() {
        if (!ready.get()) {
            return
        }
        // Moves to article 0 of the previous section with CancelledState; at section 0 nothing is
        // emitted.
        if (issue.sectionIndex == 0) {
            return
        }
        issue.articleIndex = 0
        issue.sectionIndex -= 1
        val event = ArticleChangedEvent(
            issue.currentArticle,
            CancelledState.instance
        )
        emitItem(event)
    }

    override fun release() {
        // Disposing first keeps a pending load from reaching onIssueLoaded; loadFromService then
        // runs on whatever issue exists, including the empty one from a failed load.
        disposables.clear()
        if (!this::issue.isInitialized) return

        issue.loadFromService()
    }
}
