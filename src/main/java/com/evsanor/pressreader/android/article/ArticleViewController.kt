/*
 * Shows one article inside a scrollable list of articles, built from a data provider, and wires up
 * a presenter that handles navigation, translation and activity results. onCreateView injects
 * dependencies, picks or wraps the provider, and fills an adapter with its first page. It then
 * hands that adapter to openArticle, which builds the ArticlesView, creates the presenter and
 * opens the starting article. The view and presenter are kept in fields: article selection in the
 * view routes back through the presenter, and the presenter is released with the view. Separately,
 * a 20-second main-thread timer counts the read and reports the 10-read and 30-read milestones
 * once each.
 */
package com.evsanor.pressreader.android.article

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProvider
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.article.ImageBlock
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.core.resources.LanguageCatalog
import com.evsanor.pressreader.android.di.ServiceHolder
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.reading.nativeflow.ArticleDetailsPresenter
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesView
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesViewModel
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory
import com.evsanor.pressreader.android.reading.nativeflow.feed.BookmarksFlowSource
import com.evsanor.pressreader.android.reading.nativeflow.feed.CachingFlowProvider
import com.evsanor.pressreader.android.reading.nativeflow.feed.DataProvider
import com.evsanor.pressreader.android.reading.nativeflow.feed.FlowSourceHolder
import com.evsanor.pressreader.android.reading.nativeflow.feed.ArticleUpdateFlowSource
import com.evsanor.pressreader.android.reading.nativeflow.feed.IssueFlowProvider
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController
import java.util.concurrent.TimeUnit
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * The no-argument constructor leaves every article field null, so a controller made that way
 * reaches openArticle with a null article and pops itself.
 */
class ArticleViewController() : BaseController() {

    /**
     * Only stores the arguments; onCreateView and openArticle read them later, and dataProvider
     * may be replaced in onCreateView before it is used.
     */
    constructor(
        article: Article,
        articleSource: ImageBlock?,
        dataProvider: DataProvider?,
        pdfDocumentController: PdfDocumentController?,
        postTranslation: LanguageCatalog.Language?,
        onDismiss: Runnable?,
        mode: ArticleHtmlController.ViewMode?
    ) : this() {
        this.article = article
        this.articleSource = articleSource
        this.dataProviderWithPreloadedData = dataProvider
        this.pdfDocumentController = pdfDocumentController
        this.postTranslation = postTranslation
        this.onDismiss = onDismiss
        this.mode = mode
    }

    /**
     * Set in openArticle, so it stays null until the view has been created.
     */
    var articlesView: ArticlesView? = null
        private set
    @Inject
    lateinit var mAdvertisementFramework: AdViewFactory
    private lateinit var articlesViewViewModel: ArticlesViewModel
    @Inject
    lateinit var viewModelProvider: ViewModelProvider.Factory
    /**
     * Created for each view in openArticle and released in onDestroyView; selectArticle does
     * nothing while it is null.
     */
    private var articlesListener: ArticleDetailsPresenter? = null
    /**
     * Becomes true only after a timer block has run, after which scheduleRatingPrompt adds no more
     * timers.
     */
    private var analyticsReported = false
    private var mAnalyticsTracker = AppContainer.peekInstance().permissionsAdapter

    private var pdfDocumentController: PdfDocumentController? = null
    private var article: Article? = null
    private var articleSource: ImageBlock? = null
    /**
     * After onCreateView this holds the fallback or wrapped source, the same one the adapter reads
     * and the presenter notifies of translated articles.
     */
    private var dataProviderWithPreloadedData: DataProvider? = null
    private var postTranslation: LanguageCatalog.Language? = null
    private var onDismiss: Runnable? = null
    private var mode: ArticleHtmlController.ViewMode? = null
    private val viewDisposables = CompositeDisposable()
    /**
     * Holds the pending read-count timer; clearing it disposes a timer that has not fired yet.
     */
    private val timerDisposables = CompositeDisposable()

    private fun getAnalyticsTracker(): AnalyticsTracker {
        return mAnalyticsTracker
    }

    /**
     * Passes the article's library item service name, or null when the article or any link in that
     * chain is null, on to getServiceOrDefault.
     */
    private fun getService(article: Article?): Service? {
        return AppContainer.peekInstance().account.getServiceOrDefault(
            article?.source?.libraryItem?.serviceName
        )
    }

