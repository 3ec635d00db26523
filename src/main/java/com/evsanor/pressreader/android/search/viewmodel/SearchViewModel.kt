/*
 * Runs a search screen's state: one text query goes to the search repository for articles and
 * publications and, when config flags allow, to an interests manager and a book service.
 * `initialize` must run first, because it attaches the result LiveData, status mediators, result
 * visibility, history and suggestions, and the thumbnail base URL; `search` reads `initialized!!`
 * and throws without it. Each source publishes a Resource, and mediators recompute per-tab and
 * combined statuses whenever any source changes. Book and interest paging keeps its state in
 * `nextPageToken`, `booksQuery` and the previous Resource data, and `onCleared` drops every
 * pending Rx request.
 */
package com.evsanor.pressreader.android.search.viewmodel

import android.os.Parcelable
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations.map
import androidx.lifecycle.ViewModel
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.ResourceHelper
import com.evsanor.pressreader.android.core.article.Tag
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.books.InterestsManager
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.catalog.SearchItem
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.core.catalog.createAllFilter
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.getOrNull as dataOrNull
import com.evsanor.pressreader.android.core.catalog2.PublicationRepository
import com.evsanor.pressreader.android.core.models.Interest
import com.evsanor.pressreader.android.core.isIdleOrNull
import com.evsanor.pressreader.android.core.isError
import com.evsanor.pressreader.android.core.isLoaded
import com.evsanor.pressreader.android.core.isLoading
import com.evsanor.pressreader.android.core.net.ServiceContentClient
import com.evsanor.pressreader.android.core.catalog2.PublicationRepository.SortOrder
import com.evsanor.pressreader.android.core.toLoadingState
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.publications.adapter.SearchPagerAdapter
import com.evsanor.pressreader.android.publications.model.ArticlesSearchResult
import com.evsanor.pressreader.android.publications.model.PublicationsSearchResult
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection
import com.evsanor.pressreader.android.search.HistoryEntry
import com.evsanor.pressreader.android.search.SearchArticleParams
import com.evsanor.pressreader.android.search.SearchQuery
import com.evsanor.pressreader.android.searchfeature.R
import com.evsanor.pressreader.android.catalogsearch.SearchRepository
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Сonnection between view and business logic
 */
