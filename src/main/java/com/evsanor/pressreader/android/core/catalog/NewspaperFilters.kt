/*
 * Factory functions build NewspaperFilter instances for each catalog screen. Localized titles come
 * from the app context and the user's stored sort from AppContainer.peekInstance(). Extensions
 * pick a default sort and title per mode and sort lists of categories and publications. The
 * hot-spot and book factories start from createAllFilter and then change mode, type, title or
 * path. Because of that, its settings (skipping supplements, grouped data, NewspaperDao columns)
 * carry over to them.
 */
package com.evsanor.pressreader.android.core.catalog

import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.Publication.PublicationType
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter.Mode
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter.SortOrder
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao
import com.evsanor.pressreader.android.di.AppContainer

/**
 * Base filter with path "all", the user's local store sort and supplement counts added.
 */
fun createAllFilter(): NewspaperFilter {
    val filter = NewspaperFilter(Mode.All, AppContainer.peekInstance().appContext.getString(R.string.all), AppContainer.peekInstance().userProvider.localStoreSort)
    filter.run {
        path = "all"
        skipSupplements = true
        skipSupplementsSelection = true
        addSupplementCount = true
        setColumns(NewspaperDao.COLUMNS)
        isGroupData = true
    }
    return filter
}

fun createDownloadedFilter(sort: SortOrder): NewspaperFilter {
    return NewspaperFilter(Mode.Downloaded, AppContainer.peekInstance().appContext.getString(R.string.downloaded), sort)
}

/**
 * Same setup as the all filter except it adds no supplement count and is limited to the given
 * services.
 */
fun createFavoritesFilter(services: List<Service>): NewspaperFilter {
    val filter = NewspaperFilter(Mode.Favorites, AppContainer.peekInstance().appContext.getString(R.string.my_publications), AppContainer.peekInstance().userProvider.localStoreSort)
    filter.run {
        path = "favorites"
        skipSupplements = true
        skipSupplementsSelection = true
        setColumns(NewspaperDao.COLUMNS)
        isGroupData = true
        this.services = services
    }
    return filter
}

/**
 * Mode.All narrowed by the type argument; the magazines factory below differs only in type and
 * title.
 */
fun createTopNewspapersFilter(sort: SortOrder): NewspaperFilter {
    return NewspaperFilter(
        Mode.All,
        AppContainer.peekInstance().appContext.getString(R.string.top_newspapers),
        sort,
        type = PublicationType.Newspaper
    )
}

fun createTopMagazinesFilter(sort: SortOrder): NewspaperFilter {
    return NewspaperFilter(
        Mode.All,
        AppContainer.peekInstance().appContext.getString(R.string.top_magazines),
        sort,
        type = PublicationType.Magazine
    )
}

fun createRecommendedFilter(): NewspaperFilter {
    return NewspaperFilter(Mode.Featured, AppContainer.peekInstance().appContext.getString(R.string.recommended), SortOrder.FeaturedOrder)
}

/**
 * Mode, sort and title replace those from createAllFilter. cidList is what FeaturedByHotSpotOrder
 * later ranks by.
 */
fun createHotSpotFilter(hotSpotName: String, cidList: List<String>): NewspaperFilter {
    val filter = createAllFilter()
    filter.mode = Mode.FeaturedByHotSpot
    filter.run {
        sort = SortOrder.FeaturedByHotSpotOrder
        title =  hotSpotName
        featuredByHotSpotCidList = cidList
    }
    return filter
}

fun createRecentlyReadFilter(): NewspaperFilter {
    return NewspaperFilter(Mode.Recently, AppContainer.peekInstance().appContext.getString(R.string.recently_read), AppContainer.peekInstance().userProvider.localStoreSort)
}

fun createMyPublicationsFilter(sort: SortOrder): NewspaperFilter {
    return NewspaperFilter(Mode.Favorites, AppContainer.peekInstance().appContext.getString(R.string.my_publications), sort)
}

