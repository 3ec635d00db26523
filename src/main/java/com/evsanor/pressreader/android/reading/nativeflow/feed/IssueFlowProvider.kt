/*
 * Builds the reading list for one library issue from its IssueLayout. On the first load, it uses
 * the layout's own articles. Later loads may restore a preferred translation target and fetch
 * translated articles in batches of 40. Translated articles keep the layout's blocks, comment
 * counts and pages. The resulting articles are then grouped into section labels and ArticleBlocks,
 * dropping repeated root article ids within a section. Callers read consumeFirstLoading to end the
 * first-load phase. loaded flips to true once a list is built, and refresh clears it.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed

import android.text.TextUtils
import com.google.gson.JsonArray
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.article.articlexml.ArticleParser
import com.evsanor.pressreader.android.core.article.Issue
import com.evsanor.pressreader.android.core.article.IssueLayout
import com.evsanor.pressreader.android.core.article.Page
import com.evsanor.pressreader.android.core.autotranslate.ViewType
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.core.net.ArticleRequests
import com.evsanor.pressreader.android.core.resources.LanguageCatalog
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RetryWithDelay
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.LabelItem
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer

import io.reactivex.Observable
import io.reactivex.Single

import java.util.LinkedList
import java.util.Locale

class IssueFlowProvider(service: Service?, myLibraryItem: MyLibraryItem) : DataProvider(service) {
    private val myLibraryItem: MyLibraryItem
    val issueLayout: IssueLayout
    private var loaded: Boolean = false
    /**
     * Stays true until consumeFirstLoading is called; createSource never clears it.
     */
    private var firstLoading: Boolean
    /**
     * Starts from the remote-config value, with null treated as false; only setTranslation changes
     * it afterwards.
     */
    private var translationEnabled: Boolean

    /**
     * Read only for articles without a primaryBlock, and it must be assigned by then, because
     * reading an unassigned lateinit property throws.
     */
    lateinit var layoutManager: PageSizer

    init {
        this.myLibraryItem = myLibraryItem
        this.issueLayout = myLibraryItem.layout
        AppContainer.peekInstance().appComponent.inject(this@IssueFlowProvider)
        firstLoading = true
        translationEnabled = AppContainer.peekInstance().remoteConfig.isEnabled.value ?: false
    }

    /**
     * A linear scan by displayName that returns the first match, or null when none matches. Called
     * once per article, so building a list scans the layout once for each article.
     */
    private fun findMatchingArticle(article: Article): Article? {
        for (displayArticle in issueLayout.articles) {
            if (displayArticle.displayName == article.displayName) {
                return displayArticle
            }
        }
        return null
    }

    fun getMyLibraryItem(): MyLibraryItem {
        return myLibraryItem
    }

    val sourceTranslation: LanguageCatalog.Language
        get() {
            // The catalog name is used directly as a language code; the display name comes from
            // Locale in the device's default language.
            val language = myLibraryItem.catalogName
            return LanguageCatalog.Language(language, Locale(language).displayName, null)
        }

    val translation: LanguageCatalog.Language?
        get() {
            val l = language
            // Both a null and an empty code mean no translation.
            return if (l == null || l.isEmpty()) null else LanguageCatalog.Language(l, Locale(l).displayName, null)
        }

    private fun createArticlesSource(): Single<List<Article>> {
        return Single.fromCallable { issueLayout.articles }
    }

    private fun restoreTranslation() {
        // When no target is found, the current language is left as it is.
        if (!translationEnabled) return
        val defaultLanguage = sourceTranslation
        val preferenced = AppContainer.peekInstance().remoteConfig.autoTranslationRepository.findTranslationTarget(defaultLanguage.code, ViewType.TEXT_VIEW)
        if (null != preferenced) {
            setLanguage(preferenced.code)
        }
    }

    override fun isExhausted(): Boolean {
        return loaded
    }

    override fun loadArticleDetails(data: List<ListItem>): Observable<List<ListItem>> {
        return Observable.just(data)
    }

    override fun getEndpoint(): String {
        return ""
    }

    override fun refresh() {
        loaded = false
    }

    fun setTranslation(translation: LanguageCatalog.Language, enabled: Boolean) {
        // If the translation is unchanged, the enabled flag is not updated either. This method
        // never changes the language itself.
        if (translation == this.translation) return
        translationEnabled = enabled
    }

    fun consumeFirstLoading(): Boolean {
        // Returns true only on the first call and false on every later call.
        val value = firstLoading
        firstLoading = false
        return value
    }

    private fun loadTranslatedArticles(): Single<List<Article>> {
        val flows = ArrayList<Single<JsonArray>>()

        //Load all key portions here, 40 keys per request
        for (i in 0 until issueLayout.articleNames.size step 40) {
            val flow = AppContainer.peekInstance().account
                    .getServiceOrDefault(issueLayout.libraryItem.serviceName).let {
                        ArticleRequests.getArticles(it,
                                issueLayout.getArticleNamePage(i),
                                1, language).retryWhen(RetryWithDelay(5, 2000))
                    }
            flows.add(flow)
        }

        // zip waits for every request, so one request that still fails after its retries fails the
        // whole load. fold keeps the batch order and the order within each response.
        return Single.zip(flows) {
            it.fold(mutableListOf<Article>(), { acc, res ->
                acc.apply {
                    (res as JsonArray).forEach { elem ->
                        try {
                            // The parsed translation takes the layout article's blocks, comment
                            // count and pages, so only the translated text comes from the
                            // response.
                            ArticleParser.parseArticle(elem.asJsonObject).apply {
                                val layoutArticle = issueLayout.findArticle(displayName)
                                blocks = layoutArticle.blocks
                                commentCount = layoutArticle.commentCount
                                pages = layoutArticle.pages
                                add(this)
                            }

                        } catch (e: RuntimeException) {
                            // the source article stands in when its translation can't be parsed
                            elem.asJsonObject.get("ArticleId").asString.let { id ->
                                val article = issueLayout.findArticle(id)
                                add(article)
                            }
                        }

                    }
                }
            })
        }
    }

    override fun createSource(): Observable<List<ListItem>> {
        // Translation is restored before the source is chosen, so a target found here sends this
        // load down the translated path.
        if (!firstLoading) {
            restoreTranslation()
        }

        // The first load always uses the untranslated layout articles, even when a language is
        // set.
        val source = if (firstLoading || language == null) {
            createArticlesSource()
        } else {
            loadTranslatedArticles()
        }

        return source.flatMapObservable { articles ->
            if (!firstLoading) {
                // Tracked only after the first load and only when a language is set.
                language?.let { language ->
                    AppContainer.peekInstance().permissionsAdapter.trackTransaction(
                            issueLayout.libraryItem.cid,
                            issueLayout.libraryItem.issueDateString,
                            language,
                            issueLayout.libraryItem.catalogName)
                }
            }

            // Set before the list is built. isExhausted() reports this flag.
            loaded = true
            var currentSection: String? = null
            val themeScrollItems = LinkedList<ListItem>()
            val addedIds = HashSet<String>()

            articles.forEach { article ->
                val displayArticle = findMatchingArticle(article)
                // An article with no layout match gets an empty Page and Issue.
                val layout = displayArticle?.altLayout ?: Page()
                article.altLayout = layout
                article.source = displayArticle?.source ?: Issue()
                val section = layout.section
                // A label is added whenever the section changes from the previous article. For
                // example, sections A, A, B, A give three labels: A, B, A.
                if (!TextUtils.equals(currentSection, section)) {
                    currentSection = layout.section
                    themeScrollItems.add(LabelItem(layout.number, currentSection))
                    // Root article ids are deduplicated only within the current section run.
                    addedIds.clear()
                }

                val longId = article.getRootArticleId()
                // True when this id has not yet been added in the current section. A repeat is
                // dropped.
                val isParallel = !addedIds.contains(longId)
                if (isParallel) {
                    // An existing primaryBlock is kept; the page sizer is consulted only when it
                    // is missing.
                    if (article.primaryBlock == null) {
                        article.primaryBlock = layoutManager.pickBestPage(article)
                    }
                    themeScrollItems.add(ArticleBlock(article,
                            ArticleBlock.Config(
                                    hideIssueTitle = true,
                                    showIssueAuthorOrPublicationNameInsteadDate = true,
                                    hideIssueDownloadedIcon = true,
                                    alwaysShowDescription = true)))
                    addedIds.add(longId)
                }
            }

            // Emits the single finished list, then completes.
            Observable.just<List<ListItem>>(themeScrollItems)
        }
    }
}
