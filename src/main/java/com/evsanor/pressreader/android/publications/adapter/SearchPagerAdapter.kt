/*
 * Supplies one full-size page per enabled search category (all, publications, books, articles,
 * interests). The page order comes from a sorted set of tabs, and each page's position is its rank
 * in that set. The view model's result streams are observed for each enabled category, and they
 * can add or remove tabs when results arrive. A page's view type is its tab's ordinal, which
 * onCreateViewHolder maps back to a results view and onBindViewHolder uses to wire that view to
 * the view model.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Router
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper
import com.evsanor.pressreader.android.navigation.ActivityResultRouter
import com.evsanor.pressreader.android.publications.model.ArticlesSearchResult
import com.evsanor.pressreader.android.publications.model.PublicationsSearchResult
import com.evsanor.pressreader.android.publications.view.SearchResultsArticlesView
import com.evsanor.pressreader.android.publications.view.SearchResultsBooksView
import com.evsanor.pressreader.android.publications.view.SearchResultsInterestsView
import com.evsanor.pressreader.android.publications.view.SearchResultsPublicationsView
import com.evsanor.pressreader.android.search.R
import com.evsanor.pressreader.android.search.viewmodel.SearchViewModel
import java.util.TreeSet

class SearchPagerAdapter(
    private val activity: ActivityResultRouter,
    private val currentRouter: Router,
    private val viewLifecycleOwner: LifecycleOwner,
    private val viewModel: SearchViewModel,
    private val searchPagerSeeAllListener: ArticleSelectionListener,
    private val showAll: Boolean,
    private val showPublications: Boolean,
    private val showArticles: Boolean,
    private val showInterests: Boolean,
    private val showBooks: Boolean,
    private val openBookHelper: OpenBookHelper,
    private val booksRepository: BookService,
    private val singleTab: Boolean = true
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    enum class SearchTab {
        All,
        Publications,
        Books,
        Articles,
        Interests
    }

    /**
     * TreeSet orders enum constants by declaration, so pages always read All, Publications, Books,
     * Articles, Interests for whichever tabs are present, regardless of insertion order; for
     * example, {All, Articles, Interests} puts Articles at position 1.
     */
    val tabs = TreeSet<SearchTab>()

    /**
     * Tabs are filled before observeResults runs, so any result delivered to an observer finds the
     * initial set already in place.
     */
    init {
        if (showAll) {
            tabs += SearchTab.All
        }
        if (showPublications) {
            tabs += SearchTab.Publications
        }
        if (showArticles) {
            tabs += SearchTab.Articles
        }
        if (showInterests) {
            tabs += SearchTab.Interests
        }
        if (showBooks) {
            tabs += SearchTab.Books
        }


        observeResults()
    }

    private fun createArticlesView(showAll: Boolean): SearchResultsArticlesView =
        SearchResultsArticlesView(activity).apply {
            showingAllResults = showAll
            currentRouter = this@SearchPagerAdapter.currentRouter
        }

    private fun createBooksView(): SearchResultsBooksView {
        return SearchResultsBooksView(activity as Context, openBookHelper, booksRepository).apply {
            val resources: Resources = context.resources
            setTopOffset(resources.getDimensionPixelOffset(R.dimen.search_results_top_offset))
            setBottomOffset(resources.getDimensionPixelOffset(R.dimen.search_results_bottom_offset))
        }
    }

    private fun createInterestsView(): SearchResultsInterestsView =
        SearchResultsInterestsView(activity)

    private fun createPublicationsView(): SearchResultsPublicationsView =
        SearchResultsPublicationsView(activity as Context).apply {
            setBottomOffset(context.resources.getDimensionPixelOffset(R.dimen.search_results_bottom_offset))
        }

    /**
     * Only categories enabled at construction are observed. A category that starts hidden
     * therefore never gains a tab later.
     */
    private fun observeResults() {
        if (showArticles) viewModel.articlesSearchResult.observe(
            viewLifecycleOwner,
            ::handleArticlesResult
        )
        if (showPublications) viewModel.publicationsSearchResult.observe(
            viewLifecycleOwner,
            ::handlePublicationsResult
        )
        if (showInterests) viewModel.interestsSearchResult.observe(
            viewLifecycleOwner,
            ::handleInterestsResult
        )
        if (showBooks) viewModel.booksSearchResult.observe(
            viewLifecycleOwner,
            ::handleBooksResult
        )
    }

    private fun handleArticlesResult(result: Resource<ArticlesSearchResult>?) {
        // Only a result with startOffset 0, i.e. the first page of articles, changes tab
        // visibility; results at later offsets leave the tabs as they are.
        if (result is Resource.Success && result.data?.startOffset == 0) {
            updateTab(result.data?.items, SearchTab.Articles)
        }
    }

    private fun handlePublicationsResult(result: Resource<PublicationsSearchResult>?) {
        if (result is Resource.Success) {
            // An unsuccessful or null result is ignored here and in the other handlers, so loading
            // or error states never add or remove tabs.
            updateTab(result.value.newspapers.data as List<Any>?, SearchTab.Publications)
        }
    }

    private fun handleInterestsResult(result: Resource<*>?) {
        if (result is Resource.Success) {
            updateTab(result.value as List<Any>?, SearchTab.Interests)
        }
    }

    private fun handleBooksResult(result: Resource<*>?) {
        if (result is Resource.Success) {
            updateTab(result.value as List<Any>?, SearchTab.Books)
        }
    }

    // Shows a tab once it has results and hides it when empty, unless it is the selected search type.
    private fun updateTab(items: List<Any>?, tab: SearchTab) {
        // With singleTab true, which is the default, the tab set stays fixed after init.
        if (!singleTab) {
            if (items.isNullOrEmpty()) {
                // The tab the user has selected as the search type stays visible even with no
                // results.
                if (viewModel.searchType.value != tab) {
                    // The index is taken before removal because notifyItemRemoved needs the tab's
                    // old position.
                    val index = tabs.indexOf(tab)
                    if (index >= 0) {
                        tabs -= tab
                        notifyItemRemoved(index)
                    }
                }
            } else if (!tabs.contains(tab)) {
                // The index is read after insertion so that it is the new position; for example,
                // adding Books to {All, Publications, Articles} inserts at 2 and shifts Articles
                // to 3.
                tabs += tab
                notifyItemInserted(tabs.indexOf(tab))
            }
        }
    }

    fun getPageTitle(position: Int): CharSequence {
        val resources: Resources = (activity as Context).resources
        // The set is copied to a list to index it by position; a position at or beyond tabs.size
        // throws.
        val tab = tabs.toList()[position]
        val titleRes = when (tab) {
            SearchTab.Publications -> R.string.publications
            SearchTab.All -> R.string.all
            SearchTab.Books -> R.string.books
            SearchTab.Articles -> R.string.articles
            SearchTab.Interests -> R.string.interests
        }
        return resources.getString(titleRes)
    }

    override fun getItemCount(): Int {
        return tabs.size
    }

    override fun getItemViewType(position: Int): Int {
        // The ordinal acts as the view type, so each category gets its own view pool. All and
        // Articles still get different types although both use the articles view.
        return tabs.toList()[position].ordinal
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        when (view) {
            is SearchResultsPublicationsView -> {
                view.bind(viewLifecycleOwner, viewModel, true)
            }
            is SearchResultsArticlesView -> {
                view.bind(viewLifecycleOwner, viewModel, searchPagerSeeAllListener)
            }
            is SearchResultsInterestsView -> {
                // Interests pages are only wired for retry here; they take no other binding.
                view.setOnRetryListener(viewLifecycleOwner, viewModel)
            }
            is SearchResultsBooksView -> {
                view.bindViewModel(viewLifecycleOwner, viewModel, true)
            }
            else -> {
                Logger.log(
                    "SearchPagerAdapter",
                    "Bind unknown view type: ${view.javaClass.simpleName}"
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = when (viewType) {
            SearchTab.Publications.ordinal -> createPublicationsView()
            SearchTab.All.ordinal -> createArticlesView(showAll = true)
            SearchTab.Articles.ordinal -> createArticlesView(showAll = false)
            SearchTab.Interests.ordinal -> createInterestsView()
            SearchTab.Books.ordinal -> createBooksView()
            else -> {
                Logger.log("SearchPagerAdapter", "Create unknown view type: $viewType")
                // An unmatched view type falls back to a blank view after logging, so a page is
                // still created.
                View(parent.context)
            }
        }.apply {
            // Each page gets MATCH_PARENT in both directions so that it fills the parent.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        return SearchPageViewHolder(view)
    }

    /**
     * A plain holder is enough because each page is a self-contained view bound through itemView.
     */
    class SearchPageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