    /**
     * Unwraps one level of CachingFlowProvider, then returns a collection only for a
     * BookmarksFlowSource; any other provider, or null, gives null.
     */
    private fun getProviderCollection(dataProvider: DataProvider?): Collection? {
        return (if (dataProvider is CachingFlowProvider<*>) {
            dataProvider.provider
        } else dataProvider).let { dataProvider ->
            if (dataProvider is BookmarksFlowSource) dataProvider.collection else null
        }
    }

    private fun selectArticle(article: Article) {
        if (articlesListener != null) {
            articlesListener!!.openArticle(article)
        }
    }

    /**
     * Needs articlesViewViewModel set first, which onCreateView does. On a null article it logs,
     * pops this controller and returns without building anything.
     */
    private fun openArticle(root: View, adapter: ArticleListAdapter, hashtag: String?) {
        if (article == null) {
            Logger.error("ArticleDetailsViewController", "Trying to open null article")
            router.popCurrentController()
            return
        }
        ServiceHolder.instance.service?.inject(this)
        // The adapter is bound to the view model before the ArticlesView that is built on that
        // model is created.
        articlesViewViewModel.bindArticlesView(adapter)
        articlesView =
            ArticlesView(root.context, this, articlesViewViewModel, mAdvertisementFramework, false)
        articlesView?.onlineFeed = true
        articlesView?.explicitHashtag = hashtag
        root.findViewById<View>(R.id.close_button)?.setOnClickListener { _: View? -> finishCancelled() }
        (root.findViewById(R.id.articles_container) as LinearLayout).addView(articlesView)
        // Copies the mutable field into a non-null local, so the same article is used for the rest
        // of the method.
        val openedArticle = requireNotNull(article) { "Attempt to open null article" }
        // The presenter gets lambdas rather than views, so it reads the ArticlesView's current
        // article view, tools block and page preview each time it needs them.
        articlesListener = object : ArticleDetailsPresenter(
            this,
            { articlesView?.currentArticleView },
            { articlesView?.articleToolsBlock },
            dataProviderWithPreloadedData,
            { articlesView?.animatedPagePreview }) {
            override fun onRelatedArticle(article: Article) {
                navigationController.showRelatedArticle(activityRouter, article)
            }

            override fun onHomeFeedSection(section: HomeFeedSection) {
                navigationController.openHomeFeedSection(activityRouter, section)
            }

            override fun onRecommend(article: Article) {
                navigationController.recommendArticle(activityRouter, article)
            }

            // Only a successful translation is reported back to the data provider; any other
            // result only updates the badge.
            override fun onTranslationLoaded(res: Resource<Boolean>, article: Article) {
                articlesView?.setTranslationBadge(res)
                if (res is Resource.Success<*>) {
                    this@ArticleViewController.dataProviderWithPreloadedData?.onArticleAdded(article)
                }
            }
        }
        // The presenter opens the article before it is attached as the view's listener below; the
        // view opens the same article at the end of this method.
        articlesListener?.openArticle(openedArticle)
        articlesView?.onArticleSelectedListener = (object : ArticlesView.OnArticleSelectedListener {
            override fun onArticleSelected(article: Article) {
                selectArticle(article)
            }
        })
        articlesView?.listener = articlesListener
        articlesView?.pdfDocumentController = pdfDocumentController
        articlesView?.service = getService(openedArticle)
        // A missing mode defaults to TopNews, while the list adapter itself is always built in
        // SmartFlow mode.
        articlesView?.mode = (mode ?: ArticleHtmlController.ViewMode.TopNews)
        articlesView?.postTranslation = postTranslation
        articlesView?.openArticle(openedArticle)
        // Scrolls to the article's index in the adapter's source, so the opened article is the one
        // shown.
        articlesView?.scrollToPosition(adapter.indexInSource(openedArticle))
    }

