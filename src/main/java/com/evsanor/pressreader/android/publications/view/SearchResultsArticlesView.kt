/*
 * Shows article search results in a themed grid and routes what the user does in it to the app's
 * navigators. bind() is the entry point: it builds the adapter, sets up the grid, restores the
 * saved scroll position and subscribes to the view model's section and status data. It also
 * creates an ArticleActionsController that handles article opening, translation and tools.
 * FeedFlowCallbacks events from the adapter go to that controller, to ThemeHolder navigation or to
 * the search tab listener. Removing the subscriptions is kept in onClear, which
 * onDetachedFromWindow runs once after saving the scroll state.
 */
package com.evsanor.pressreader.android.publications.view

import android.animation.AnimatorSet
import android.content.Context
import android.os.Parcelable
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Router
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.catalog.Category
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.createCategoryFilter
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.article.ImageBlock
import com.evsanor.pressreader.android.core.resources.LanguageCatalog
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.mylibrary.IssueOpenRequest
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper
import com.evsanor.pressreader.android.navigation.ActivityResultRouter
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.onboarding.animation.ScaleFadeAnimator
import com.evsanor.pressreader.android.opinion.Opinion
import com.evsanor.pressreader.android.publications.adapter.ArticleSelectionListener
import com.evsanor.pressreader.android.publications.adapter.SearchArticlesAdapter
import com.evsanor.pressreader.android.publications.adapter.SearchPagerAdapter
import com.evsanor.pressreader.android.publications.adapter.SearchResultsArticlesAdapter
import com.evsanor.pressreader.android.reading.nativeflow.ArticleActionsController
import com.evsanor.pressreader.android.reading.nativeflow.dialog.LanguageDialog
import com.evsanor.pressreader.android.reading.nativeflow.flows.FeedFlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowBlockListView
import com.evsanor.pressreader.android.reading.nativeflow.gridspans.createSpanLookup
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.FeedEvents
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection
import com.evsanor.pressreader.android.reading.nativeflow.model.Issue
import com.evsanor.pressreader.android.reading.nativeflow.view.model.ItemKey
import com.evsanor.pressreader.android.reading.nativeflow.feed.BaseFeed
import com.evsanor.pressreader.android.reading.nativeflow.feed.ProfileFeedProvider
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import com.evsanor.pressreader.android.search.SearchQuery
import com.evsanor.pressreader.android.searchresults.R
import com.evsanor.pressreader.android.search.viewmodel.SearchViewModel
import com.evsanor.pressreader.android.f2.j.groupRowsByTop
import com.evsanor.pressreader.android.view.bindStatus
import com.evsanor.pressreader.android.view.decoration.GridItemDecoration
import java.lang.ref.WeakReference
import java.util.Date

/**
 * The activity is used both as the Context, wrapped in the app theme before the FrameLayout is
 * built, and as the source of firstRouter and secondRouter for navigation.
 */
