/*
 * A RecyclerView that shows a grid of stories for a collection and forwards a few feed callbacks
 * to screen navigation through the app container's theme holder. It builds nothing at
 * construction; observeViewModel must be called, and the first successful non-empty id from the
 * view model's message event creates the flow source, adapter, decoration and grid layout manager.
 * Until then collectionSource and storiesAdapter stay null, so the helpers that reach them through
 * safe calls do nothing. Bookmark toggles, collection clicks and shares come back through the
 * FeedFlowCallbacks methods, and most of those callbacks are left empty.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.article.ImageBlock
import com.evsanor.pressreader.android.core.catalog.Category
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.navigation.ActivityResultRouter
import com.evsanor.pressreader.android.opinion.Opinion
import com.evsanor.pressreader.android.publications.adapter.TopNewsPreviewFlow
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationDetailsController
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.FeedEvents
import com.evsanor.pressreader.android.reading.nativeflow.feed.BookmarksFlowSource
import com.evsanor.pressreader.android.reading.nativeflow.flows.FeedFlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowBlockListView
import com.evsanor.pressreader.android.reading.nativeflow.gridspans.createSpanLookup
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection
import com.evsanor.pressreader.android.reading.nativeflow.model.Issue
import com.evsanor.pressreader.android.reading.nativeflow.model.canBookmark
import com.evsanor.pressreader.android.reading.nativeflow.model.toggleBookmark
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.search.R
import com.evsanor.pressreader.android.search.viewmodel.PublicationDetailsViewModel
import com.evsanor.pressreader.android.view.decoration.ColumnSpacingDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Date

class OnlineStoriesView(
    private val activity: ActivityResultRouter,
    private val cid: String
) :
    RecyclerView(activity as Context), FeedFlowCallbacks {

    /**
     * Fixed collection model handed to every BookmarksFlowSource this view creates.
     */
    private val collection = Collection.createWithId("latest-news")
    /**
     * Both stay null until observeViewModel has set up the list; onArticleShared passes
     * collectionSource on even while it is still null.
     */
    private var collectionSource: BookmarksFlowSource? = null
    private var storiesAdapter: TopNewsPreviewFlow? = null

    init {
        // Lets rows scroll into the padding area instead of being clipped at it.
        clipToPadding = false
    }

    /**
     * Invoked only as the completion callback of openArticle in onArticleShared; it does nothing
     * before the adapter exists.
     */
    private fun scrollAdapterToTop() {
        storiesAdapter?.appendPage(0)
    }

    private fun showLoadError() {
        Toast.makeText(context, R.string.load_error, Toast.LENGTH_SHORT).show()
    }

    /**
     * Uses the constructor cid, not the id later delivered by the view model.
     */
    private fun openCollection(view: View?) {
        launchCollection(view, cid)
    }

    /**
     * Redraws one story after its bookmark state changes, by finding its position in the adapter's
     * source.
     */
    private fun updateArticle(article: Article?) {
        var index: Int
        storiesAdapter?.let {
            if (article != null) {
                index = it.indexInSource(article)

                // Only positions from 1 to itemCount - 1 are refreshed, so an index of 0 or a
                // negative miss is skipped; with 10 items, index 4 refreshes and index 0 does not.
                if (index > 0 && index < it.itemCount) {
                    val vh = findViewHolderForAdapterPosition(index)
                    // A holder that is on screen is rebound in place; any other case falls back to
                    // a change notification that rebinds it later.
                    if (vh is FlowItemHolder<*>) {
                        it.onBindViewHolder(vh, index)
                    } else {
                        it.notifyItemChanged(index)
                    }
                }
            }
        }
    }

    /**
     * Only RSS clicks open the collection; every other collection type is ignored here.
     */
    override fun onViewClicked(type: FeedEvents.CollectionType, view: View) {
        if (type == FeedEvents.CollectionType.RSS) {
            openCollection(view)
        }
    }

    private fun launchCollection(view: View?, cid: String?) {
        // The target screen reads the id from the "COLLECTIONS_CID" key.
        val args = Bundle().apply {
            putString("COLLECTIONS_CID", cid)
        }
        val themeHolder = AppContainer.peekInstance().themeHolder
        themeHolder.openWithTransition(
            view,
            activity.firstRouter,
            args,
            themeHolder.createPrimaryTransition(false)
        )
    }

    /**
     * Back is routed to the default screen through the first router.
     */
    override fun onBackPressed() {
        val themeHolder = AppContainer.peekInstance().themeHolder
        themeHolder.openDefault(activity.firstRouter, false, false, null)
    }

    fun observeViewModel(
        lifecycleOwner: LifecycleOwner,
        viewModel: PublicationDetailsViewModel
    ) {
        viewModel.messageEvent.observe(lifecycleOwner) { message ->
            if (message is Resource.Success<String>) {
                // This cid shadows the constructor parameter and only feeds the flow source.
                val cid = message.value
                if (cid.isNotEmpty()) {
                    // Set up the list only once, on the first non-empty collection id
                    if (adapter == null) {
                        collectionSource =
                            BookmarksFlowSource(
                                AppContainer.peekInstance().account.currentService,
                                cid,
                                collection,
                                true
                            )

                        storiesAdapter =
                            TopNewsPreviewFlow(
                                collectionSource!!,
                                PageSizer(context, 0, 0), this,
                                context.resources.getString(R.string.latest_news)
                            )

                        val isTablet = DisplayUtils.isTablet()
                        val typedValue = TypedValue()
                        // The same column resource feeds both the decoration and the grid. If it
                        // holds 3, a tablet gets 3 spacing columns and 3 spans. A phone gets 1
                        // spacing column but still 3 spans, with isTablet false passed to the span
                        // lookup.
                        context.resources.getValue(R.integer.columns, typedValue, true)
                        val columns = if (isTablet) typedValue.data else 1
                        // headerCount is passed so the spacing can account for header rows ahead
                        // of the stories.
                        addItemDecoration(ColumnSpacingDecoration(
                            columns,
                            storiesAdapter!!.headerCount
                        ))
                        val layoutManager = GridLayoutManager(context, typedValue.data)
                        layoutManager.spanSizeLookup = createSpanLookup(
                            isTablet,
                            storiesAdapter!!,
                            typedValue.data
                        )
                        this@OnlineStoriesView.layoutManager = layoutManager
                        setAdapter(storiesAdapter)
                    }

                }
            } else if (message is Resource.Failure) {
                showLoadError()
            }
        }
    }

    /**
     * Signed-in users with bookmark rights toggle the bookmark. Everyone else is sent to the
     * default screen. A null article in the first branch does nothing.
     */
    override fun onArticleViewed(article: Article?, anchor: View?) {
        val service = AppContainer.peekInstance().account.currentService
        if (service != null && canBookmark(service)) {
            article?.let {
                // The story is redrawn through the trailing callback and again on the main thread
                // once the toggle ends. On error it is also redrawn, so the row shows its current
                // state, and a load-error toast follows.
                toggleBookmark(
                    service,
                    it
                ) { updateArticle(article) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        updateArticle(article)
                    }, {
                        updateArticle(article)
                        showLoadError()
                    })
            }
        } else {
            val themeHolder = AppContainer.peekInstance().themeHolder
            themeHolder.openDefault(activity.firstRouter, false, false, null)
        }
    }

    override fun onArticleShared(article: Article?, topImage: ImageBlock?) {
        val themeHolder = AppContainer.peekInstance().themeHolder
        // The flow source is passed so the opened article can belong to this list's collection.
        themeHolder.openArticle(
            activity.firstRouter, article, topImage, null, collectionSource, null
        ) {
            scrollAdapterToTop()
        }
    }

    /**
     * From here to the end the FeedFlowCallbacks members have empty bodies, so these events have
     * no effect on this view.
     */
    override fun showEmptyState() {

    }

    override fun onNewspaperSelected(newspaperInfo: NewspaperInfo?, openOnReady: Boolean) {

    }

    override fun onHomeFeedReady() {

    }

    override fun onRetry() {

    }

    override fun onOpinionSelected(opinion: Opinion?) {

    }

    override fun onArticleClicked(mArticle: Article?, anchor: View?) {

    }

    override fun onShareArticle(article: Article?, postId: String?) {

    }

    override fun onArticleAction(article: Article?, comment: Comment?) {

    }

    override fun onRefreshed() {
    }

    override fun onLinkClicked(profileName: String?) {

    }

    override fun onSectionSelected(section: HomeFeedSection?) {

    }

    override fun onScrolledToEnd() {

    }

    override fun onSettingsOpened() {

    }

    override fun setLastArticleDisplayed(
        flowBlockListView: FlowBlockListView?,
        currentArticle: Article?
    ) {
    }

    override fun onCatalogItemSelected(category: Category?) {

    }

    override fun onArticleSaved(article: Article?) {

    }

    override fun onItemClicked(pageSet: Issue?, anchor: View?) {

    }

    /**
     * Ignored even though it carries a type and cid; only onViewClicked reacts to a collection
     * type.
     */
    override fun onIssueOpened(
        type: FeedEvents.CollectionType,
        view: View,
        cid: String?,
        title: String?,
        latestIssueDate: Date?
    ) {

    }

    override fun onCollectionSelected(
        profile: String?,
        collections: MutableList<Collection>?,
        collection: Collection?
    ) {

    }

    override fun onLoadingChanged(onlyAddInterests: Boolean) {

    }

    override fun onTagSelected(opinionTrend: String?) {

    }

    /**
     * Opening an article from this list goes through onArticleShared, which calls openArticle, not
     * through this callback.
     */
    override fun onArticleOpened(article: Article?) {

    }

}