    /**
     * Runs at most one counting block per controller once it has completed; until then, a later
     * `onViewInflated` schedules another.
     */
    private fun scheduleRatingPrompt() {
        // Once a counting block has run, further calls add no timer.
        if (analyticsReported) return
        timerDisposables.add(
            Completable.timer(20, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    val userProvider = AppContainer.peekInstance().userProvider
                    // The counter rises by one on each firing. The 30 check comes first, so at a
                    // count of 30 with neither flag set, only trackPurchaseStart runs. At a count
                    // of 12 with the 10 flag unset, trackStop runs. Setting each flag stops its
                    // milestone from being reported again.
                    val readCount = userProvider.incrementArticleReads()
                    if (readCount >= 30 && !userProvider.hasArticle30Reads()) {
                        getAnalyticsTracker().trackPurchaseStart()
                        userProvider.setArticle30Reads()
                    } else if (readCount >= 10 && !userProvider.hasArticle10Reads()) {
                        getAnalyticsTracker().trackStop()
                        userProvider.setArticle10Reads()
                    }
                    // Set whether or not a milestone was reported, so the read is counted at most
                    // once per controller.
                    analyticsReported = true
                }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup, savedInstanceState: Bundle?): View
    {
        // Injection must come before viewModelProvider is read below.
        AppContainer.peekInstance().appComponent.inject(this)

        // Obtained from this controller's viewModelStore using the injected factory.
        articlesViewViewModel =
            ViewModelProvider(viewModelStore, viewModelProvider).get(ArticlesViewModel::class.java)
        val root = inflater.inflate(R.layout.viewcontroller_articleview, parent, false)

        val oemParams = AppContainer.peekInstance().coreServices.oemBuildParams
        // Popup mode keeps the card's side padding, margins and corner radius; every other mode
        // removes them.
        if (!oemParams.isPopupArticleView) {
            // Force fullscreen
            root.findViewById<View?>(R.id.article_card_view_padding_left)?.visibility =
                View.GONE
            root.findViewById<View?>(R.id.article_card_view_padding_right)?.visibility =
                View.GONE
            root.findViewById<CardView?>(R.id.article_card_view_wrapper)?.apply {
                layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = 0
                (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = 0
                radius = 0f
            }
        }

        // A null provider falls back to the online feed; an `IssueFlowProvider` is replaced
        // by an `ArticleUpdateFlowSource` over its loaded articles and data.
        var sourceData = this@ArticleViewController.dataProviderWithPreloadedData
        if (sourceData == null) {
            sourceData = FlowSourceHolder.current
        } else if (sourceData is IssueFlowProvider) {
            sourceData = ArticleUpdateFlowSource(
                sourceData.savedArticles,
                sourceData.items
            )
        }
        // Written back so that openArticle's presenter and later translation callbacks use the
        // same source as the adapter.
        this@ArticleViewController.dataProviderWithPreloadedData = sourceData

        val adapter =
            ArticleListAdapter(sourceData, null, null, null, ArticleHtmlController.ViewMode.SmartFlow)
        // Loads page 0, so the adapter holds articles before openArticle asks for the opened
        // article's index.
        adapter.appendPage(0)


        val tab = getProviderCollection(sourceData)
        // Only a bookmarks collection that is not read-later gives a hashtag; every other provider
        // gives none.
        val hashtag = if (tab != null && !tab.isReadLater) tab.name else null
        openArticle(root, adapter, hashtag)
        // Opening analytics are sent only when the article is non-null and the view's context
        // resolves to an activity.
        article?.let {
            ScreenNavigator.findActivity(root.context)?.let { activity ->
                getAnalyticsTracker().openArticle(activity, it)
            }
        }
        return root
    }

    override fun onDetach(view: View) {
        // clear() disposes the view subscriptions but leaves the container usable for the next
        // attach.
        viewDisposables.clear()
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        if (articlesListener != null) {
            // The presenter is made with the view in `onCreateView`, so it is released with the
            // view, not on every pause.
            articlesListener!!.release()
        }
        super.onDestroyView(view)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Disposes any read-count timer still pending at this point; the container stays usable
        // for later scheduling.
        timerDisposables.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        // `onDismiss` runs once, when the controller closes.
        onDismiss?.run()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the article field in step with the article the user moved to, so a later
        // onCreateView on this instance opens that one.
        articlesView?.currentArticle?.let {
            article = it
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards the result to the presenter, which is null before the view has been created.
        articlesListener?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        // Each inflation schedules a timer unless a read has already been counted.
        scheduleRatingPrompt()
    }
}