class SearchViewModel(
    private val searchRepository: SearchRepository,
    private val booksRepository: BookService,
    private val appConfiguration: AppConfig,
    private val resourcesManager: ResourceHelper
) : ViewModel() {

    /**
     * Number of retries for failed requests
     * */
    private val REPETITION_COUNT_ON_TIMEOUT_ERROR = 3L

    /**
     * Статус загрузки интересов
     */
    lateinit var interestsSearchStatus: LiveData<Resource<Boolean>>

    /**
     * Статус загрузки книг
     */
    lateinit var booksSearchStatus: LiveData<Resource<Boolean>>

    /**
     * Set only by `initialize`, and only when interests are enabled and an account service exists;
     * while it is null, `searchInterests` and `loadInterests` do nothing.
     */
    private var interestRepository: InterestsManager? = null

    // режим объединения публикаций; null, пока модель не инициализирована
    private var initialized: Boolean? = null

    /**
     * Continuation token from the last books page. `searchBooks` resets it to null, and
     * `loadMoreBooks` passes it to ask for the next page.
     */
    private var nextPageToken: String? = null

    /**
     * Read once at construction; it decides whether books are searched and whether they count in
     * the combined status.
     */
    private val booksEnabled = appConfiguration.catalogSettings.booksSection

    /**
     * Выбранная вкладка результатов
     * */
    val searchType = MutableLiveData<SearchPagerAdapter.SearchTab>()

    // вкладка, выбранная в момент запуска поиска
    val submittedSearchType = MutableLiveData<SearchPagerAdapter.SearchTab>()

    /**
     * Recomputed by `setupResultsVisibility` whenever the query flag, the selected tab or the
     * articles result changes.
     */
    val resultsVisible = MediatorLiveData<Boolean>()

    // предложения
    val suggestions = MutableLiveData<Resource<List<SearchItem>>>()

    // история поиска
    val queryHistory = MutableLiveData<Resource<List<HistoryEntry>>>()

    /**
     * Passed as the entry limit to `loadFilterOptions` when history is loaded.
     */
    private val historyLimit = 10

    // история поиска вместе с предложениями
    val historyAndSuggestions = MediatorLiveData<Resource<List<SearchItem>>>()

    /**
     * Constant true, so `initialize` wires `historyAndSuggestions`, and an empty `search` reloads
     * the history.
     */
    private val useNewFlow = true

    val searchActive = MutableLiveData<Boolean>()

    // результат для поиска интересов
    val interestsSearchResult = MutableLiveData<Resource<List<Interest>>>()

    // результат для поиска книг
    val booksSearchResult = MutableLiveData<Resource<List<Book>>>()

    // поисковый запрос книг
    private var booksQuery = ""

    /**
     * Posted by `selectInterest`, with a Tag built from the chosen interest.
     */
    val homeFeedSection = MutableLiveData<HomeFeedSection>()

    /**
     * Posted by `observeNetworkState` when the repository reports no connection.
     */
    val errorMessage = MutableLiveData<String>()

    /**
     * Posted by `selectBook`.
     */
    val selectedBook = MutableLiveData<Book>()

    // результат поиска статей
    var articlesSearchResult: LiveData<Resource<ArticlesSearchResult>> = MutableLiveData()
        /**
         * Until `initialize` runs, this is an empty MutableLiveData that never emits. `initialize`
         * swaps in the repository's LiveData before calling `setupStatusSources`, because
         * `addSource` binds to the object present at that moment.
         */
        private set

    // результат поиска публикаций
    var publicationsSearchResult: LiveData<Resource<PublicationsSearchResult>> = MutableLiveData()
        /**
         * After `initialize`, this is either the repository's publications LiveData or a mediator
         * that merges in the featured results, depending on `combinePublications`.
         */
        private set

    /**
     * Публикации, найденные по запросу, рекомендованные первыми
     * */
    private val featuredNewspapers: MutableList<Publication> = ArrayList()

    /**
     * True while the articles result, the publications result or, when enabled, the interests
     * result is in `Resource.Loading`.
     */
    private val emptyState = MediatorLiveData<Boolean>()
    /**
     * Posted together with `queryNotEmptyState` by `search`: true for non-empty text, false
     * otherwise. Only this one feeds `resultsVisible`.
     */
    private val queryNotEmpty = MutableLiveData<Boolean>()
    private val queryNotEmptyState = MutableLiveData<Boolean>()

    /**
     * The three status mediators have no sources until `setupStatusSources` attaches them, so they
     * emit nothing before `initialize`.
     */
    val publicationsStatus = MediatorLiveData<Resource<Boolean>>()
    val articlesStatus = MediatorLiveData<Resource<Boolean>>()
    val combinedSearchStatus = MediatorLiveData<Resource<Boolean>>()

    /**
     * Page size for every books request, for the first page and for later pages.
     */
    val booksPageSize = 20
    /**
     * Read once from the repository at construction.
     */
    val maxResults: Int = searchRepository.filterCount

    /**
     * Sent as the article result limit in every `SearchArticleParams` built by `submitSearch`.
     */
    private val searchLimit = 72

    /**
     * Базовый урл для картинок
     * */
    var baseUrl = ""

    /**
     * Text of the last non-empty search, kept so that `retryPendingSearch` can resubmit it once.
     * `clearSearch` and a retry both empty it.
     */
    private var lastQuery = ""

    /**
     * Books requests go into `searchDisposable` and interest requests into `interestsDisposable`.
     * Clearing one when a new search starts stops callbacks from the old query, including a page
     * load still in flight.
     */
    private val thumbnailDisposable = CompositeDisposable()
    private val interestsDisposable = CompositeDisposable()
    private val searchDisposable = CompositeDisposable()

    /**
     * Read once at construction; it gates interest searches, `emptyState` and the combined status.
     */
    private val interestsEnabled = appConfiguration.featureFlags.isInterestSearchEnabled

    /**
     * Сохраненные состояния скроллинга
     * */
    val viewStates: MutableMap<String, Parcelable?> = mutableMapOf()

    /** Set by the article result lists when scrolled (true for the All tab). */
    val scrollEvent = MutableLiveData<Boolean>()

    /**
     * Loads the next books page for `booksQuery` with `nextPageToken`; it is ignored while books
     * are already loading.
     */
    fun requestMoreBooks() {
        loadMoreBooks()
    }

    /** Next page of the articles found (SearchResultsArticlesAdapter asks near the list end). */
    fun requestMoreArticles() {
        searchRepository.loadMoreArticles()
    }

    /**
     * Taken from the repository; it is also formatted into every no-results message.
     */
    fun getSearchQuery(): String {
        return searchRepository.currentQuery
    }

    /**
     * Ignored while interests are loading or when no interests manager was created.
     */
    fun requestMoreInterests() {
        // грузим страничку
        loadInterests()
    }

    /**
     * Reruns the repository's current query with `combinePublications` passed as false, whatever
     * mode `initialize` chose.
     */
    fun reloadSearch() {
        searchRepository.search(searchRepository.currentQuery, false)
    }

    /**
     * A null token list from the repository comes back as an empty list.
     */
    fun getCurrentSortOrder(): List<String> {
        return searchRepository.queryTokensList.orEmpty()
    }

    /**
     * The repository exposes sorting through several paths: `getCurrentSorting()`, the `sorting`
     * property, `changeSorting` in `setSortingOption`, and `applySorting` in `setSortOrder`.
     */
    fun getFilterSorting(): PublicationRepository.SortOrder {
        return searchRepository.getCurrentSorting()
    }

    fun getSortingOption(): SortOrder {
        return searchRepository.sorting
    }

    fun setSortingOption(sorting: SortOrder) {
        searchRepository.changeSorting(sorting)
    }

    /**
     * When `useCache` is false, it also zeroes `booksResetCacheTime` on the app-wide user provider
     * after posting the book.
     */
    fun selectBook(book: Book, useCache: Boolean) {
        selectedBook.postValue(book)
        if (!useCache) AppContainer.peekInstance().userProvider.booksResetCacheTime = 0
    }

    /**
     * Помечает успешный результат загрузки
     *
     * */
    private fun <T> listLoadingStatus(status: Resource<List<T>>): Resource<Boolean> =
        when (status) {
            is Resource.Empty -> Resource.Loading()
            is Resource.Loading -> if (status.data == null) Resource.Loading() else Resource.Success(true)
            is Resource.Failure -> Resource.Failure(status.message, false)
            is Resource.Success -> {
                // Together with the branches above: Empty maps to Loading, Loading that already
                // holds data (a next page is loading) maps to Success so the list stays visible,
                // and Failure keeps its message but becomes non-recoverable. A Success holding a
                // null or empty list becomes a non-recoverable Failure carrying the no-results
                // text formatted with the current query.
                if (status.data.isNullOrEmpty()) {
                    Resource.Failure(
                        String.format(resourcesManager.getString(R.string.search_no_results), getSearchQuery()),
                        false
                    )
                } else {
                    Resource.Success(true)
                }
            }
            else -> Resource.Success(true)
        }

    /**
     * It first moves the history to the `toLoadingState()` form of its current value, then asks
     * for at most `historyLimit` entries. The callback result goes through `applyQueryHistory`.
     */
    private fun loadQueryHistory() {
        queryHistory.value = queryHistory.value.toLoadingState()
        searchRepository.loadFilterOptions(historyLimit) {
            applyQueryHistory(it)
        }
    }

    /**
     * Wraps a blocking fetch that `initialize` subscribes on the computation scheduler. When the
     * account has no current service, `baseUrl` keeps its previous value.
     */
    private fun loadThumbnailUrlCompletable(): Completable {
        return Completable.fromAction {
            val service = AppContainer.peekInstance().account.currentService
            if (service != null) {
                baseUrl = ServiceContentClient.fetchThumbnailUrl(service).blockingGet()
            }
        }
    }

    private fun saveRecentQuery(query: String) {
        searchRepository.saveRecentQuery(query)
    }

    /**
     * `fetchNewspapers` reports through the callback and can also return a result directly. A
     * non-null return value is applied at once, and both paths go through `applySuggestions`.
     */
    private fun loadLegacyResults() {
        suggestions.value = Resource.Loading()

        searchRepository.fetchNewspapers {
            applySuggestions(it)
        }?.let {
            applySuggestions(it)
        }
    }

    /**
     * Объединяет рекомендованные публикации с основным результатом поиска публикаций
     * */
    private fun combinePublicationsResults(): Resource<PublicationsSearchResult> {
        // `publicationsResult` holds the featured list and `publicationsLiveData` the main
        // publications search; both are mediator sources in `initialize`, so this runs whenever
        // either one changes.
        val featuredResult = searchRepository.publicationsResult.value
        val publicationsResult = searchRepository.publicationsLiveData.value

        // When both requests failed, the featured failure is returned as the merged result.
        if (featuredResult != null && featuredResult.isError() &&
            publicationsResult != null && publicationsResult.isError()
        ) {
            return featuredResult
        }

        // Merging waits until both sides are either loaded or failed. Until then it reports
        // Loading if either side has a non-Empty state, and Empty otherwise. Example: featured
        // loaded and publications still loading gives Loading; both null gives Empty.
        if (featuredResult == null || !featuredResult.isLoaded() && !featuredResult.isError() ||
            publicationsResult == null || !publicationsResult.isLoaded() && !publicationsResult.isError()
        ) {
            return if (featuredResult != null && !featuredResult.isEmpty ||
                publicationsResult != null && !publicationsResult.isEmpty
            ) {
                Resource.Loading()
            } else {
                Resource.Empty()
            }
        }

        // The member list is rebuilt on every call, so it always mirrors the latest featured data.
        featuredNewspapers.clear()
        featuredResult.data?.newspapers?.data?.let {
            featuredNewspapers.addAll(it)
        }

        val publicationsData = publicationsResult.data
        // Main results equal to a featured one are dropped, and the featured ones are put in
        // front. Example: featured [A] and results [B, A, C] give [A, B, C].
        val newspapers = (publicationsData?.newspapers?.data ?: emptyList())
            .filter {
                !featuredNewspapers.contains(it)
            }
            .toMutableList()
        newspapers.addAll(0, featuredNewspapers)

        // With no main data, for example when only the main request failed, the filter falls back
        // to `createAllFilter()` and the lists fall back to empty; the featured items are still
        // returned as Success. The flag comes from the main publications result.
        return Resource.Success(
            PublicationsSearchResult(
                publicationsData?.filter ?: createAllFilter(),
                Resource.Success(newspapers),
                publicationsData?.countries ?: emptyList(),
                publicationsData?.categories ?: emptyList(),
                publicationsData?.languages ?: emptyList(),
                publicationsData?.regions,
                publicationsData?.customCategories
            ),
            publicationsResult.flag
        )
    }

    /**
     * The result depends only on the history state: Success builds the list, Failure is passed
     * through, and any other state, including null, gives Loading. Suggestions only add items once
     * the history is a Success.
     */
    private fun buildSuggestionItems(): Resource<List<SearchItem>> {
        val history = queryHistory.value
        val suggestionsResult = searchRepository.suggestionsLiveData.value

        return if (history is Resource.Success) {
            val hasSuggestions = suggestionsResult is Resource.Success &&
                    suggestionsResult.value.isNotEmpty()
            // Cap for each group: 8 items on tablets, 4 on phones.
            val maxCount = if (DisplayUtils.isTablet()) 8 else 4

            val newData = mutableListOf<SearchItem>().apply {
                if (history.value.isNotEmpty()) {
                    // The `SearchItem.LoadingItem` entry goes before the history rows and is added
                    // only when there is history; `SearchItem.EmptyResultItem` likewise goes
                    // before a non-empty suggestion group.
                    add(SearchItem.LoadingItem)

                    // History is trimmed to the cap only when suggestions are shown too. Example
                    // on a phone with 10 history entries and 3 suggestions: `LoadingItem`, 4
                    // history rows, `EmptyResultItem`, 3 suggestions, so 9 items in all.
                    if (hasSuggestions) {
                        addAll(
                            history.value.take(maxCount).map {
                                SearchItem.HistoryItem(it.text)
                            }
                        )
                    } else {
                        addAll(
                            history.value.map {
                                SearchItem.HistoryItem(it.text)
                            }
                        )
                    }
                }
                if (suggestionsResult is Resource.Success) {
                    if (suggestionsResult.value.isNotEmpty()) {
                        add(SearchItem.EmptyResultItem)

                        addAll(
                            suggestionsResult.value.take(maxCount).map {
                                SearchItem.StorySuggestionItem(it.text)
                            }
                        )
                    }
                }
            }

            Resource.Success(newData)
        } else {
            // A history failure keeps its message and recoverable flag.
            if (history is Resource.Failure) {
                Resource.Failure(history.message, history.recoverable)
            } else {
                Resource.Loading()
            }
        }
    }

    /**
     * Runs for every change of the articles or publications result. It stays at Loading until one
     * of those two results has something settled: not null, not Empty, and either finished loading
     * or loading with data.
     */
    private fun updatePublicationsStatus() {
        val articles = articlesSearchResult.value
        val publications = publicationsSearchResult.value

        if (articles != null && !articles.isEmpty && (!articles.isLoading() || articles.data != null) ||
            publications != null && !publications.isEmpty && (!publications.isLoading() || publications.data != null)
        ) {
            // A failed publications search shows its own message, or the generic search error when
            // that message is blank; it is never recoverable.
            if (publications != null && publications.isError()) {
                val message = (publications as Resource.Failure<PublicationsSearchResult>).message
                publicationsStatus.value = Resource.Failure(
                    if (message.trim().isEmpty()) resourcesManager.getString(R.string.search_error) else message,
                    false
                )
            } else {
                // публикации загружены, но ничего не найдено
                if (publications != null && publications.isLoaded() &&
                    publications.data?.newspapers?.data.isNullOrEmpty()
                ) {
                    publicationsStatus.value = Resource.Failure(
                        String.format(resourcesManager.getString(R.string.search_no_results), getSearchQuery()),
                        false
                    )
                    return
                }
                // Reached when publications are still loading with data, loaded with newspapers,
                // or settled while only the articles side allowed the gate.
                publicationsStatus.value = Resource.Success(true)
            }
        } else {
            publicationsStatus.value = Resource.Loading(null)
        }
    }

    /**
     * Same gate as the publications status, so the articles tab waits until either source has
     * settled. Unlike that status, the failure message is passed on unchanged, even when blank.
     */
    private fun updateArticlesStatus() {
        val articles = articlesSearchResult.value
        val publications = publicationsSearchResult.value

        if (articles != null && !articles.isEmpty && (!articles.isLoading() || articles.data != null) ||
            publications != null && !publications.isEmpty && (!publications.isLoading() || publications.data != null)
        ) {
            // ошибка поиска статей
            if (articles != null && articles.isError()) {
                val message = (articles as Resource.Failure<ArticlesSearchResult>).message
                articlesStatus.value = Resource.Failure(message, false)
            } else {
                // статьи загружены, но ничего не найдено
                if (articles != null && articles.isLoaded() && articles.data?.items?.isEmpty() == true) {
                    articlesStatus.value = Resource.Failure(
                        String.format(resourcesManager.getString(R.string.search_no_results), getSearchQuery()),
                        false
                    )
                    return
                }
                articlesStatus.value = Resource.Success(true)
            }
        } else {
            articlesStatus.value = Resource.Loading(null)
        }
    }

    /**
     * The checks run in order and the first match wins. Interests and books count only when their
     * flags are on. An empty Resource or one that is loading without data counts as not settled,
     * and when no source has settled the status is Loading.
     */
    private fun updateCombinedStatus() {
        val articles = articlesSearchResult.value
        val publications = publicationsSearchResult.value
        val interests = interestsSearchResult.value
        val books = booksSearchResult.value

        // есть либо результат, либо состояние загрузки
        if (articles != null && !articles.isEmpty && (!articles.isLoading() || articles.data != null) ||
            publications != null && !publications.isEmpty && (!publications.isLoading() || publications.data != null) ||
            interestsEnabled && interests != null && !interests.isEmpty && (!interests.isLoading() || interests.data != null) ||
            booksEnabled && books != null && !books.isEmpty && (!books.isLoading() || books.data != null)
        ) {
            // ни один результат не удался и публикаций нет
            if (articles != null && articles.isError() &&
                (!interestsEnabled || interests != null && interests.isError()) &&
                (!booksEnabled || books != null && books.isError()) &&
                publications.dataOrNull()?.newspapers?.data.isNullOrEmpty()
            ) {
                // Articles failed, every enabled interest and book source failed, and publications
                // have no newspapers, so the articles' own failure message is shown, not
                // recoverable. Example with both flags off: articles Failure and publications
                // loaded empty give this branch.
                combinedSearchStatus.value =
                    Resource.Failure((articles as Resource.Failure<ArticlesSearchResult>).message, false)
                return
            }

            // статьи не загружены или относятся к другому запросу, остальные источники с ошибкой
            if ((articles == null || articles.isEmpty ||
                        articles.isLoaded() && articles.data?.query != getSearchQuery()) &&
                (!interestsEnabled || interests != null && interests.isError()) &&
                (!booksEnabled || books != null && books.isError()) &&
                publications != null && publications.isError()
            ) {
                combinedSearchStatus.value =
                    Resource.Failure(resourcesManager.getString(R.string.search_error), true)
                return
            }

            // статьи не загружены или относятся к другому запросу, интересов, книг и публикаций нет
            if ((articles == null || articles.isEmpty ||
                        articles.isLoaded() && articles.data?.query != getSearchQuery()) &&
                (!interestsEnabled || interests != null && interests.isLoaded() && interests.data?.isEmpty() == true) &&
                (!booksEnabled || books != null && books.isLoaded() && books.data?.isEmpty() == true) &&
                publications != null && publications.isLoaded() &&
                publications.data?.newspapers?.data.isNullOrEmpty()
            ) {
                combinedSearchStatus.value = Resource.Failure(
                    String.format(resourcesManager.getString(R.string.search_no_results), getSearchQuery()),
                    true
                )
                return
            }

            // все источники загружены, но ничего не найдено
            if (articles != null && articles.isLoaded() && articles.data?.items?.isEmpty() == true &&
                (!interestsEnabled || interests != null && interests.isLoaded() && interests.data?.isEmpty() == true) &&
                (!booksEnabled || books != null && books.isLoaded() && books.data?.isEmpty() == true) &&
                publications != null && publications.isLoaded() &&
                publications.data?.newspapers?.data.isNullOrEmpty()
            ) {
                combinedSearchStatus.value = Resource.Failure(
                    String.format(resourcesManager.getString(R.string.search_no_results), getSearchQuery()),
                    false
                )
                return
            }

            // ничего не найдено, и хотя бы один источник с ошибкой
            if (articles.dataOrNull()?.items?.isEmpty() == true &&
                (!interestsEnabled || interests.dataOrNull()?.isEmpty() == true) &&
                (!booksEnabled || books.dataOrNull()?.isEmpty() == true) &&
                publications.dataOrNull()?.newspapers?.data.isNullOrEmpty() &&
                (articles != null && articles.isError() ||
                        interestsEnabled && interests != null && interests.isError() ||
                        publications != null && publications.isError())
            ) {
                combinedSearchStatus.value =
                    Resource.Failure(resourcesManager.getString(R.string.error_no_connection), false)
                return
            }

            // Any other settled mix ends here, for example articles with items while publications
            // failed.
            combinedSearchStatus.value = Resource.Success(true)
        } else {
            combinedSearchStatus.value = Resource.Loading(null)
        }
    }

    /**
     * Must run after `initialize` has assigned the articles and publications LiveData, since each
     * `addSource` binds to the current object.
     */
    private fun setupStatusSources() {
        listOf<LiveData<*>>(
            articlesSearchResult,
            publicationsSearchResult,
            interestsSearchResult
        ).forEach { source ->
            emptyState.addSource(source) {
                emptyState.value = articlesSearchResult.value is Resource.Loading
                        || publicationsSearchResult.value is Resource.Loading
                        || (interestsEnabled && interestsSearchResult.value is Resource.Loading)
            }
        }
        // Both per-tab statuses read articles and publications in their gate, so each one observes
        // both sources.
        listOf<LiveData<*>>(
            articlesSearchResult,
            publicationsSearchResult
        ).forEach { source ->
            publicationsStatus.addSource(source) {
                updatePublicationsStatus()
            }
            articlesStatus.addSource(source) {
                updateArticlesStatus()
            }
        }
        listOf<LiveData<*>>(
            articlesSearchResult,
            publicationsSearchResult,
            interestsSearchResult,
            booksSearchResult
        ).forEach { source ->
            combinedSearchStatus.addSource(source) {
                updateCombinedStatus()
            }
        }
        // `interestsSearchStatus` and `booksSearchStatus` are lateinit and assigned only here, so
        // reading them before `initialize` throws.
        interestsSearchStatus = map(interestsSearchResult) {
            listLoadingStatus(it)
        }
        booksSearchStatus = map(booksSearchResult) {
            listLoadingStatus(it)
        }
    }

    /**
     * The visibility is recomputed when the query flag, the tab or the articles result changes.
     */
    private fun setupResultsVisibility() {
        listOf<LiveData<*>>(
            queryNotEmpty,
            searchType,
            articlesSearchResult
        ).forEach { source ->
            resultsVisible.addSource(source) {
                resultsVisible.value = shouldShowResults()
            }
        }
    }

    /**
     * On the Articles tab, results show once the articles result is neither idle nor null. On
     * other tabs they follow the last query flag, where null counts as false.
     */
    private fun shouldShowResults(): Boolean {
        val queryNotEmptyValue = queryNotEmpty.value ?: false
        return if (isArticlesTab()) !articlesSearchResult.value.isIdleOrNull() else queryNotEmptyValue
    }

    private fun searchBooks(query: String) {
        // Page loads share this disposable, so a new search also stops any page load of the old
        // query, and resetting the token starts paging again from the first page.
        searchDisposable.clear()
        nextPageToken = null

        if (query.isEmpty()) {
            booksQuery = ""
            booksSearchResult.value = Resource.Empty()
        } else {
            booksSearchResult.value = Resource.Loading()

            // The first page has a timeout of `searchTimeout` milliseconds. Because `retry`
            // resubscribes the whole upstream, each of up to three retries on any error gets a
            // fresh timeout.
            searchDisposable.add(
                booksRepository.searchBooks(query, booksPageSize, null)
                    .timeout(searchRepository.searchTimeout, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry(REPETITION_COUNT_ON_TIMEOUT_ERROR)
                    .subscribe(
                        { result -> onBooksResult(query, result) },
                        ::onBooksError
                    )
            )
        }
    }

    private fun onBooksResult(query: String, result: com.evsanor.pressreader.android.core.catalog.books.model.BookPagedResult) {
        // Stores the query this page belongs to, so later pages keep using it even if the screen's
        // query changes. More pages are flagged available only when a continuation token came
        // back.
        booksQuery = String(query.toCharArray())
        booksSearchResult.value = booksSearchResult.value!!.toLoaded(result.itemsOrEmpty, result.continuationToken != null)
        nextPageToken = result.continuationToken
    }

    /**
     * Replaces the whole books result with a recoverable generic error, dropping any items shown
     * before.
     */
    private fun onBooksError(e: Throwable) {
        e.printStackTrace()
        booksSearchResult.value = Resource.Failure(
            resourcesManager.getString(R.string.search_error),
            true    //recoverable
        )
    }

    /**
     * Does nothing without an interests manager. Otherwise it stops the previous interest requests
     * and starts a new search with the same timeout and retry policy as books.
     */
    private fun searchInterests(query: String) {
        interestRepository
            ?.let { interestRepository ->
            interestsDisposable.clear()
            interestsSearchResult.value = Resource.Loading()

            interestsDisposable.add(
                interestRepository.search(query)
                    .timeout(searchRepository.searchTimeout, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry(REPETITION_COUNT_ON_TIMEOUT_ERROR)
                    .subscribe(
                        { interests ->
                            onInterestsResult(
                                interestRepository,
                                interests
                            )
                        },
                        ::onInterestSearchError
                    )
            )
        }
    }

    private fun onInterestsResult(
        interestRepository: InterestsManager,
        interests: List<Interest>
    ) {
        // More results are assumed when the page reached `maxInterests`. Example: with a maximum
        // of 20, 20 results set the flag and 12 do not.
        interestsSearchResult.value = interestsSearchResult.value!!.toLoaded(
            interests,
            interests.size >= interestRepository.maxInterests
        )
    }

    /**
     * Replaces the interests result with a recoverable generic error and drops earlier items.
     */
    private fun onInterestSearchError(e: Throwable) {
        e.printStackTrace()
        interestsSearchResult.value = Resource.Failure(
            resourcesManager.getString(R.string.search_error),
            true    //recoverable
        )
    }

    private fun loadMoreBooks() {
        // The Loading guard stops overlapping page requests. The items are captured before the
        // state switches to loading so that the callback can append to them.
        if (booksSearchResult.value !is Resource.Loading) {
            val prevValues = booksSearchResult.value!!.data

            booksSearchResult.value = booksSearchResult.value!!
                .toLoading(flag = true)

            // Page requests reuse `booksQuery` and retry up to three times, but have no timeout.
            searchDisposable.add(
                booksRepository.searchBooks(booksQuery, booksPageSize, nextPageToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry(REPETITION_COUNT_ON_TIMEOUT_ERROR)
                    .subscribe(
                        { result ->
                            onMoreBooksResult(prevValues, result)
                        },
                        ::onMoreBooksError
                    )
            )
        }
    }

    /**
     * The new page is appended after the previous items. Example: 20 shown and 20 new gives 40,
     * with more available only if a token came back; the token then advances.
     */
    private fun onMoreBooksResult(prevValues: List<Book>?, result: com.evsanor.pressreader.android.core.catalog.books.model.BookPagedResult) {
        val tempList = mutableListOf<Book>()
        if (prevValues != null) {
            tempList.addAll(prevValues)
        }
        tempList.addAll(result.itemsOrEmpty)

        booksSearchResult.value = booksSearchResult.value!!.toLoaded(tempList, result.continuationToken != null)
        nextPageToken = result.continuationToken
    }

    /**
     * A failed page keeps the items already shown and marks the error recoverable.
     */
    private fun onMoreBooksError(e: Throwable) {
        e.printStackTrace()
        booksSearchResult.value = booksSearchResult.value!!.toError(
            resourcesManager.getString(R.string.search_error),
            true,   //recoverable
            booksSearchResult.value!!.data,
            false
        )
    }

    /**
     * Same guard and capture as book paging. `searchNext` takes no query, and the request goes
     * into `interestsDisposable`, so a new interest search stops it.
     */
    private fun loadInterests() {
        if (interestsSearchResult.value !is Resource.Loading) {
            interestRepository?.let { repository ->
                val prevValues = interestsSearchResult.value!!.data

                interestsSearchResult.value = interestsSearchResult.value!!
                    .toLoading(flag = true)

                interestsDisposable.add(
                    repository.searchNext()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retry(REPETITION_COUNT_ON_TIMEOUT_ERROR)
                        .subscribe(
                            { newInterests ->
                                onInterestsLoaded(
                                    prevValues,
                                    repository,
                                    newInterests
                                )
                            },
                            ::onInterestLoadError
                        )
                )
            }
        }
    }

    /**
     * `tempList` starts as a copy of the earlier items and is passed with the new page to `join`
     * before being published. The more-available flag looks only at the size of the new page.
     */
    private fun onInterestsLoaded(
        prevValues: List<Interest>?,
        interestRepository: InterestsManager,
        newInterests: List<Interest>
    ) {
        val tempList = mutableListOf<Interest>()
        if (prevValues != null) {
            tempList.addAll(prevValues)
        }
        interestRepository.join(
            tempList,
            newInterests
        )
        interestsSearchResult.value = interestsSearchResult.value!!.toLoaded(
            tempList,
            newInterests.size >= interestRepository.maxInterests
        )
    }

    /**
     * A failed interest page keeps the earlier items and marks the error recoverable.
     */
    private fun onInterestLoadError(e: Throwable) {
        e.printStackTrace()
        interestsSearchResult.value = interestsSearchResult.value!!.toError(
            resourcesManager.getString(R.string.search_error),
            true,   //recoverable
            interestsSearchResult.value!!.data,
            false
        )
    }

    /**
     * Steps in order: the repository gets an empty query, the enabled interest and book results
     * are reset, the pending retry is dropped, and empty article params are sent. The repository
     * results and saved scroll states are cleared after that.
     */
    private fun clearSearch() {
        setSearchQuery("", false)

        if (interestsEnabled) {
            searchInterests("")
        }
        if (booksEnabled) {
            searchBooks("")
        }
        lastQuery = ""

        submitSearch(SearchQuery("", "Articles"))
        searchRepository.clearResults()
        viewStates.clear()
    }

    /**
     * Отображает результаты запроса истории
     * */
    private fun applyQueryHistory(query: Resource<List<HistoryEntry>>) {

        // Any state that carries data, even Loading or Failure, is shown as Success. Without data,
        // Loading keeps the current value in its loading form and Failure becomes a recoverable
        // failure with an empty message; any other state leaves the history unchanged.
        query.data?.let {
            queryHistory.value = (Resource.Success(it))
        } ?: run {
            if (query is Resource.Loading) {
                queryHistory.value = (queryHistory.value.toLoadingState())
            } else if (query is Resource.Failure) {
                queryHistory.value = (Resource.Failure("", true))
            }
        }
    }

    /**
     * Отображает результаты предложений
     * */
    private fun applySuggestions(query: Resource<List<SearchItem>>) {
        // Same mapping as for history, applied to the legacy suggestions.
        query.data?.let {
            suggestions.value = (Resource.Success(it))
        } ?: run {
            if (query is Resource.Loading) {
                suggestions.value = (suggestions.value.toLoadingState())
            } else if (query is Resource.Failure) {
                suggestions.value = (Resource.Failure("", true))
            }
        }
    }

    /**
     * Загружает историю при наличии сети, иначе публикует сообщение об ошибке
     * */
    fun observeNetworkState() {
        // Online, the history is loaded. Offline, the no-connection text is posted to
        // `errorMessage`.
        searchRepository.checkConnection { connected ->
            if (connected) {
                loadQueryHistory()
            } else {
                errorMessage.postValue(
                    AppContainer.peekInstance().appContext
                        .getString(R.string.error_no_connection)
                )
            }
        }
    }

    fun selectInterest(interest: Interest) {
        // The Tag gets the interest's id and name, with 0.0 as its third argument.
        homeFeedSection.postValue(HomeFeedSection(Tag(interest.id, interest.name, 0.0)))
    }

    /**
     * Изменяет порядок сортировки
     * @sorting способ сортировки
     */
    fun setSortOrder(sorting: PublicationRepository.SortOrder) {
        // Uses `applySorting`, while `setSortingOption` uses `changeSorting`.
        searchRepository.applySorting(sorting)
    }

    /**
     * Возвращает экран поиска в изначальное состояние
     * */
    fun resetSearch() {
        clearSearch()
    }

    /**
     * Выполняет поиск и устанавливает значение состояния поиска
     * */
    fun search(text: String) {
        // The text is saved as a recent query before the empty check, so an empty text is passed
        // to the repository too.
        saveRecentQuery(text)
        var queryNotEmptyValue = true
        if (text.isNotEmpty()) {
            // Throws if `initialize` has not run, because `initialized` is still null.
            setSearchQuery(text, initialized!!)

            if (interestsEnabled) {
                searchInterests(text)
            }

            if (booksEnabled) {
                searchBooks(text)
            }

            submitSearch(SearchQuery(text, "Articles"))
            lastQuery = text
            // Uses `postValue`, so the submitted tab changes on a later main-thread pass, not
            // within this call.
            submittedSearchType.postValue(searchType.value)
            viewStates.clear()
        } else {
            // An empty text resets every source and then reloads the history that the empty screen
            // shows.
            clearSearch()

            if (useNewFlow) {
                loadQueryHistory()
            }
            queryNotEmptyValue = false
        }

        // Both flags are posted after either branch, so observers see the new value only on a
        // later main-thread pass.
        queryNotEmpty.postValue(queryNotEmptyValue)
        queryNotEmptyState.postValue(queryNotEmptyValue)
    }

    fun submitSearch(params: SearchQuery) {
        // Every article request carries `searchLimit` and the fixed value "search".
        val query = SearchArticleParams(params, searchLimit, "search")

        searchRepository.updateSearchParams(query)
    }

    /**
     * Делает поисковый запрос статей по последнему запросу, если он был перед этим, но не был выполнен
     * */
    fun retryPendingSearch() {
        // One-shot: once resubmitted, the pending text is cleared, so a second call does nothing
        // until the next `search`.
        if (lastQuery.isNotEmpty()) {
            submitSearch(SearchQuery(lastQuery, "Articles"))
            lastQuery = ""
        }
    }

    /**
     * Asks for the next page of the publications found.
     */
    fun clearHistory() {
        searchRepository.clearFilters()
    }

    fun isBooksEnabled() = booksEnabled

    fun isInterestsEnabled() = interestsEnabled

    /**
     * Очищает результаты поиска
     * */
    fun clearCache() {
        // Clears only the repository results; the query, history and book or interest results
        // stay.
        searchRepository.clearResults()
    }

    fun isArticlesTab(): Boolean {
        // A null tab counts as not the Articles tab.
        return searchType.value == SearchPagerAdapter.SearchTab.Articles
    }

    /**
     * Флаг отвечающий за новый режим компоновки элементов UI
     */
    fun isNewFlowEnabled() = useNewFlow

    fun getQueryNotEmptyState(): MutableLiveData<Boolean> {
        return queryNotEmptyState
    }

    /**
     * Возвращает состояние загрузки результатов поиска
     * */
    fun getEmptyState(): MediatorLiveData<Boolean> {
        return emptyState
    }

    /**
     * `clear()` on each composite stops its subscriptions, so no late callback writes to this
     * model's LiveData after the repository is reset.
     */
    override fun onCleared() {
        super.onCleared()

        searchRepository.reset()
        thumbnailDisposable.clear()
        interestsDisposable.clear()
        searchDisposable.clear()
    }

    /**
     * Инициализирует данные
     * */
    fun initialize(combinePublications: Boolean) {
        // Only the first call does anything; later calls are ignored, even with a different
        // `combinePublications`.
        if (initialized == null) {
            initialized = combinePublications
            suggestions.value = Resource.Empty()
            queryHistory.value = Resource.Empty()
            // Assigned before `setupStatusSources` and `setupResultsVisibility`, which attach to
            // these exact objects.
            articlesSearchResult = searchRepository.searchArticlesResult
            // In combine mode, a mediator re-merges featured and main publications on each change
            // of either one. Otherwise the main publications LiveData is used directly.
            publicationsSearchResult = if (combinePublications) {
                MediatorLiveData<Resource<PublicationsSearchResult>>().apply {
                    addSource(searchRepository.publicationsLiveData) {
                        value = combinePublicationsResults()
                    }
                    addSource(searchRepository.publicationsResult) {
                        value = combinePublicationsResults()
                    }
                }
            } else {
                searchRepository.publicationsLiveData
            }
            setupStatusSources()
            setupResultsVisibility()
            // With no current service, no interests manager is created, and interest searches stay
            // idle.
            if (interestsEnabled) {
                val service = AppContainer.peekInstance().account.currentService
                if (service != null) {
                    interestRepository = InterestsManager(service)
                }
            }
            // The history and repository suggestions both feed `historyAndSuggestions`, after
            // which the first history load starts.
            if (useNewFlow) {
                historyAndSuggestions.addSource(queryHistory) {
                    historyAndSuggestions.value = buildSuggestionItems()
                }
                historyAndSuggestions.addSource(searchRepository.suggestionsLiveData) {
                    historyAndSuggestions.value = buildSuggestionItems()
                }
                loadQueryHistory()
            } else {
                loadLegacyResults()
            }
            // The base URL is fetched off the main thread, and errors are only printed, so
            // `baseUrl` can stay empty.
            thumbnailDisposable.add(
                loadThumbnailUrlCompletable()
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ }, { e -> e.printStackTrace() })
            )
        }
    }

    /**
     * Передает запрос в репозиторий поиска
     * */
    fun setSearchQuery(query: String, combinePublications: Boolean) {
        // Used by `search` with the mode chosen in `initialize`, and by `clearSearch` with false.
        searchRepository.search(query, combinePublications)
    }
}
