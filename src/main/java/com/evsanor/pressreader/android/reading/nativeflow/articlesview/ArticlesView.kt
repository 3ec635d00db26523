/*
 * Shows a horizontally snapping list of article detail views, with a toolbar for previous and
 * next, a page thumbnail preview, a tools block and an interstitial ad overlay. openArticle builds
 * the adapter, snap helper and scroll listener. The view model's LiveData streams, bound at the
 * end of init, then fill the list, swap the service, hide navigation and trigger interstitials.
 * When a page settles, onPageSelected records the navigation, swaps articleView to that holder's
 * details view, requests an ad and calls onArticleChanged, which rebinds the tools block, preview,
 * nav buttons and translation. rightToLeft, set for each opened article, flips both the layout
 * direction and which adapter index prev and next move to.
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlesview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.ads.AdItem
import com.evsanor.pressreader.android.core.ads.BannerPlacement
import com.evsanor.pressreader.android.core.ads.BannerPosition
import com.evsanor.pressreader.android.core.autotranslate.AutoTranslationRepository
import com.evsanor.pressreader.android.core.autotranslate.ViewType
import com.evsanor.pressreader.android.core.resources.LanguageCatalog
import com.evsanor.pressreader.android.core.share.ArticleActions
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.reading.nativeflow.ArticleDetailsView
import com.evsanor.pressreader.android.reading.nativeflow.views.AnimatedPagePreview
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticleToolsBlock
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController.ViewMode
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory
import com.evsanor.pressreader.android.utils.graphics.BitmapBlur
import com.evsanor.pressreader.android.view.scroll.SelectionScrollListener
import pdf.odyssey.PdfDocumentController

/**
 * The lifecycleOwner governs the four LiveData observers and is passed to every details view;
 * forcePopupArticleDetailsView picks the popup variant for every details view the host creates.
 */
