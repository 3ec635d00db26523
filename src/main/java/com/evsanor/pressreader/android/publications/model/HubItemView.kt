package com.evsanor.pressreader.android.publications.model

/**
 * A row of the hub lists. type is the adapters' view type; items are the hub items the row shows
 * (none for the loading cell, the sorting selector and the headers).
 */
abstract class HubItemView<T : HubItem>(val type: Int, val items: List<T>) {

    fun firstItem(): T = items.first()

    /**
     * Same kind of row showing the same publications, books or documents, whatever their flags.
     */
    fun equalsByIds(other: HubItemView<*>): Boolean =
        javaClass == other.javaClass && type == other.type &&
                items.map { it.itemId() } == other.items.map { it.itemId() }

    override fun equals(other: Any?): Boolean =
        other is HubItemView<*> && javaClass == other.javaClass && type == other.type && items == other.items

    override fun hashCode(): Int = 31 * type + items.hashCode()

    class Publication(item: HubItem.Newspaper) : HubItemView<HubItem.Newspaper>(4, listOf(item))

    class FeaturedContentDocument(item: HubItem.FeaturedDocumentItem) :
        HubItemView<HubItem.FeaturedDocumentItem>(21, listOf(item))

    class FeaturedContentPlaceholder : HubItemView<HubItem>(22, emptyList())

    class FeaturedContentNewspaper(item: HubItem.Newspaper) : HubItemView<HubItem.Newspaper>(23, listOf(item))

    class Book(item: HubItem.SingleBook) : HubItemView<HubItem.SingleBook>(26, listOf(item))

    class AutoDownloadHeader : HubItemView<HubItem>(14, emptyList())

    class ServiceSelectionHeader : HubItemView<HubItem>(15, emptyList())

    class Loader : HubItemView<HubItem>(16, emptyList())

    class Calendar : HubItemView<HubItem>(17, emptyList())

    class Sorting : HubItemView<HubItem>(25, emptyList())

    /**
     * Hub row of banners.
     */
    class Banners(items: List<HubItem>) : HubItemView<HubItem>(1, items)

    /**
     * Hub row of categories, drawn with the images found at imageUrl.
     */
    class Categories(items: List<HubItem.Category>, val imageUrl: String?) :
        HubItemView<HubItem.Category>(2, items)

    /**
     * Hub row of publications under a title; filter selects all of them.
     */
    class Section(val title: String, val filter: com.evsanor.pressreader.android.core.catalog.NewspaperFilter, items: List<HubItem.Newspaper>) :
        HubItemView<HubItem.Newspaper>(3, items)

    /**
     * Hub row of books.
     */
    class Books(items: List<HubItem.SingleBook>) : HubItemView<HubItem.SingleBook>(5, items)
}

private fun HubItem.itemId(): Any? = when (this) {
    is HubItem.Newspaper -> newspaper.cid to newspaper.issueDate
    is HubItem.SingleBook -> book.id
    is HubItem.FeaturedDocumentItem -> document.data.id
    is HubItem.Category -> category.categoryId
    else -> this
}

/**
 * One publication row per newspaper, in list order.
 */
fun List<HubItem.Newspaper>.toHubItemViewPublications(): List<HubItemView<*>> =
    map { HubItemView.Publication(it) }
