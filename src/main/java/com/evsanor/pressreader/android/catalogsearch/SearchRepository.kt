/*
 * Runs catalog search for the UI: typed text and article-search parameters go into two subjects,
 * are debounced by 300 ms and handled on the main thread, where they start suggestion requests or
 * article searches whose results land in LiveData fields. Article responses are parsed from JSON
 * by one of two paths, chosen by isArticleSearchV2Enabled. Paging depends on shared state:
 * continuationToken, searchArticleParams, and pendingArticles, which holds items held back so each
 * page fills whole blocks of six. Publication searches go to two controller objects, and one of
 * them feeds publicationsResult after its hits are narrowed to downloaded items.
 * updateSearchParams sets searchArticleParams before any article results can exist, which lets
 * later paging and token parsing read it.
 */
package com.evsanor.pressreader.android.catalogsearch

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.SearchItem
import com.evsanor.pressreader.android.core.catalog.createAllFilter
import com.evsanor.pressreader.android.core.catalog2.PublicationRepository
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.core.net.ArticleRequests
import com.evsanor.pressreader.android.core.net.ArticleSearchRequests
import com.evsanor.pressreader.android.core.net.ArticleSearchV2Requests
import com.evsanor.pressreader.android.core.net.SearchApi
import com.evsanor.pressreader.android.core.catalog2.PublicationRepository.SortOrder
import com.evsanor.pressreader.android.core.net.TrendingSuggestionsApi
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.publications.model.ArticlesSearchResult
import com.evsanor.pressreader.android.publications.model.PublicationsSearchResult
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ItemFactory
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.search.HistoryEntry
import com.evsanor.pressreader.android.search.SearchArticleParams
import com.evsanor.pressreader.android.search.SearchQuery

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit

/**
 * isArticleSearchV2Enabled is fixed for the life of the instance and decides, inside
 * requestArticles, which endpoint and parser every article request uses.
 */
class SearchRepository(private val isArticleSearchV2Enabled: Boolean = false) {
    private var newspapersLoading = false
    /**
     * Only the V2 parser fills this: the user's query first, then any tokens the server returned.
     * Under V1 it stays null.
     */
    private var queryTokens: List<String>? = null
    /**
     * Cursor for the next article page. searchArticles resets it to 0. The V1 parser adds one per
     * response, so it counts pages, while V2 overwrites it with the server's continuationToken
     * when the response has one.
     */
    private var continuationToken = 0
    private lateinit var searchArticleParams: SearchArticleParams
    /**
     * The three disposable groups are kept apart so cancelling suggestions or article searches
     * leaves the other requests running; reset clears the catalog and article groups but not
     * suggestions.
     */
    private val catalogDisposables = CompositeDisposable()
    private val articleDisposables = CompositeDisposable()
    private val suggestionDisposables = CompositeDisposable()
    private val newspaperService = TrendingSuggestionsApi()
    private val filterState = PublicationsSearchController()
    private val newspaperFilterState = SearchViewModel()
    /**
     * Read once at construction from filterState.pageSize and not updated afterwards.
     */
    val filterCount = filterState.pageSize
    /**
     * Fed by updateSearchParams and changeSorting; only debounced values reach
     * onSearchParamsChanged.
     */
    private val paramsSubject = PublishSubject.create<SearchArticleParams>()
    private val querySubject = PublishSubject.create<String>()
    private var searchDisposable: Disposable? = null
    private var suggestionDisposable: Disposable? = null
    /**
     * The state of this field drives fetchNewspapers: an empty value starts a load, and a loading
     * value means a request is already in flight.
     */
    private var newspapers: Resource<List<SearchItem>> = Resource.Empty()
    private var filterOptions: Resource<List<HistoryEntry>> = Resource.Empty()
    /**
     * Passed as the page argument to both getHistory and removeHistory.
     */
    private val startPage = 1
    val suggestionsLiveData = MutableLiveData<Resource<List<SearchApi.Suggestion>>>()
    val searchArticlesResult = MutableLiveData<Resource<ArticlesSearchResult>>()
    val publicationsResult = MediatorLiveData<Resource<PublicationsSearchResult>>()
    /**
     * Articles from the last page that did not complete a block of blockSize items; the next page
     * puts them in front of its new items.
     */
    private val pendingArticles = mutableListOf<ListItem>()
    private val blockSize = 6
    val debounceMillis = 300L
    /**
     * How long a books or interests search may take, the same 30 s as the network requests.
     */
    val searchTimeout = 30 * 1000L
    var sorting = SortOrder.Relevance
        private set
    var currentQuery = ""
        private set
    val publicationsLiveData: LiveData<Resource<PublicationsSearchResult>>


