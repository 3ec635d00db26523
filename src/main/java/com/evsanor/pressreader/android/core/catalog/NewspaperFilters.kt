package com.evsanor.pressreader.android.core.catalog

import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.Newspaper.PublicationType
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter.Mode
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter.SortOrder
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao
import com.evsanor.pressreader.android.di.ServiceLocator

/**
 * The hot spot and books builders start from this filter and override fields, so changes here
 * reach them too.
 */
fun createAllFilter(): NewspaperFilter {
    val filter = NewspaperFilter(Mode.All, ServiceLocator.getInstance().context.getString(R.string.all), ServiceLocator.getInstance().userSettings.newspaperSortType)
    filter.run {
        path = "all"
        skipSupplements = true
        skipSupplementsSelection = true
        addSupplementCount = true
        setColumns(NewspaperDao.LOCALSTORE_COLUMNS)
        isGroupData = true
    }
    return filter
}

fun createDownloadedFilter(sort: SortOrder): NewspaperFilter {
    return NewspaperFilter(Mode.Downloaded, ServiceLocator.getInstance().context.getString(R.string.downloaded), sort)
}

fun createFavoritesFilter(services: List<Service>): NewspaperFilter {
    val filter = NewspaperFilter(Mode.Favorites, ServiceLocator.getInstance().context.getString(R.string.my_publications), ServiceLocator.getInstance().userSettings.newspaperSortType)
    filter.run {
        path = "favorites"
        skipSupplements = true
        skipSupplementsSelection = true
        setColumns(NewspaperDao.LOCALSTORE_COLUMNS)
        isGroupData = true
        this.services = services
    }
    return filter
}

fun createTopNewspapersFilter(sort: SortOrder): NewspaperFilter {
    return NewspaperFilter(
        Mode.All,
        ServiceLocator.getInstance().context.getString(R.string.top_newspapers),
        sort,
        type = PublicationType.Newspaper
    )
}

fun createTopMagazinesFilter(sort: SortOrder): NewspaperFilter {
    return NewspaperFilter(
        Mode.All,
        ServiceLocator.getInstance().context.getString(R.string.top_magazines),
        sort,
        type = PublicationType.Magazine
    )
}

fun createRecommendedFilter(): NewspaperFilter {
    return NewspaperFilter(Mode.Featured, ServiceLocator.getInstance().context.getString(R.string.recommended), SortOrder.FeaturedOrder)
}

/**
 * The order of cidList becomes the display order through FeaturedByHotSpotOrder in
 * sortPublications.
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
    return NewspaperFilter(Mode.Recently, ServiceLocator.getInstance().context.getString(R.string.recently_read), ServiceLocator.getInstance().userSettings.newspaperSortType)
}

fun createMyPublicationsFilter(sort: SortOrder): NewspaperFilter {
    return NewspaperFilter(Mode.Favorites, ServiceLocator.getInstance().context.getString(R.string.my_publications), sort)
}

fun createLinkedServiceFilter(service: Service, sort: SortOrder): NewspaperFilter {
    // Throws NullPointerException when the service has no label. A service named x gets the path
    // "linked_service.x".
    val filter = NewspaperFilter(Mode.All, service.label!!, sort)
    filter.path = "linked_service." + service.name
    return filter
}

/**
 * With a null booksFilter the path becomes "books.null", because the template prints null.
 */
fun createBooksFilter(title: String? = null, booksFilter: NewspaperFilter.BooksFilter? = null): NewspaperFilter {

    return createAllFilter().apply {
        type = PublicationType.Book
        this.title = title ?: ServiceLocator.getInstance().context.getString(R.string.books)
        path = "books." + booksFilter?.description
        this.booksFilter = booksFilter
    }
}

/**
 * Title and path come from displayName and slug, which both default to the category name.
 */
fun createCategoryFilter(category: Category, sort: SortOrder): NewspaperFilter {
    val filter = NewspaperFilter(Mode.All, category.displayName, sort)
    filter.category = category
    filter.path = "category." + category.slug
    return filter
}

/**
 * Featured always sorts by FeaturedOrder. Every other mode uses the user's saved sort type.
 */
fun NewspaperFilter.Mode.sortTypeFor(): SortOrder = defaultSortType(this)

fun NewspaperFilter.Mode.titleFor(): String = defaultTitle(this)

private fun defaultSortType(mode: Mode) =
    when (mode) {
        Mode.Featured -> SortOrder.FeaturedOrder
        else -> ServiceLocator.getInstance().userSettings.newspaperSortType
    }

/**
 * Modes other than Free, Recently and Favorites get the "all" title.
 */
private fun defaultTitle(mode: Mode) =
    when (mode) {
        Mode.Free -> ServiceLocator.getInstance().context.getString(R.string.top_free)
        Mode.Recently -> ServiceLocator.getInstance().context.getString(R.string.recently_read)
        Mode.Favorites -> ServiceLocator.getInstance().context.getString(R.string.my_publications)
        else -> ServiceLocator.getInstance().context.getString(R.string.all)
    }

/**
 * Order sorts by order and breaks ties by displayName. Any other sort uses displayName alone. The
 * receiver is left unchanged.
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
 * Rate and Date put the highest values first. For the hot spot order, cids missing from the list
 * get index -1 and come first. With list [a, b] the result is unlisted, a, b.
 */
fun List<Newspaper>.sortPublications(sort: SortOrder = SortOrder.Rate, hotSpotCidList: List<String>? = emptyList()): List<Newspaper> {
    return when (sort) {
        SortOrder.Title -> sortedWith(compareBy { it.displayTitle })
        SortOrder.Rate -> sortedWith(compareByDescending { it.rate })
        SortOrder.FeaturedOrder -> sortedWith(compareBy { it.issueVersionOverride })
        SortOrder.Order -> sortedWith(compareBy { it.serviceId })
        SortOrder.Date -> sortedWith(compareByDescending { it.issueDate })
        // Without a hot spot list every position counts as -1
        SortOrder.FeaturedByHotSpotOrder -> sortedWith(Comparator { a: Newspaper, b: Newspaper ->
            (hotSpotCidList?.indexOf(a.cid) ?: -1).compareTo(hotSpotCidList?.indexOf(b.cid) ?: -1)
        })
    }
}