class ArticlesView(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: ArticlesViewModel,
    var adViewFactory: AdViewFactory,
    private val forcePopupArticleDetailsView: Boolean = false,
) : FrameLayout(context, null) {
    interface OnArticleSelectedListener {
        fun onArticleSelected(selectedArticle: Article)
    }

    /**
     * Receives the article after each page selection that leaves a current details view, falling
     * back to the article given to openArticle when currentArticle is null.
     */
    var onArticleSelectedListener: OnArticleSelectedListener? = null
        set

    var listener: ArticleDetailsView.ArticleListener? = null
    var pdfDocumentController: PdfDocumentController? = null
    var explicitHashtag: String? = null
    var service: Service? = null
    var postTranslation: LanguageCatalog.Language? = null
    /**
     * Set by openArticle to the article's displayName; onArticleChanged applies postTranslation
     * only while the current article has this same name.
     */
    var openedArticleId: String? = null
    var onlineFeed = false
    /**
     * Set by onServiceChanged and not cleared in this class; while true, onPageSelected ignores
     * page changes and updateArticles keeps only the current article.
     */
    private var serviceChanged = false
    var currentArticle: Article? = null
    /**
     * Adapter position of the shown article, written by onArticleChanged and read by
     * onArticlesLoaded to refresh the nav buttons.
     */
    var currentArticlePosition: Int = 0

    /**
     * Taken from the opened article's layout; it reverses the list layout and swaps which adapter
     * direction next and prev move in.
     */
    private var rightToLeft = false

    var mode: ViewMode = ViewMode.TopNews
    private val postTranslations: AutoTranslationRepository =
        AppContainer.peekInstance().remoteConfig.autoTranslationRepository

    private val articlesList: RecyclerView
    val animatedPagePreview: AnimatedPagePreview
    private val toolbar: Toolbar
    private val bottomToolbar: View
    private val prevItem: MenuItem
    private val nextItem: MenuItem
    val articleToolsBlock: ArticleToolsBlock

    /**
     * Both this getter and currentView expose the same articleView.
     */
    val currentArticleView: ArticleDetailsView?
        get() = articleView

    val currentView: ArticleDetailsView?
        get() = articleView

    /**
     * The details view of the settled page; null until a page is clicked or selected, and reset to
     * null on a service change.
     */
    private var articleView: ArticleDetailsView? = null

    /**
     * The last interstitial added, kept so that a later interstitial replaces it instead of
     * stacking in the container.
     */
    private var interstitialView: View? = null

    /**
     * Adapter-facing host: it creates details views configured from this view's current fields,
     * and adopts the first clicked view as the current one.
     */
    val builder = object : ArticlesViewHost() {
        override fun getArticleDetailsView(): ArticleDetailsView {
            val articleDetailsView = if (forcePopupArticleDetailsView) {
                ArticleDetailsView.PopupArticleDetailsView(
                    context,
                    null,
                    toolbar,
                    bottomToolbar,
                    lifecycleOwner
                )
            } else {
                ArticleDetailsView(
                    context,
                    null,
                    toolbar,
                    bottomToolbar,
                    lifecycleOwner
                )
            }

            // Values are copied when the view is created, so later changes to newspaperMode,
            // explicitHashtag or listener here reach only views created afterwards.
            articleDetailsView.newspaperMode = this@ArticlesView.newspaperMode
            articleDetailsView.pdfController = this@ArticlesView.pdfDocumentController
            articleDetailsView.explicitHashtag = this@ArticlesView.explicitHashtag
            articleDetailsView.pdfController = this@ArticlesView.pdfDocumentController
            articleDetailsView.listener = this@ArticlesView.listener

            return articleDetailsView
        }

        override fun onArticleClick(view: View, position: Int) {
            viewModel.bindViewAt(view, position)

            // Only a click while no view is current adopts it; the posted call runs
            // onArticleChanged on a later UI loop pass with equal old and new positions, so the
            // preview sees direction 0.
            if (currentArticleView == null) {
                articleView = view as ArticleDetailsView
                currentArticleView?.post {
                    listener?.let { listener ->
                        onArticleChanged(
                            listener,
                            position,
                            position,
                            mode
                        )
                    }
                }
            }
        }
    }

    /**
     * Starts true and is set true again by showArticle; the next tracked page change is reported
     * as navigate and clears it, and later ones are reported as swipe.
     */
    private var navigating = true

    var newspaperMode = false

    init {
        // Inflation must come first because every lookup below reads the inflated layout, and all
        // these fields must be assigned before bindViewModel's observers can run.
        LayoutInflater.from(context).inflate(R.layout.articles_view, this)

        toolbar = findViewById(R.id.toolbar)
        bottomToolbar = findViewById(R.id.bottom_toolbar)
        articleToolsBlock = findViewById(R.id.article_tools_block)
        animatedPagePreview = findViewById(R.id.page_preview)
        articlesList = findViewById(R.id.articles)

        toolbar.inflateMenu(R.menu.articles_toolbar)

        val menu: Menu = toolbar.menu
        val nextMenuItem = menu.findItem(R.id.toolbar_btn_next)
        // The next and prev items use ImageView action views so updateMenuItem can dim and disable
        // them directly; the cast fails if the menu declares another view type.
        val nextActionView = nextMenuItem.actionView as ImageView
        nextActionView.setImageDrawable(nextMenuItem.icon)
        nextActionView.setOnClickListener { onNextClicked(it) }
        nextItem = nextMenuItem

        val prevMenuItem = menu.findItem(R.id.toolbar_btn_prev)
        val prevActionView = prevMenuItem.actionView as ImageView
        prevActionView.setImageDrawable(prevMenuItem.icon)
        prevActionView.setOnClickListener { onPrevClicked(it) }
        prevItem = prevMenuItem

        bindViewModel()
    }

    fun openArticle(article: Article) {
        openedArticleId = article.displayName
        currentArticle = article

        rightToLeft = article.getLayout()?.isRightToLeft ?: false
        animatedPagePreview.setPdfDocumentController(pdfDocumentController)
        // A value of -1 means the article is not in the view model's list; the adapter then shows
        // only this article, and onPageSelected ignores its selections.
        val insertPosition = viewModel.findArticleIndex(article)
        val emptyAdapter = insertPosition == -1

        articlesList.adapter = ArticlesAdapter(
            showCurrentOnly = emptyAdapter,
            service = service,
            currentArticle = article,
            mode = mode,
            articlesViewContract = builder,
        )

        val layoutManager = articlesList.layoutManager as LinearLayoutManager
        // With reverseLayout, adapter position 0 is laid out from the end side of the list for
        // right-to-left editions.
        layoutManager.reverseLayout = rightToLeft

        // Empties the adapter's list, or after a service change reduces it to the current article,
        // until the articles LiveData delivers.
        updateArticles(emptyList())

        val helper = LinearSnapHelper()
        // LinearSnapHelper.attachToRecyclerView throws if an OnFlingListener is already set, so a
        // helper from an earlier openArticle call is detached first.
        articlesList.onFlingListener = null
        helper.attachToRecyclerView(findViewById(R.id.articles))

        // Reports settled page changes starting from the article's index, or 0 when it was not
        // found; emptyAdapter is passed as onPageSelected's first argument.
        articlesList.addOnScrollListener(
            SelectionScrollListener(
                helper,
                if (insertPosition != -1) {
                    insertPosition
                } else {
                    0
                },
                articlesList.adapter
            ) { oldPos, newPos ->
                onPageSelected(emptyAdapter, article, oldPos, newPos)
            }
        )
    }

    /**
     * In right-to-left mode next moves to the lower adapter index, and canOpenNextArticle swaps
     * its bounds the same way before showArticle scrolls.
     */
    private fun onNextClicked(it: View) = showArticle(::canOpenNextArticle, if (rightToLeft) -1 else 1)

    private fun onPrevClicked(it: View) = showArticle(::canOpenPrevArticle, if (rightToLeft) 1 else -1)

    /**
     * Snapshots the current article as the interstitial backdrop; with no current view the bitmap
     * is null and both drawables stay empty.
     */
    private fun updatePreviewBackground() {
        val cachedBitmap: Bitmap? = articleView?.createSnapshot()

        val background = BitmapDrawable(resources, cachedBitmap)

        val view = findViewById<ImageView>(R.id.interstitial_background)
        view.background = background
        // Posting lets the sharp snapshot show first, before the blur is computed and faded over
        // it.
        view.post {
            crossfadeBackground(background, this, cachedBitmap, view)
        }
    }

    private fun crossfadeBackground(
        background: BitmapDrawable,
        view: ArticlesView,
        cachedBitmap: Bitmap?,
        imageView: ImageView,
    ) {
        val resources = view.resources
        val blurredView = cachedBitmap?.let {
            BitmapBlur.blur(
                it,
                view.context
            )
        }
        val bitmapDrawable = BitmapDrawable(
            resources,
            blurredView
        )

        val td = TransitionDrawable(
            arrayOf<Drawable>(
                background,
                bitmapDrawable
            )
        )
        // startTransition takes milliseconds, so the sharp image fades into the blurred one over
        // half a second.
        val id = 500
        td.startTransition(id)

        imageView.background = td
    }

    private fun onArticlesLoaded(articles: List<Article>) {
        updateArticles(articles)
        updateNavButtons(currentArticlePosition)
    }

    /**
     * Clearing articleView makes the next click or page selection adopt a fresh details view.
     */
    private fun onServiceChanged(newService: Service) {
        service = newService
        serviceChanged = true
        articleView = null
        setAdapterService(newService)
    }

    private fun hideNavButtons(hidden: Boolean) {
        nextItem.isVisible = !hidden
        prevItem.isVisible = !hidden
    }

    /**
     * Only a true value acts, so false leaves any visible overlay to hideOverlays; with no ad unit
     * for the article interstitial position nothing is shown.
     */
    private fun showInterstitial(show: Boolean) {
        if (!show) return
        val ad = AppContainer.peekInstance().languageState
            .getAdUnit<AdItem.InterstitialAdUnit>(BannerPlacement.ARTICLE, BannerPosition.INTERSTITIAL)
        ad?.let {
            val layout = findViewById<FrameLayout>(R.id.interstitial_container)
            // Touches outside the ad container close the overlay and are consumed, while touches
            // inside return false so the ad view still receives them.
            findViewById<View>(R.id.interstitial_overlay).setOnTouchListener { v, event ->
                val rect = Rect()
                layout.getGlobalVisibleRect(rect)

                val isOutside =
                    !rect.contains(event.rawX.toInt(), event.rawY.toInt())
                if (isOutside) {
                    hideOverlays()
                }
                isOutside
            }
            interstitialView?.let { layout.removeView(it) }
            // Pre-load hides both toolbars and shows the blurred backdrop with a spinner, ready
            // swaps the spinner for the ad and its close button, and failure restores the
            // toolbars; index 0 places the ad beneath other children of the container.
            layout.addView(
                adViewFactory.buildInterstitial(
                    context,
                    ad,
                    onPreLoadAction = {
                        bottomToolbar.visibility = View.GONE
                        toolbar.visibility = View.GONE
                        updatePreviewBackground()
                        findViewById<View>(R.id.interstitial_overlay).visibility = View.VISIBLE
                        findViewById<View>(R.id.interstitial_progress).visibility = View.VISIBLE
                        findViewById<View>(R.id.interstitial_close).setOnClickListener { hideOverlays() }
                    },
                    onReadyAction = {
                        findViewById<View>(R.id.interstitial_progress).visibility = View.GONE

                        layout.visibility = View.VISIBLE
                        findViewById<View>(R.id.interstitial_close).visibility = View.VISIBLE
                    },
                    onFailAction = {
                        hideOverlays()
                    }
                ).also { interstitialView = it }, 0
            )
        }
    }

    /**
     * Syncs all the reading chrome to currentArticleView, and returns without changes when there
     * is none.
     */
    private fun onArticleChanged(
        articleListener: ArticleDetailsView.ArticleListener,
        oldPosition: Int,
        newPosition: Int,
        mode: ViewMode
    ) {
        val view = currentArticleView ?: return
        currentArticle = view.article
        currentArticlePosition = newPosition

        val service = viewModel.findServiceForArticle(currentArticle)

        animatedPagePreview.setOnClickListener { articleListener.onHighlight(currentArticle) }
        currentArticleView?.setupCoordinator(toolbar)
        // The callbacks read currentArticle when tapped, so they act on whichever article is
        // current then, while service stays the one captured here.
        articleToolsBlock.bind(currentArticle, onlineFeed, service, object :
            ArticleToolsBlock.ToolsCallbacks {
            override fun onSave() {
                ArticleActions.shareArticle(
                    ScreenNavigator.findActivity(context),
                    service,
                    currentArticle,
                )
            }

            override fun onBookmark() {
                articleListener.onCommentsOpen(currentArticle)
            }

            override fun onNote() {
                articleListener.onShare(currentArticle)
            }

            override fun onMore(anchor: View) {
                articleListener.onOpenArticle(
                    currentArticle,
                    anchor.x.toInt(),
                    anchor.y.toInt(),
                    anchor,
                    false
                )
            }

            override fun onPurchase() {
                articleListener.onBookmarkToggle(currentArticle)
            }
        })

        // Example: moving from adapter position 2 to 3 gives 1, which animatePreview treats as a
        // forward move, while the click path passes equal positions and gives 0.
        val direction = newPosition - oldPosition
        if (service != null) {
            animatePreview(direction, view.article, service, mode)
        }

        updateNavButtons(newPosition)

        // A translation chosen for the opened article takes precedence and skips the automatic
        // lookup below; other articles fall through to it.
        openedArticleId?.let {
            if (it == currentArticle?.displayName && postTranslation != null) {
                currentArticleView?.setTranslation(postTranslation!!)
                return
            }
        }
        // Automatic translation is only looked up in TextView mode, keyed on the original language.
        if (mode == ViewMode.TextView) {
            postTranslations.findTranslationTarget(
                currentArticle?.originalLanguage,
                ViewType.ARTICLE_DETAILS
            )
                ?.let { currentArticleView?.setTranslation(it) }
        }
    }

    private fun onPageSelected(
        wasNavigating: Boolean,
        article: Article,
        oldPosition: Int,
        newPosition: Int,
    ) {
        // Selections are ignored while the adapter shows only the opened article, and after any
        // service change.
        if (wasNavigating || serviceChanged) return
        currentArticle?.let { currentArticle ->
            val movedBy = if (newPosition > oldPosition) "left" else "right"
            if (!navigating) {
                viewModel.trackArticleNavigation("swipe", movedBy, currentArticle)
            } else {
                viewModel.trackArticleNavigation("navigate", movedBy, currentArticle)
                navigating = false
            }
        }

        // The outgoing view is paused before articleView is replaced; if the new position has no
        // laid-out holder, articleView becomes null and the resume and listener call are skipped.
        currentArticleView?.pauseReading()
        articleView =
            (articlesList.findViewHolderForAdapterPosition(newPosition) as? ArticlesAdapter.ArticleViewHolder)?.detailsView
        // Prefers displayName, then url, then the hash of the lead text; with no current article
        // the chain yields the string 0.
        val trackingId = currentArticle?.displayName ?: currentArticle?.url
        ?: (currentArticle?.lead?.toString()?.hashCode() ?: 0).toString()
        viewModel.loadAdvertisement(trackingId)

        listener?.let { onArticleChanged(it, oldPosition, newPosition, mode) }
        currentArticleView?.let {
            it.resumeReading()
            onArticleSelectedListener?.onArticleSelected(currentArticle ?: article)
        }
    }

    private fun updateMenuItem(menuItem: MenuItem, enabled: Boolean) {
        (menuItem.actionView as ImageView).run {
            isEnabled = enabled
            // 0xFF is full opacity and 0x7F roughly half, which marks a disabled arrow.
            imageAlpha = if (enabled) 0xFF else 0x7F
        }
    }

    /**
     * Scrolls one step from the first visible position, which with snapping is the settled page.
     * Example: left to right, first visible 3 of 5 items, next scrolls to 4; setting navigating
     * makes the resulting selection log as navigate.
     */
    private fun showArticle(
        isPositionValid: (Int) -> Boolean,
        nextArticleDirection: Int,
    ) {
        if (currentArticle != null) {
            val layoutManager = articlesList.layoutManager as LinearLayoutManager
            val firstPosition = layoutManager.findFirstVisibleItemPosition()

            if (isPositionValid(firstPosition)) {
                navigating = true
                articlesList.smoothScrollToPosition(firstPosition + nextArticleDirection)
            }
        }
    }

    /**
     * Rebuilds the adapter list in place and notifies a full change; showCurrentOnly, once true,
     * is never turned back off here.
     */
    private fun updateArticles(newArticles: List<Article>) {
        (articlesList.adapter as? ArticlesAdapter)?.run {
            articles.clear()

            val current = this@ArticlesView.currentArticle
            if (serviceChanged && current != null) {
                articles.add(current)
                currentArticle = current
            } else {
                articles.addAll(newArticles)
            }

            showCurrentOnly = showCurrentOnly || serviceChanged
            notifyDataSetChanged()
        }
    }

    private fun updateNavButtons(position: Int) {
        updateMenuItem(prevItem, canOpenPrevArticle(position))
        updateMenuItem(nextItem, canOpenNextArticle(position))
    }

    private fun animatePreview(
        direction: Int,
        article: Article,
        service: Service,
        mode: ViewMode
    ) {
        val source = article.source
        // The preview animates when there is no direction, as on the first show, when it is
        // hidden, or when the bottom toolbar's translationY is positive.
        val toolbarVisible = bottomToolbar.translationY > 0
        // With no source, or with ads enabled for this mode, the preview is hidden instead of
        // loading a thumbnail.
        if (source != null && !viewModel.isAdsEnabledFor(mode)) {

            val showAnimation =
                direction == 0 || (animatedPagePreview.visibility == View.GONE || toolbarVisible)

            if (currentArticle?.altLayout != null) {
                // direction > 0 marks a forward move, and the last argument is true only when none
                // of the animation cases hold.
                animatedPagePreview.loadPage(
                    article,
                    source.getThumbnailUrl(service, article.altLayout.number),
                    direction > 0,
                    !showAnimation
                )
            }
        } else {
            animatedPagePreview.hideAnimated()
        }
    }

    private fun canOpenNextArticle(position: Int) =
        if (rightToLeft) hasPreviousPosition(position) else hasNextPosition(position)

    /**
     * Example with 5 items: previous is possible from positions 1 to 4 and next from 0 to 3; with
     * no items, or with -1 from the layout manager, both checks are false.
     */
    private fun hasPreviousPosition(position: Int) =
        position > 0 && position < (articlesList.adapter?.itemCount ?: 0)

    private fun hasNextPosition(position: Int) =
        position >= 0 && position < (articlesList.adapter?.itemCount ?: 0) - 1

    /**
     * The mirror of canOpenNextArticle, so prev and next always test opposite bounds.
     */
    private fun canOpenPrevArticle(position: Int) =
        if (rightToLeft) hasNextPosition(position) else hasPreviousPosition(position)

    /**
     * Restores the reading chrome after an interstitial closes, fails or is dismissed by an
     * outside touch.
     */
    private fun hideOverlays() {
        findViewById<View>(R.id.interstitial_overlay).visibility = View.GONE
        findViewById<View>(R.id.interstitial_close).visibility = View.GONE
        findViewById<View>(R.id.interstitial_progress).visibility = View.GONE
        findViewById<View>(R.id.interstitial_container).visibility = View.GONE
        bottomToolbar.visibility = View.VISIBLE
        toolbar.visibility = View.VISIBLE
    }

    private fun setAdapterService(theService: Service) {
        (articlesList.adapter as? ArticlesAdapter)?.run {
            service = theService
        }
    }

    /**
     * Each observer is tied to lifecycleOwner, so LiveData delivers updates only while that owner
     * is at least started.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun bindViewModel() {
        viewModel.articles.observe(lifecycleOwner, { onArticlesLoaded(it) })
        viewModel.service.observe(lifecycleOwner, { onServiceChanged(it) })
        viewModel.articleMissing.observe(lifecycleOwner, { hideNavButtons(it) })
        viewModel.adRequired.observe(lifecycleOwner, { ad -> showInterstitial(ad) })
    }

    /**
     * Jumps without the smooth scroll used by the nav buttons, so navigating is not set for this
     * move.
     */
    fun scrollToPosition(position: Int) = articlesList.scrollToPosition(position)

    fun setTranslationBadge(resource: Resource<Boolean>) {
        currentArticleView?.setTranslationBadge(resource)
    }

    fun getTopToolbar(): Toolbar {
        return toolbar
    }
}