    init {
        filterState.filter = createAllFilter()
        searchArticlesResult.value = Resource.Empty()
        publicationsLiveData = filterState.searchResult
        // A successful downloaded-only result keeps only newspapers whose cid matches an item in
        // the library copy. For example, hits with cids A, B and C and a library holding only B
        // give just B, and the other fields pass through unchanged.
        publicationsResult.addSource(newspaperFilterState.searchResult) {
            if (it is Resource.Success) {
                val result = it.value.newspapers
                if (result is Resource.Success) {
                    val downloadedItems = AppContainer.getInstance().library.itemsCopy
                    publicationsResult.value = Resource.Success(PublicationsSearchResult(
                            it.value.filter,
                            Resource.Success(result.data?.filter { pub -> downloadedItems.any { it.cid == pub.cid } } ?: emptyList()),
                            it.value.countries,
                            it.value.categories,
                            it.value.languages,
                            it.value.regions,
                            it.value.customCategories
                    ))
                    return@addSource
                }
            }
            // Every other state, including loading, failure, or a success whose newspapers list is
            // not itself a success, is forwarded unchanged.
            publicationsResult.value = it
        }
        // PublishSubject drops values sent before anything subscribes, so both pipelines are wired
        // in the constructor, before any caller can post.
        subscribeToSearchInputs()
    }

    val queryTokensList: List<String>?
        get() = queryTokens

    fun postQuery(query: String) {
        querySubject.onNext(query)
    }

    /**
     * Keeps the query in the local search history, which the search box offers again.
     */
    fun saveRecentQuery(query: String) {
        AppContainer.getInstance().searchProvider.saveHistory(query)
    }

    fun clearFilters() {
        filterState.loadMore()
    }

