/*
 * Connects one article at a time to a details view, a tools block and a page preview. It reaches
 * each of them through lambdas on every use, so any of them may be absent. User actions from these
 * views go to an ArticleActionsController or to app-wide helpers taken from AppContainer.
 * bindArticle sets currentArticle and a service resolved from the article's library item, then
 * rebinds the tools block, loads the view with this presenter as its listener and refreshes the
 * preview. The language path runs showTranslationOptions, then onLanguageChosen, which rebinds the
 * article, applies the chosen translation and may offer auto-translation; release detaches the
 * view listener and releases the actions controller.
 */
package com.evsanor.pressreader.android.reading.nativeflow

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker
import com.evsanor.pressreader.android.articleview.ArticleSource
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.autotranslate.ViewType
import com.evsanor.pressreader.android.core.events.CatalogHolder
import com.evsanor.pressreader.android.core.resources.LanguageCatalog
import com.evsanor.pressreader.android.core.share.ArticleActions
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.mylibrary.IssueOpenRequest
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper
import com.evsanor.pressreader.android.controllers.transition.VerticalSlideChangeHandler
import com.evsanor.pressreader.android.opinion.Opinion
import com.evsanor.pressreader.android.reading.nativeflow.comments.AddCommentViewFlow
import com.evsanor.pressreader.android.reading.nativeflow.dialog.CollectionEditDialog
import com.evsanor.pressreader.android.reading.nativeflow.dialog.LanguageDialog
import com.evsanor.pressreader.android.reading.nativeflow.dialog.autotranslate.AutoTranslateDialog
import com.evsanor.pressreader.android.reading.nativeflow.feed.DataProvider
import com.evsanor.pressreader.android.reading.nativeflow.feed.ServiceArticleProvider
import com.evsanor.pressreader.android.reading.nativeflow.model.canBookmark
import com.evsanor.pressreader.android.reading.nativeflow.model.toggleBookmark
import com.evsanor.pressreader.android.reading.nativeflow.views.AnimatedPagePreview
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticleToolsBlock
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import com.evsanor.pressreader.android.search.SearchQuery
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Binds an article to the article details view, its tools block and page preview,
 * and handles their callbacks.
 */
