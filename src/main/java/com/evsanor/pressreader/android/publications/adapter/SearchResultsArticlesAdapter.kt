package com.evsanor.pressreader.android.publications.adapter

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.article.ImageBlock
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.models.Interest
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper
import com.evsanor.pressreader.android.publications.model.ArticlesSearchResult
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.FeedEvents
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.InterestsItem
import com.evsanor.pressreader.android.reading.nativeflow.flows.FeedFlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.flows.ForwardingFlowListener
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import com.evsanor.pressreader.android.search.viewmodel.SearchViewModel
import java.lang.ref.WeakReference
import java.util.Date

/**
 * Article rows of the search results, in the reading flow's article cells. The rows follow
 * SearchViewModel.articlesSearchResult: a result starting at offset 0 is a new search and replaces
 * the rows, a later offset is the next page and is appended. Scrolling near the end asks the view
 * model for the next page. The All tab (showingAllResults) starts with the interests found
 * (SEARCH_INTERESTS header and carousel, whose tap opens the interest's section) and puts a "see
 * all" header before the articles.
 */
class SearchResultsArticlesAdapter(
    pageSizer: PageSizer,
    listener: FeedFlowCallbacks,
    private val viewModel: SearchViewModel,
    lifecycleOwner: LifecycleOwner,
    private val showingAllResults: Boolean
) : ArticleListAdapter(
    SearchArticlesAdapter(
        AppContainer.peekInstance().account.currentService,
        WeakReference(lifecycleOwner),
        WeakReference(viewModel)
    ),
    AppContainer.peekInstance().readingFlow,
    OpenedArticleListener(listener),
    null,
    pageSizer,
    ArticleHtmlController.ViewMode.Search,
    false,
    null,
    null,
    null
) {

    // Set through SearchResultsArticlesAdapterBinder.
    @JvmField
    var booksRepository: BookService? = null

    @JvmField
    var openBookHelper: OpenBookHelper? = null

    /** Row of the article opened last, refreshed when the article screen closes. */
    var lastClickedPosition = RecyclerView.NO_POSITION

    private var onResetListener: (() -> Unit)? = null

    /** Set when a page brought no new articles; a new search clears it. */
    private var endReached = false

    private val resultObserver = Observer<Resource<ArticlesSearchResult>> { onSearchResult(it) }

    /** The All tab's interest rows, kept at the head of the rows. */
    private var interestRows: List<ListItem> = emptyList()

    private val interestsObserver = Observer<Resource<List<Interest>>> { onInterestsResult(it) }

    init {
        (flowConfig as OpenedArticleListener).onOpened = { lastClickedPosition = indexOfArticle(it) }
        viewModel.articlesSearchResult.observe(lifecycleOwner, resultObserver)
        if (showingAllResults) {
            viewModel.interestsSearchResult.observe(lifecycleOwner, interestsObserver)
        }
    }

    /** Called after the rows were replaced by a new search. */
    fun setOnResetListener(listener: () -> Unit) {
        onResetListener = listener
    }

    /** Rebinds the row of the article with this root article id (ArticleActionsController passes it). */
    fun updateArticle(articleId: String) {
        val index = items.indexOfFirst { (it.item as? ArticleBlock)?.article?.getRootArticleId() == articleId }
        if (index >= 0) {
            notifyItemChanged(index)
        }
    }

    /** Stops following the view model when the list leaves the screen. */
    fun detachFromRecyclerView(recyclerView: RecyclerView) {
        viewModel.articlesSearchResult.removeObserver(resultObserver)
        viewModel.interestsSearchResult.removeObserver(interestsObserver)
        release()
    }

    override fun requestPage(withFooter: Boolean, addOnly: Boolean) {
        if (!isLoading && !endReached && items.isNotEmpty()) {
            setLoading(true)
            viewModel.requestMoreArticles()
        }
    }

    private fun onSearchResult(result: Resource<ArticlesSearchResult>?) {
        when (result) {
            is Resource.Success -> {
                val found = result.value.items.orEmpty()
                if (result.value.startOffset == 0) {
                    clearItems()
                    items.addAll(interestRows)
                    endReached = false
                    if (showingAllResults && found.isNotEmpty()) {
                        items.add(ListItem(FeedEvents(FeedEvents.CollectionType.SEARCH_STORIES)))
                    }
                    items.addAll(arrangeItems(toFlowItems(found)))
                    notifyDataSetChanged()
                    onResetListener?.invoke()
                } else {
                    val page = arrangeItems(toFlowItems(found.subList(minOf(result.value.startOffset, found.size), found.size)))
                    endReached = page.isEmpty()
                    val start = items.size
                    items.addAll(page)
                    notifyItemRangeInserted(start, page.size)
                }
                setLoading(false)
            }
            is Resource.Empty -> {
                clearItems()
                items.addAll(interestRows)
                notifyDataSetChanged()
                setLoading(false)
            }
            is Resource.Failure -> setLoading(false)
            else -> {}
        }
    }

    private fun onInterestsResult(result: Resource<List<Interest>>?) {
        val found = result?.data.orEmpty()
        items.removeAll(interestRows)
        interestRows = if (found.isEmpty()) emptyList() else listOf(
            ListItem(FeedEvents(FeedEvents.CollectionType.SEARCH_INTERESTS)),
            ListItem(InterestsItem(found))
        )
        items.addAll(0, interestRows)
        notifyDataSetChanged()
    }

    /**
     * Passes every event on to the view and tells the adapter which article a tap opened.
     */
    private class OpenedArticleListener(private val target: FeedFlowCallbacks) :
        ForwardingFlowListener(target), FeedFlowCallbacks {

        var onOpened: ((Article) -> Unit)? = null

        override fun onArticleShared(source: Article, link: ImageBlock?) {
            onOpened?.invoke(source)
            super.onArticleShared(source, link)
        }

        override fun onIssueOpened(collectionType: FeedEvents.CollectionType, selectedView: View, cid: String?, edition: String?, date: Date?) {
            target.onIssueOpened(collectionType, selectedView, cid, edition, date)
        }

        override fun onViewClicked(collectionType: FeedEvents.CollectionType, selectedView: View) {
            target.onViewClicked(collectionType, selectedView)
        }
    }
}