fun createLinkedServiceFilter(service: Service, sort: SortOrder): NewspaperFilter {
    // label!! throws NullPointerException when the service has no label.
    val filter = NewspaperFilter(Mode.All, service.label!!, sort)
    filter.path = "linked_service." + service.name
    return filter
}

fun createBooksFilter(title: String? = null, booksFilter: NewspaperFilter.BooksFilter? = null): NewspaperFilter {

    // Type, title, path and booksFilter override the all-filter base; the title falls back to the
    // books string when none is given.
    return createAllFilter().apply {
        type = PublicationType.Book
        this.title = title ?: AppContainer.peekInstance().appContext.getString(R.string.books)
        path = "books." + booksFilter?.description
        this.booksFilter = booksFilter
    }
}

/**
 * The path is "category." plus the slug, e.g. slug "sports" gives "category.sports".
 */
fun createCategoryFilter(category: Category, sort: SortOrder): NewspaperFilter {
    val filter = NewspaperFilter(Mode.All, category.displayName, sort)
    filter.category = category
    filter.path = "category." + category.slug
    return filter
}

/**
 * Both extensions just forward the receiver mode to the private helpers below.
 */
fun NewspaperFilter.Mode.sortTypeFor(): SortOrder = defaultSortType(this)

fun NewspaperFilter.Mode.titleFor(): String = defaultTitle(this)

/**
 * Only Featured has a fixed sort; every other mode uses the user's local store sort.
 */
private fun defaultSortType(mode: Mode) =
    when (mode) {
        Mode.Featured -> SortOrder.FeaturedOrder
        else -> AppContainer.peekInstance().userProvider.localStoreSort
    }

/**
 * Modes other than Free, Recently and Favorites get the generic "all" title.
 */
private fun defaultTitle(mode: Mode) =
    when (mode) {
        Mode.Free -> AppContainer.peekInstance().appContext.getString(R.string.top_free)
        Mode.Recently -> AppContainer.peekInstance().appContext.getString(R.string.recently_read)
        Mode.Favorites -> AppContainer.peekInstance().appContext.getString(R.string.my_publications)
        else -> AppContainer.peekInstance().appContext.getString(R.string.all)
    }

/**
 * Order sorts by order with displayName breaking ties, and any other sort uses displayName alone.
 * For example, (B,2), (C,1), (A,1) becomes A, C, B.
 */
fun List<Category>.sortCategories(sort: SortOrder): List<Category> {
    val compareByDisplayName = compareBy<Category> { it.displayName }
    val compareByDisplayOrder = Comparator<Category> { a, b -> a.order.compareTo(b.order) }
        .then(compareByDisplayName)
    return when (sort) {
        SortOrder.Order -> sortedWith(compareByDisplayOrder)
        else -> sortedWith(compareByDisplayName)
    }
}

/**
 * Rate and Date sort descending and the rest ascending. sortedWith is stable, so ties keep their
 * input order.
 */
fun List<Publication>.sortPublications(sort: SortOrder = SortOrder.Rate, hotSpotCidList: List<String>? = emptyList()): List<Publication> {
    // In FeaturedByHotSpotOrder, cids absent from hotSpotCidList get index -1 and come first. With
    // list [x, y], publications y, z, x sort to z, x, y.
    return when (sort) {
        SortOrder.Title -> sortedWith(compareBy { it.displayTitle })
        SortOrder.Rate -> sortedWith(compareByDescending { it.rate })
        SortOrder.FeaturedOrder -> sortedWith(compareBy { it.featuredOrderNum })
        SortOrder.Order -> sortedWith(compareBy { it.orderNum })
        SortOrder.Date -> sortedWith(compareByDescending { it.issueDate })
        // Without a hot spot list every position counts as -1
        SortOrder.FeaturedByHotSpotOrder -> sortedWith(Comparator { a: Publication, b: Publication ->
            (hotSpotCidList?.indexOf(a.cid) ?: -1).compareTo(hotSpotCidList?.indexOf(b.cid) ?: -1)
        })
    }
}