abstract class ArticleDetailsPresenter(
    private val viewController: BaseController,
    private val articleDetailsView: () -> ArticleDetailsView?,
    private val articleToolsBlock: () -> ArticleToolsBlock?,
    private val contentSource: DataProvider?,
    private val animatedPagePreview: () -> AnimatedPagePreview?,
) : ArticleDetailsView.ArticleListener {
    /**
     * Set only by openArticle, so the tools callbacks, onPageLoaded, onCommentAdded, onRetry and
     * getSharedObject (when contentSource is null) throw UninitializedPropertyAccessException if
     * they run before any article is opened.
     */
    lateinit var currentArticle: Article

    /**
     * Starts as the account's default service and is replaced on every openArticle by the service
     * looked up from the article, which can be null.
     */
    var service: Service? = null
        private set

    /**
     * Assigned once during init and not cleared by release, so calls after release still reach the
     * released controller.
     */
    private var actionsController: ArticleActionsController? = null

    init {
        service = AppContainer
            .peekInstance()
            .account
            .defaultService
        // Runs after service is set, but the controller takes the default service directly rather
        // than this field.
        createActionsController()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        actionsController?.onActivityResult(requestCode, resultCode, data)
    }

    fun openArticle(article: Article) {
        this.currentArticle = article
        // The service name can be null when the article has no source or library item; it is still
        // passed to findByName, and a null result later makes updatePreview hide the preview.
        service = resolveService(article)
    }

    /**
     * openArticle runs first so the tools block, the view and the preview all see the new article
     * and its resolved service. The source the article came from is not needed here; the view
     * shows the article's own header image.
     */
    fun bindArticle(article: Article, @Suppress("UNUSED_PARAMETER") source: ArticleSource?) {
        openArticle(article)
        updateToolsBlock()
        articleDetailsView()?.let {
            it.listener = this
            it.loadArticle(
                currentArticle,
                service,
                null,
                null,
                it.mode,
                null
            )
        }
        // Position 0 makes updatePreview load without animation and with its last flag false.
        updatePreview(0, currentArticle, service)
    }

    private fun resolveService(article: Article): Service? {
        val serviceName = article.source?.libraryItem?.serviceName
        return AppContainer
            .peekInstance()
            .account
            .findByName(serviceName)
    }

    fun detachListener() {
        articleDetailsView()?.let {
            it.listener = null
        }
    }

    /**
     * Each call binds a new callbacks object, and the callbacks read currentArticle when tapped,
     * so they act on whatever article is current at that moment.
     */
    fun updateToolsBlock() {
        articleToolsBlock()?.let {
            it.bind(
                currentArticle,
                true,
                service,
                object : ArticleToolsBlock.ToolsCallbacks {
                    // Shares through ArticleActions using the resolved service; the other
                    // callbacks forward to this presenter's listener methods as written below.
                    override fun onSave() {
                        ArticleActions.shareArticle(
                            viewController.activity,
                            service,
                            currentArticle
                        )
                    }

                    override fun onBookmark() {
                        onCommentsOpen(currentArticle)
                    }

                    override fun onNote() {
                        onShare(currentArticle)
                    }

                    override fun onMore(anchor: View) {
                        // The anchor's x and y are rounded to whole pixels, for example 12.6
                        // becomes 13, and the last argument keeps the open non-interactive.
                        onOpenArticle(
                            currentArticle,
                            anchor.x.roundToInt(),
                            anchor.y.roundToInt(),
                            anchor,
                            false
                        )
                    }

                    override fun onPurchase() {
                        onBookmarkToggle(currentArticle)
                    }
                }
            )
        }
    }

    /**
     * Bookmarks with the account's default service, not the article's resolved service, and only
     * when that service allows bookmarking; otherwise the home screen opens, provided the view
     * exists.
     */
    override fun onShare(article: Article?) {
        val primaryService = AppContainer.peekInstance().account.defaultService
        if (primaryService != null && canBookmark(primaryService)) {
            article?.let {
                // With the feature flag on, the user edits collections in a dialog; with it off,
                // the bookmark is toggled directly.
                if (AppContainer.peekInstance().coreServices.featureFlags.isBookmarksDialogEnabled) {
                    CollectionEditDialog(
                        articleDetailsView()?.context,
                        primaryService,
                        null,
                        it.ids,
                        it
                    ).show()
                } else {
                    toggleBookmark(
                        primaryService,
                        it
                    ) {
                        RxBus.getInstance().post(CatalogHolder(it))
                    }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { doNothing() }) { e -> showBookmarkError(it, e) }
                }
            }
            return
        } else {
            // With no default service, or one that cannot bookmark, nothing is bookmarked and
            // nothing happens if the view is gone.
            articleDetailsView()?.let { view ->
                AppContainer.peekInstance()
                    .themeHolder
                    .openHome(view.context)
            }
        }
    }

    override fun onOpenArticle(
        article: Article,
        x: Int,
        y: Int,
        view: View?,
        interactive: Boolean,
    ) {
        articleDetailsView()
        actionsController?.openArticle(article, x, y, view, interactive, false)
    }

    /**
     * With an empty backstack nothing happens; otherwise the last backstack entry gets a
     * VerticalSlideChangeHandler as its pop handler before it is popped, so the pop uses that
     * transition.
     */
    override fun onScrollEnd() {
        viewController.router.let { router ->
            if (router.backstackSize > 0) {
                val previous = router.backstack[router.backstackSize - 1]
                (
                        previous
                            .controller
                            .also {
                                it.overridePopHandler(VerticalSlideChangeHandler())
                            })
                    .also {
                        router.popController(it)
                    }
            }
        }
    }

    override fun onBookmarkToggle(article: Article?) {
        // A null article is passed on to openIssue unchanged.
        actionsController?.openIssue(article)
    }

    /**
     * Also reached when the actions controller reports an opened article. The request opens the
     * article's newspaper and date at its page, interactive and offline, with page 0 when
     * altLayout is null; nothing opens if the article or its source is null.
     */
    override fun onHighlight(article: Article?) {
        article?.source?.let {
            OpenNewspaperHelper
                .openWithRequest(
                    viewController.mainHost,
                    IssueOpenRequest.Builder(
                        NewspaperInfo.of(
                            it.newspaperId,
                            it.date
                        )
                            .apply {
                                articleId = article.url
                                pageNumber = article.altLayout?.number ?: 0
                            }
                    )
                        .setInteractive(true)
                        .setOffline(true)
                )
        }
    }

    override fun onCommentsOpen(article: Article?) {
        article?.let {
            // The second argument to showArticleTools is always null from this presenter.
            actionsController?.showArticleTools(it, null)
        }
    }

    override fun onPageLoaded(article: Article) {
        // Pages are matched by displayName, so a late load for an earlier article with a different
        // name leaves the preview alone; the refresh uses the default service rather than the
        // resolved one.
        if (currentArticle.displayName == article.displayName) {
            updatePreview(
                0, article,
                AppContainer.peekInstance().account.defaultService
            )
        }
    }

    override fun onOpinionClick(opinion: Opinion) {

    }

    override fun onBackPressed() {
        viewController.router.popCurrentController()
    }

    /**
     * After a comment is added, the article tools are shown again for the current article.
     */
    override fun onCommentAdded(flow: AddCommentViewFlow) {
        actionsController?.showArticleTools(currentArticle, null)
    }

    override fun onCommentsClosed() {
        actionsController?.clearRadioPlayer()
    }

    override fun onSearch(query: SearchQuery) {

    }

    override fun onRetry() {
        // Retrying reopens the language dialog for the current article with no anchor view.
        showTranslationOptions(currentArticle, null)
    }

    /**
     * The preview is hidden at once when the article has no source or there is no service. When
     * both exist but altLayout is null, nothing changes. Worked cases: position 0 gives no
     * animation and a false last flag; position 2 on a visible preview gives animation and a true
     * flag; position 2 on a GONE preview gives animation and a false flag.
     */
    private fun updatePreview(position: Int, article: Article, service: Service?) {
        animatedPagePreview()?.let {
            val layout = article.source
            if (layout != null && service != null) {

                val isInvisibility = position == 0 || it.visibility == View.GONE
                val isAnimation = position > 0
                val issue = article.altLayout
                if (issue != null) {
                    it.loadPage(
                        article,
                        layout
                            .getThumbnailUrl(service, issue.number),
                        isAnimation,
                        isInvisibility.not()
                    )
                }
            } else {
                it.hideImmediately()
            }
        }
    }

    private fun doNothing() {}


    /**
     * Posts the same CatalogHolder event as the success path, then shows the network error Toast
     * only if the view still exists.
     */
    private fun showBookmarkError(article: Article, e: Throwable) {
        RxBus.getInstance().post(CatalogHolder(article))
        articleDetailsView()?.let {
            val context = it.context
            Toast.makeText(context, R.string.error_network_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Maps the controller's events onto this presenter. An opened article goes to onHighlight, an
     * opinion to onOpinionClick, search opens to onSearch, an article click to the language dialog
     * and a comment count change to a view reload. Only a ServiceArticleProvider source also
     * supplies the issue from its data source's library item.
     */
    private fun createActionsController() {
        actionsController = ArticleActionsController(viewController.activity)
            .apply {
                setService(
                    AppContainer.peekInstance().account.defaultService
                )
                setListener(object : ArticleActionsController.ArticleActionsListener {
                    override fun onArticleOpened(article: Article) {
                        this@ArticleDetailsPresenter.onHighlight(article)
                    }

                    override fun onOpinion(opinion: Opinion) {
                        onOpinionClick(opinion)
                    }

                    override fun onSearchResult(query: SearchQuery) {

                    }

                    override fun onSearchOpen(query: SearchQuery) {
                        this@ArticleDetailsPresenter.onSearch(query)
                    }

                    // Evaluated on each call, so the current article is returned only when no
                    // contentSource was given.
                    override fun getSharedObject(): Any = contentSource ?: this@ArticleDetailsPresenter.currentArticle

                    override fun onArticleDeleted(article: Article?) {

                    }

                    override fun onArticleClick(article: Article?, view: View?) {
                        showTranslationOptions(article, view)
                    }

                    // Falls back to ViewMode.None when the details view is gone.
                    override fun getMode(): ArticleHtmlController.ViewMode {
                        return articleDetailsView()
                            ?.mode
                            ?: ArticleHtmlController.ViewMode.None
                    }

                    override fun onCommentsCountChanged(articleId: String?, commentCount: Int) {
                        articleDetailsView()?.let {
                            it.reloadArticle()
                        }
                    }
                })
                (contentSource as? ServiceArticleProvider)?.let { provider ->
                    setIssue(provider.getDataSource().getLibraryItem())
                }
            }
    }

    /**
     * Without an article or original language no dialog is shown.
     */
    private fun showTranslationOptions(article: Article?, view: View?) {
        // Nothing is shown if the details view is gone; inside this block, view is the details
        // view.
        articleDetailsView()?.let { view ->
            val originalLanguage = article?.originalLanguage
            if (article != null && originalLanguage != null) {
                val context = view.context
                // The original entry is offered only while the view shows a translation into
                // another language. For example, original language "fr" translated to "en" gives "French
                // (Original)" under an English default locale.
                val original = if (view.translatedLanguageIso != null && view.translatedLanguageIso != originalLanguage)
                    LanguageCatalog.Language(
                        originalLanguage,
                        "${Locale(originalLanguage).displayName} (${context.getString(R.string.original)})",
                        emptyArray()
                    )
                else
                    null
                LanguageDialog(context, original)
                    .setTheme(R.style.LanguageDialogTheme)
                    .setArticle(article)
                    .setFlowType(view.mode)
                    .setCollection(article.source?.libraryItem)
                    .setListener {
                        // The listener keeps this article and its original entry, so a choice
                        // applies to the article the dialog was opened for, even if currentArticle
                        // changes meanwhile.
                        this.onLanguageChosen(article, original, originalLanguage, context, it)
                    }
                    .show()
            }
        }
    }

    /**
     * iSO2LANG is the original language code, used to build the origin language when no original entry
     * exists.
     */
    private fun onLanguageChosen(
        article: Article, original: LanguageCatalog.Language?, iSO2LANG: String,
        context: Context, it: LanguageCatalog.Language
    ) {
        // When the view is gone the choice is dropped; otherwise the article is rebound first,
        // making it current again and reloading the view, and then the chosen translation is set.
        val view = articleDetailsView()
        if (view != null) {
            bindArticle(article, null)
            view.setTranslation(it)

            // Without an original entry, one is built from the code, for example "de" gives
            // "German" under an English default locale.
            val originLang =
                original
                    ?: LanguageCatalog.Language(iSO2LANG, Locale(iSO2LANG).displayName, emptyArray())

            val repository = AppContainer.peekInstance().remoteConfig.autoTranslationRepository
            // The auto-translate prompt is offered only in TextView mode and only when the
            // repository approves this origin and target pair for the article details screen.
            if (view.viewMode == ArticleHtmlController.ViewMode.TextView &&
                repository.shouldAutoTranslate(
                    originLang,
                    it,
                    ViewType.ARTICLE_DETAILS
                )
            ) {
                showTranslationDialog(context, originLang, it)
            }
        }
    }

    private fun showTranslationDialog(
        context: Context,
        origin: LanguageCatalog.Language,
        translate: LanguageCatalog.Language
    ) {
        // The dialog reports analytics under the DOWNLOADED_ARTICLE event source.
        AutoTranslateDialog().show(
            context,
            AutoTranslateDialog.Content(origin, translate),
            AnalyticsTracker.EventSource.DOWNLOADED_ARTICLE,
            object : AutoTranslateDialog.AutoTranslateListener {
                // The translation is already applied, so confirming has nothing left to do.
                override fun onConfirmed() {
                }

                // The limit-reached prompt's settings button opens the auto-translate settings
                // (section 0) through this controller's router.
                override fun onSkipped() {
                    AppContainer.peekInstance().themeHolder
                        .openAutoTranslateSettings(viewController.router, 0)
                }
            }
        )
    }

    /**
     * Detaching first stops view callbacks from reaching the controller after it is released.
     */
    fun release() {
        detachListener()
        actionsController?.release()
    }

}