    /**
     * Asks for history entries of page startPage with an empty query. After three retries any
     * error becomes an empty list, so completion gets a loaded Resource even when the request
     * fails.
     */
    fun loadFilterOptions(limit: Int, completion: (Resource<List<HistoryEntry>>) -> Unit) {
        filterOptions = this.filterOptions.toLoading()
        catalogDisposables.add(SearchApi.getHistory("", startPage, limit)
                .retry(3)
                .onErrorReturnItem(emptyList())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    filterOptions = filterOptions.toLoaded(it)
                    completion(this.filterOptions)
                }, {
                    filterOptions = filterOptions.toError(it.message.orEmpty(), false)
                }))
    }

    /**
     * Stores the new order, which requestArticles reads. It re-emits the stored params so the
     * debounced pipeline reruns the search; before any params exist, it only stores the order.
     */
    fun changeSorting(sorting: SortOrder) {
        if (sorting != this.sorting) {
            this.sorting = sorting
            if (::searchArticleParams.isInitialized) {
                paramsSubject.onNext(searchArticleParams)
            }
        }
    }

    /**
     * Sorting for publications lives in filterState. With an active query the search is
     * resubmitted in the new order; otherwise the order is only stored for the next submit.
     */
    fun applySorting(sorting: PublicationRepository.SortOrder) {
        if (sorting != filterState.sorting) {
            val query = filterState.queryText
            if (query.isNotEmpty()) {
                filterState.submitQuery(query, sorting = sorting)
            } else {
                filterState.sorting = sorting
            }
        }
    }

    /**
     * Suggestion requests and the two input pipelines are left running, so debounced input still
     * works after a reset.
     */
    fun reset() {
        catalogDisposables.clear()
        filterState.dispose()
        newspaperFilterState.release()
        articleDisposables.clear()
        newspapers = Resource.Empty()
        filterOptions = Resource.Empty()
        newspapersLoading = false
    }

    /**
     * Returns the current state at once and reports the outcome through completion. A load starts
     * only when the current value is empty. When a service exists, loadCatalog has already
     * switched the value to loading before it is returned.
     */
    fun fetchNewspapers(completion: (Resource<List<SearchItem>>) -> Unit): Resource<List<SearchItem>> {
        when (newspapers) {
            is Resource.Loading -> newspapersLoading = true
            else -> {
                if (newspapers.isEmpty) loadCatalog(completion)
            }
        }
        return newspapers
    }

    private fun loadCatalog(completion: (Resource<List<SearchItem>>) -> Unit) {
        // Without a current service nothing is requested, the state stays as it was, and
        // completion is never called.
        AppContainer.getInstance().account.currentService?.let {
            newspapers = newspapers.toLoading()
            catalogDisposables.add(newspaperService.getTrendingSuggestions(it, null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        newspapers = newspapers.toLoaded(mutableListOf<SearchItem>(SearchItem.ClearHistoryItem).apply {
                            // Results go in after the leading ClearHistoryItem, so results X and Y
                            // give ClearHistoryItem, X, Y.
                            addAll(1, result)
                        })
                        completion(newspapers)
                    }, {
                        newspapers = newspapers.toError(it.message.orEmpty(), false)
                        completion(newspapers)
                    }))
        }
    }

    /**
     * Sends a removeHistory request for startPage with three retries and reports only whether it
     * finally succeeded.
     */
    fun checkConnection(completion: (Boolean) -> Unit) {
        catalogDisposables.add(SearchApi.removeHistory(startPage)
                .retry(3)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ completion(true) }, { completion(false) }))
    }

    fun getCurrentSorting(): PublicationRepository.SortOrder {
        return filterState.sorting
    }

    fun updateSearchParams(params: SearchArticleParams) {
        this.searchArticleParams = params
        paramsSubject.onNext(params)
    }

    /**
     * Does nothing while a request is loading or before any articles are shown, so it cannot
     * overlap a first search or page through an empty result. A response is applied only if the
     * LiveData still holds this exact pending value, so a newer search or clear discards it.
     */
    fun loadMoreArticles() {
        if (searchArticlesResult.value is Resource.Loading) return
        val previous = searchArticlesResult.value?.data?.items
        if (previous.isNullOrEmpty()) return

        val pending = searchArticlesResult.value!!.toLoading(flag = true)
        searchArticlesResult.value = pending
        articleDisposables.add(requestArticles(searchArticleParams.params, searchArticleParams.pageSize, continuationToken, sorting).subscribe({ list ->
            if (searchArticlesResult.value == pending) {
                val items = mutableListOf<ListItem>()
                items.addAll(previous)
                // Held-back items must be copied before appendArticles runs, because
                // appendArticles clears pendingArticles first.
                items.addAll(pendingArticles)
                appendArticles(items, list)
                // previous.size goes in as the second argument, where a fresh search passes 0.
                searchArticlesResult.value = Resource.Success(ArticlesSearchResult(items, previous.size, searchArticleParams.params.query))
            }
        }, {
            if (searchArticlesResult.value == pending) {
                searchArticlesResult.value = Resource.Failure(AppContainer.getInstance().appContext.getString(R.string.error_contacting_server), true)
            }
        }))
    }

    fun clearResults() {
        filterState.clearResults()
        searchArticlesResult.value = Resource.Empty()
        suggestionsLiveData.value = Resource.Empty()
    }

    /**
     * A downloaded-only search also runs through newspaperFilterState, whose result feeds
     * publicationsResult. The main publication search always runs, keeping its current sorting.
     */
    fun search(query: String, downloadedOnly: Boolean) {
        currentQuery = query
        if (downloadedOnly) {
            newspaperFilterState.filter = (NewspaperFilter(NewspaperFilter.Mode.Downloaded, AppContainer.getInstance().appContext.getString(R.string.downloaded), NewspaperFilter.SortOrder.Title))
            newspaperFilterState.submitQuery(query)
        }
        filterState.submitQuery(query, sorting = filterState.sorting)
    }

    private fun cancelSuggestions() {
        suggestionDisposables.clear()
    }

    private fun cancelArticleSearch() {
        articleDisposables.clear()
    }

    private fun loadSuggestions(query: String, limit: Int) {
        // Dropping the earlier request keeps a slower, older response from overwriting newer
        // suggestions.
        cancelSuggestions()
        suggestionDisposables.add(SearchApi.getRecommendations(query, limit)
                .retry(3)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    suggestionsLiveData.value = Resource.Success(it)
                }, {
                    suggestionsLiveData.value = Resource.Failure(it.message.orEmpty(), false)
                }))
    }

    private fun searchArticles(params: SearchArticleParams) {
        // Cancels any running article request and restarts paging from token 0, so results from an
        // older query cannot mix in.
        cancelArticleSearch()
        continuationToken = 0
        val pending = searchArticlesResult.value!!.toLoading(flag = true)
        searchArticlesResult.value = pending
        articleDisposables.add(requestArticles(params.params, params.pageSize, 0, sorting).subscribe({ list ->
            val items = mutableListOf<ListItem>()
            appendArticles(items, list)
            if (searchArticlesResult.value == pending) {
                searchArticlesResult.value = Resource.Success(ArticlesSearchResult(items, 0, params.params.query))
            }
        }, {
            if (searchArticlesResult.value == pending) {
                searchArticlesResult.value = Resource.Failure(AppContainer.getInstance().appContext.getString(R.string.error_contacting_server), true)
            }
        }))
    }

    // Adds only as many new items as fill whole blocks; the remainder is held in pendingArticles.
    private fun appendArticles(items: MutableList<ListItem>, list: List<ListItem>) {
        pendingArticles.clear()
        if (list.isNotEmpty()) {
            val size = items.size
            // Example: with 6 items shown and 8 new ones, endLimit is (14/6)*6 = 12, so 6 new
            // items are added and 2 are held back. With 6 shown and 3 new, endLimit is 6, not
            // greater than 6, so all 3 are added. With 0 shown and 12 new, endLimit equals the
            // total, so all are added.
            val endLimit = ((size + list.size) / blockSize) * blockSize
            if (endLimit > size && endLimit != size + list.size) {
                list.forEachIndexed { index, item ->
                    if (index + size < endLimit) {
                        items.add(item)
                    } else {
                        pendingArticles.add(item)
                    }
                }
            } else {
                items.addAll(list)
            }
        }
    }

    /**
     * Two-step V1 parsing: the search response gives RegionIds, a second request fetches those
     * articles, and ItemFactory turns each one into a list item. An article that throws is logged
     * and skipped. The token goes up even when the response has no items.
     */
    private fun convertSearchArticlesToFlowBlocksV1(obj: JsonObject): List<ListItem> {
        val result = mutableListOf<ListItem>()
        continuationToken++
        if (obj.has("Items")) {
            val itemsJson = obj["Items"]
            if (itemsJson.isJsonArray && itemsJson.asJsonArray.size() > 0) {
                val items = itemsJson.asJsonArray
                // The set removes repeated RegionIds, so each article is requested once.
                val ids = HashSet<String>()
                for (item in items) {
                    val itemJson = item.asJsonObject
                    if (itemJson["RegionId"] != null && !itemJson["RegionId"].isJsonNull) {
                        val id = itemJson["RegionId"].asString
                        itemJson.addProperty("Id", id)
                        itemJson.addProperty("Type", 1)
                        ids.add(id)
                    }
                }
                val params = createDefaultParams().apply {
                    put("language", null)
                }
                // Runs synchronously on the calling thread while waiting for the article details.
                val fetchedJson = fetchArticles(ids, params)
                        .subscribeOn(Schedulers.computation())
                        .blockingGet()
                if (fetchedJson != null) {
                    val fetchedJsonObject = fetchedJson.asJsonObject
                    if (fetchedJsonObject.has("Articles") && !fetchedJsonObject["Articles"].isJsonNull) {
                        val articlesJson = fetchedJson.asJsonObject["Articles"].asJsonArray
                        val articles = articlesJson.mapTo(mutableListOf(), { it })
                        val f = ItemFactory()
                        for (article in articles) {
                            val articleJson = article.asJsonObject
                            try {
                                f.create(articleJson)?.let {
                                    result.add(it)
                                }
                            } catch (t: Throwable) {
                                Logger.error("SearchRepository", t)
                            }
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * V2 responses carry full items, so no second request is made. If continuationToken is
     * missing, the previous cursor is kept. Items that throw during creation are logged and
     * skipped.
     */
    private fun convertSearchArticlesToFlowBlocksV2(articlesJson: JsonObject): List<ListItem> {
        val result = mutableListOf<ListItem>()
        if (articlesJson.has("continuationToken")) continuationToken = articlesJson["continuationToken"].asInt
        readQueryTokens(articlesJson)

        if (articlesJson.has("items")) {
            val itemsJson = articlesJson["items"]
            if (itemsJson.isJsonArray && itemsJson.asJsonArray.size() > 0) {
                val itemsJsonArray = itemsJson.asJsonArray
                val factory = ItemFactory()
                for (item in itemsJsonArray) {
                    try {
                        factory.createItem(item.asJsonObject, true)?.let {
                            result.add(it)
                        }
                    } catch (t: Throwable) {
                        Logger.error("SearchRepository", t)
                    }
                }
            }
        }
        return result
    }

    /**
     * Requests items by id for the current account service, under "search", with the given
     * parameter map.
     */
    private fun fetchArticles(ids: Set<String>, parameters: HashMap<String, String?>): Single<JsonElement> {
        parameters["language"] = null
        return ArticleRequests.getItems(AppContainer.getInstance().account.currentService, ids, "search", parameters)
    }

    /**
     * Debouncing means only the last value of a burst is handled. For example, three updates 100
     * ms apart start one search 300 ms after the last. Handlers run on the main thread because
     * they set LiveData values directly.
     */
    private fun subscribeToSearchInputs() {
        searchDisposable = paramsSubject
                .hide()
                .debounce(debounceMillis, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onSearchParamsChanged(it) }

        suggestionDisposable = querySubject
                .hide()
                .debounce(debounceMillis, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onQueryChanged(it) }
    }

    /**
     * A null or empty query clears article results and cancels any running request instead of
     * searching.
     */
    private fun onSearchParamsChanged(params: SearchArticleParams?) {
        if (params != null && !params.params.query.isNullOrEmpty()) {
            searchArticles(params)
        } else {
            cancelArticleSearch()
            searchArticlesResult.value = Resource.Empty()
        }
    }

    private fun createDefaultParams(): HashMap<String, String?> = SearchParamsMap()

    /**
     * Every request built from createDefaultParams starts with these two preset entries.
     */
    private class SearchParamsMap : HashMap<String, String?>() {
        init {
            put("socialInfoArticles", "")
            put("comment", "LatestByAll")
        }
    }

    private fun onQueryChanged(query: String?) {
        if (query.isNullOrEmpty()) {
            cancelSuggestions()
            suggestionsLiveData.value = Resource.Empty()
        } else {
            // Suggestions are requested with a limit of 8.
            loadSuggestions(query, 8)
        }
    }

    private fun readQueryTokens(articlesJson: JsonObject) {
        // Reads the stored searchArticleParams, not the request's own arguments. For example,
        // query "solar power" with server tokens "solar" and "power" gives "solar power", "solar",
        // "power".
        queryTokens = mutableListOf(searchArticleParams.params.query).apply {
            if (articlesJson.has("queryTokens")) {
                addAll(articlesJson["queryTokens"].asJsonArray.map { it.asString })
            }
        }
    }

    /**
     * Both branches retry three times and parse inside map, so parsing, including the V1 blocking
     * detail fetch, runs on the io scheduler, and results arrive on the main thread.
     */
    private fun requestArticles(params: SearchQuery, limit: Int, continuationToken: Int, sorting: SortOrder): Single<List<ListItem>> {
        val parseRequest = if (isArticleSearchV2Enabled) {
            ArticleSearchV2Requests
                    .searchArticlesV2(params, limit, continuationToken, sorting)
                    .retry(3)
                    .map { response -> convertSearchArticlesToFlowBlocksV2(response.asJsonObject) }
        } else {
            ArticleSearchRequests
                    .searchArticlesSorted(params, limit, continuationToken, sorting)
                    .retry(3)
                    .map { response -> convertSearchArticlesToFlowBlocksV1(response.asJsonObject) }
        }
        return parseRequest.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