class SearchResultsArticlesView(private val activity: ActivityResultRouter) :
    FrameLayout(wrapContext(activity as Context)), FeedFlowCallbacks {

    /**
     * Marker rows for the adapter that are told apart only by getType(). The item id comes from
     * the instance's hash code, so separate instances usually get different ids, and no token is
     * carried.
     */
    class HeaderItem : ListItem {
        override fun getItemId() = hashCode().toLong()
        override fun getToken(): String? = null
        override fun getType() = 19
    }

    class FooterItem : ListItem {
        override fun getItemId() = hashCode().toLong()
        override fun getToken(): String? = null
        override fun getType() = 21
    }

    class SpacerItem : ListItem {
        override fun getItemId() = hashCode().toLong()
        override fun getToken(): String? = null
        override fun getType() = 27
    }

    class LoadingItem : ListItem {
        override fun getItemId() = hashCode().toLong()
        override fun getToken(): String? = null
        override fun getType() = 20
    }

    class EmptyItem : ListItem {
        override fun getItemId() = hashCode().toLong()
        override fun getToken(): String? = null
        override fun getType() = 22
    }

    /**
     * These are weak references, so get() can return null after the view model, owner or listener
     * is gone; every use below allows for that.
     */
    private var viewModelRef = WeakReference<SearchViewModel>(null)
    private var lifecycleOwnerRef = WeakReference<LifecycleOwner>(null)
    private var searchPagerListenerRef = WeakReference<ArticleSelectionListener>(null)

    private lateinit var loadingStatusView: SearchResultsAllStatusView
    private lateinit var itemsRecycler: RecyclerView

    private var adapter: SearchResultsArticlesAdapter? = null
    private var flowView: ArticleActionsController? = null
    /**
     * This must be set before bind(). It picks the adapter mode, which status LiveData is
     * observed, the scroll-state key and the value posted on scroll.
     */
    var showingAllResults = false

    /**
     * When set, this router is used instead of the activity's router for section, details and
     * catalog navigation.
     */
    var currentRouter: Router? = null

    /**
     * bind() fills this with the teardown for what it registered. It is cleared after its single
     * run on detach.
     */
    var onClear: (() -> Unit)? = null

    init {
        // The inflater uses the themed context again, so the inflated views get the app style even
        // though the FrameLayout's context is already wrapped.
        val rootView = LayoutInflater.from(wrapContext(context))
            .inflate(R.layout.search_results_recycler, this)
        rootView?.let {
            loadingStatusView = it.findViewById(R.id.search_results_articles_loading_status_view)
            itemsRecycler = it.findViewById(R.id.search_results_articles_items_view)
        }
        // With clipToPadding off, children can draw into the padding area.
        clipToPadding = false
    }

    private fun refreshAdapter() {
        // Only the row the user last clicked is redrawn, for example after coming back from an
        // opened article, instead of the whole list.
        adapter?.let { it.notifyItemChanged(it.lastClickedPosition) }
    }

    private fun animateItemInserted(recyclerView: RecyclerView, positionStart: Int, itemCount: Int) {
        // If no child views are laid out yet, there is nothing to animate.
        if (recyclerView.childCount == 0) return
        val set = AnimatorSet()
        val animator = createInsertAnimator(recyclerView, positionStart, itemCount)
        val defaultDuration = if (animator.childAnimations.size > 0) {
            animator.childAnimations.first().duration + animator.childAnimations.first().startDelay
        } else 0L
        set.play(animator)
        set.start()
    }

    private fun createInsertAnimator(
        recyclerView: RecyclerView,
        positionStart: Int,
        itemCount: Int
    ): AnimatorSet {
        // The inserted range is grouped into rows of views that share a top edge, so each visual
        // grid row animates as one unit.
        val views = recyclerView.groupRowsByTop(
            positionStart, itemCount
        ) as Array<Array<View?>>
        return ScaleFadeAnimator(0.6f, 0f, 0.6f, 0f, 0f, 0f)
            .createAnimatorSet(views, 150)
    }

    private fun setupFlowView() {
        // The controller is created again on each bind() and released by onClear. Its listener
        // turns reader events into navigation.
        flowView = ArticleActionsController(context)
        flowView?.setService(AppContainer.peekInstance().account.currentService)
        flowView?.setListener(object : ArticleActionsController.ArticleActionsListener {
            override fun onOpinion(opinion: Opinion?) {
            }

            override fun getMode(): ArticleHtmlController.ViewMode =
                ArticleHtmlController.ViewMode.Search

            override fun onSearchOpen(query: SearchQuery?) {
            }

            override fun getSharedObject(): Any? = null

            // The article's source issue must be present, because the !! throws otherwise. Its
            // newspaper id and date identify the issue, which opens full screen through the
            // hosting BaseActivity.
            override fun onArticleOpened(article: Article?) {
                if (article == null) return
                val issue = article.source!!
                val info = NewspaperInfo.of(issue.newspaperId, null)
                info.date = issue.date
                OpenNewspaperHelper.openWithRequest(
                    ScreenNavigator.findActivity(context) as BaseActivity,
                    IssueOpenRequest.Builder(info).setFullscreen(true)
                )
            }

            override fun onSearchResult(query: SearchQuery?) {
            }

            // A click shows the language picker for the article. Choosing a translation reopens
            // the article through openArticle with no top image.
            override fun onArticleClick(article: Article?, view: View?) {
                val dialog = LanguageDialog(context, null).setArticle(article).setFlowType(mode)
                // Reopens the article in the chosen translation
                dialog.setListener { translation ->
                    openArticle(article, null, translation)
                }.show()
            }

            override fun onArticleDeleted(article: Article?) {
            }

            // The count itself is not used. The adapter is only told which article id changed.
            override fun onCommentsCountChanged(articleId: String?, commentCount: Int) {
                if (articleId == null) return
                adapter?.updateArticle(articleId)
            }
        })
    }

    /**
     * For every inserted range, a one-shot pre-draw listener runs the insert animation just before
     * the next frame.
     */
    private fun attachInsertObserver(adapter: RecyclerView.Adapter<*>?, recyclerView: RecyclerView) {
        adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                recyclerView.viewTreeObserver
                    ?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            // The listener removes itself first, so it runs for one frame only and
                            // later draws are not changed.
                            recyclerView.viewTreeObserver.removeOnPreDrawListener(this)
                            if (recyclerView.visibility == View.VISIBLE) {
                                animateItemInserted(recyclerView, positionStart, itemCount)
                            }
                            // Returning false cancels this draw pass, so the new rows are not
                            // shown once in their final state before the animation starts.
                            return false
                        }
                    })
            }

        })

    }

    private fun getViewStateKey() : String {
        // The key is "articlesTabtrue" in all-results mode and "articlesTabfalse" otherwise, so
        // the two modes keep separate scroll positions in the view model.
        return "articlesTab$showingAllResults"
    }

    /**
     * Call this once the view is inflated and showingAllResults is set. The references passed in
     * are kept only weakly.
     */
    fun bind(
        lifecycleOwner: LifecycleOwner,
        viewModel: SearchViewModel,
        searchPagerSeeAllListener: ArticleSelectionListener,
    ) {
        viewModelRef = WeakReference(viewModel)
        lifecycleOwnerRef = WeakReference(lifecycleOwner)
        searchPagerListenerRef = WeakReference(searchPagerSeeAllListener)
        val gridSizer = PageSizer(wrapContext(context), 0, 0)
        adapter = SearchResultsArticlesAdapter(
            gridSizer,
            this,
            viewModel,
            lifecycleOwner,
            showingAllResults
        ).also {
            attachInsertObserver(it, itemsRecycler)
        }
        // Tablets use the column count from the custom_columns_count resource; other devices use
        // one column for the item decoration.
        val isGridOptimized = DisplayUtils.isTablet()
        val typedValue = TypedValue()
        // With resolveRefs set to true, any resource reference is followed, so typedValue.data
        // holds the final integer.
        context.resources.getValue(R.integer.custom_columns_count, typedValue, true)
        val numColumns = if (isGridOptimized) typedValue.data else 1

        for (idx in 0 until itemsRecycler.itemDecorationCount) {
            itemsRecycler.removeItemDecorationAt(idx)
        }
        itemsRecycler.addItemDecoration(GridItemDecoration(numColumns))

        val layoutManager = GridLayoutManager(context, typedValue.data)
        layoutManager.spanSizeLookup = createSpanLookup(isGridOptimized, adapter!!, typedValue.data)
        itemsRecycler.layoutManager = layoutManager
        // The scroll position saved on the last detach under this mode's key is restored. It is
        // null on a first bind.
        val savedState : Parcelable? = viewModelRef.get()?.viewStates?.get(getViewStateKey())

        layoutManager.onRestoreInstanceState(savedState)
        val scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only vertical movement posts an event. The value posted says which mode,
                // all-results or articles-only, is scrolling.
                if (dy != 0) {
                    viewModelRef.get()?.scrollEvent?.value = showingAllResults
                }
            }
        }
        itemsRecycler.addOnScrollListener(scrollListener)
        // On reset, the scroll listener is removed while jumping back to the top, so that
        // programmatic jump posts no scroll event. It is added back afterwards.
        adapter?.setOnResetListener {
            itemsRecycler.removeOnScrollListener(scrollListener)
            // The jump to the top happens only while the layout manager is attached to a window.
            if (layoutManager.isAttachedToWindow) {
                itemsRecycler.scrollToPosition(0)
            }
            itemsRecycler.addOnScrollListener(scrollListener)
        }

        itemsRecycler.adapter = adapter
        val sectionObserver = Observer<HomeFeedSection> {
            onSectionChanged(it)
        }
        viewModel.homeFeedSection.observe(lifecycleOwner, sectionObserver)
        val articlesAvailableObserver = Observer<Resource<Boolean>> { result ->
            if (result != null) {
                result.bindStatus(
                    loadingStatusView,
                    context.resources.getString(R.string.search_articles_empty_message)
                )
            }
        }
        // The all-results mode follows the combined status of every search, and the articles mode
        // follows only the articles status. The status view shows the articles-empty message in
        // both.
        if (showingAllResults) {
            viewModel.combinedSearchStatus.observe(lifecycleOwner, articlesAvailableObserver)
        } else {
            viewModel.articlesStatus.observe(lifecycleOwner, articlesAvailableObserver)
        }
        setupFlowView()
        // A tap on the status view's button asks the view model to retry the pending search.
        loadingStatusView.button.setOnClickListener {
            onRetryClick(it)
        }
        // The lambda captures this bind's listener and observers, so it removes exactly those
        // instances. It reads showingAllResults again when it runs, so that flag must not change
        // between bind() and clear for the matching observer to be removed.
        onClear = {
            flowView?.release()
            itemsRecycler.removeOnScrollListener(scrollListener)
            viewModelRef.get()?.homeFeedSection?.removeObserver(sectionObserver)
            if (showingAllResults) {
                viewModelRef.get()?.combinedSearchStatus?.removeObserver(articlesAvailableObserver)
            } else {
                viewModelRef.get()?.articlesStatus?.removeObserver(articlesAvailableObserver)
            }
        }
    }

    private fun onSectionChanged(section: HomeFeedSection?) {
        // After a section is handled, the LiveData is set to null. The observer then gets that
        // null and ignores it, so the section is not opened again when observation resumes.
        if (section != null) {
            onSectionSelected(section)
            // Consume the event so it is not delivered again
            viewModelRef.get()?.homeFeedSection?.value = null
        }
    }

    private fun onRetryClick(v: View) {
        viewModelRef.get()?.retryPendingSearch()
    }

    /**
     * The trailing false, false arguments separate this path from onArticleViewed, which passes
     * false, true.
     */
    override fun onArticleClicked(article: Article?, anchor: View?) {
        flowView?.openArticle(article, 0, 0, anchor, false, false)
    }

    override fun onViewClicked(type: FeedEvents.CollectionType, view: View) {
    }

    override fun onSectionSelected(section: HomeFeedSection?) {
        // Only types 6 and 7 do anything here; type 4 and any other value, including a null
        // section, are ignored.
        when (section?.type) {
            // Profile section, its id ends with the profile id after "_"
            7 -> {
                // The profile id is the second part of the id split on "_". For example,
                // "profile_42" gives 42. parts[1] must exist and parse as a Long, otherwise this
                // throws.
                val parts = section!!.id.split("_".toRegex()).toTypedArray()
                val service = AppContainer.peekInstance().account.currentService!!
                val profileId = parts[1].toLong()
                val profileInfo = ItemKey(profileId, section.name)
                addDataProvider(ProfileFeedProvider(service, profileInfo))
            }

            6 -> {
                // Navigation uses currentRouter if one is set, and otherwise the activity's second
                // router.
                AppContainer.peekInstance().themeHolder.openSection(
                    currentRouter ?: activity.secondRouter,
                    section
                )
            }

            4 -> {
            }

            else -> {
            }
        }
    }

    override fun onArticleSaved(article: Article?) {
        AppContainer.peekInstance().themeHolder.openArticleDetails(
            currentRouter ?: activity.secondRouter,
            article
        )
    }

    override fun onIssueOpened(
        type: FeedEvents.CollectionType,
        view: View,
        cid: String?,
        title: String?,
        latestIssueDate: Date?
    ) {
        // Each search collection type selects its matching tab on the pager listener. Other types
        // are ignored.
        when (type) {
            FeedEvents.CollectionType.SEARCH_PUBLICATIONS ->
                searchPagerListenerRef.get()?.onItemSelected(SearchPagerAdapter.SearchTab.Publications)

            FeedEvents.CollectionType.SEARCH_STORIES ->
                searchPagerListenerRef.get()?.onItemSelected(SearchPagerAdapter.SearchTab.Articles)

            FeedEvents.CollectionType.SEARCH_INTERESTS ->
                searchPagerListenerRef.get()?.onItemSelected(SearchPagerAdapter.SearchTab.Interests)

            FeedEvents.CollectionType.SEARCH_BOOKS ->
                searchPagerListenerRef.get()?.onItemSelected(SearchPagerAdapter.SearchTab.Books)

            else -> {
            }
        }
    }

    fun addDataProvider(dataProvider: BaseFeed?) {
        // do nothing
    }

    override fun onCatalogItemSelected(category: Category) {
        // The filter is built from the category and sorted by rating.
        val filter = createCategoryFilter(category, NewspaperFilter.SortOrder.Rate)
        // A filter counts as non-empty when any of keyword, category or country is set. The two
        // flag arguments below then get that value and its opposite.
        val filterNotEmpty =
            filter.filterKeyword != null || filter.category != null || filter.country != null
        // Without currentRouter, the router is looked up from this view's context.
        val router = currentRouter ?: ScreenNavigator.findRouter(context)
        AppContainer.peekInstance().themeHolder.openFilteredWithFlags(router, filter, filterNotEmpty, !filterNotEmpty)
    }

    override fun onItemClicked(pageSet: Issue?, anchor: View?) {
        flowView?.openSmartArticle(pageSet, anchor, 0, 0)
    }

    override fun onArticleShared(article: Article?, topImage: ImageBlock?) {
        // Sharing opens the article in the reader with its top image and no translation.
        openArticle(article, topImage, translation = null)
    }

    private fun openArticle(
        article: Article?,
        topImage: ImageBlock?,
        translation: LanguageCatalog.Language?
    ) {
        // The reader opens on the activity's first router. It gets a SearchArticlesAdapter that
        // shares this view's weak owner and view model references, and its close callback redraws
        // the last clicked row.
        AppContainer.peekInstance().themeHolder.openArticle(
            activity.firstRouter,
            article,
            topImage,
            SearchArticlesAdapter(
                AppContainer.peekInstance().account.currentService, lifecycleOwnerRef, viewModelRef
            ),
            null,
            translation
        ) {
            openArticleClosed()
        }
        // The sound setting follows showingAllResults each time an article is opened from here.
        AppContainer.peekInstance().permissionsAdapter.setSoundEnabled(
            showingAllResults
        )
    }


    private fun openArticleClosed() {
        refreshAdapter()
    }

    override fun onShareArticle(article: Article?, postId: String?) {
        flowView?.showArticleTools(article, postId)
    }

    override fun onArticleOpened(article: Article?) = Unit
    override fun onHomeFeedReady() = Unit
    override fun onScrolledToEnd() = Unit
    override fun showEmptyState() = Unit
    override fun onSettingsOpened() = Unit
    override fun onLoadingChanged(onlyAddInterests: Boolean) = Unit
    override fun onArticleAction(article: Article?, comment: Comment?) = Unit
    override fun onCollectionSelected(profile: String?, collections: List<Collection>?, collection: Collection?) = Unit
    override fun onLinkClicked(profileName: String?) = Unit
    override fun onArticleViewed(article: Article?, anchor: View?) {
        // This is the same call as onArticleClicked except for the last argument, which is true
        // here.
        flowView?.openArticle(article, 0, 0, anchor, false, true)
    }

    override fun onRetry() = Unit
    override fun onOpinionSelected(opinion: Opinion?) {

    }

    override fun onTagSelected(opinionTrend: String?) = Unit

    override fun setLastArticleDisplayed(flowBlockListView: FlowBlockListView?, currentArticle: Article?) = Unit

    override fun onBackPressed() {
        // Back navigation goes to the home screen on the activity's first router.
        AppContainer.peekInstance().themeHolder.openHome(activity.firstRouter, false, false, null)
    }

    override fun onRefreshed() {
    }

    override fun onNewspaperSelected(newspaperInfo: NewspaperInfo?, openOnReady: Boolean) {
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The order matters here: the adapter is detached first, then the scroll state is saved
        // under the current key, and only then does onClear remove observers and release the
        // controller.
        adapter?.detachFromRecyclerView(itemsRecycler)
        viewModelRef.get()?.let {
            it.viewStates?.set(getViewStateKey(), itemsRecycler.layoutManager?.onSaveInstanceState())
        }
        onClear?.invoke()
        // Setting onClear to null makes a second detach skip the teardown until bind() sets it
        // again.
        onClear = null
    }

    companion object {
        /**
         * Every context used by this view goes through this wrapper, so its views take the
         * PressReaderMain style whatever the caller's theme.
         */
        fun wrapContext(context: Context): ContextThemeWrapper =
            ContextThemeWrapper(context, R.style.PressReaderMain)
    }
}
