package com.evsanor.pressreader.android.publications.model

import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.localstore.BannerItem
import com.evsanor.pressreader.android.personalization.BooleanProvider

/**
 * One entry of the publications hub lists: a publication, a category, a filter button, a book,
 * a featured document, a banner or the loading cell.
 */
sealed class HubItem {

    /**
     * The flags say what the thumbnail of the publication shows (title, issue date, download
     * button) and whether the date is written as month and year only.
     */
    data class Newspaper @JvmOverloads constructor(
        val newspaper: Publication,
        val showTitle: Boolean = true,
        val showDate: Boolean = true,
        val showDownload: Boolean = true,
        val monthYearDateFormat: Boolean = false
    ) : HubItem()

    data class Category(val category: com.evsanor.pressreader.android.core.catalog.Category) : HubItem()

    data class Filter(val filter: BannerItem) : HubItem()

    data class NewspaperFilter(val filter: com.evsanor.pressreader.android.core.catalog.NewspaperFilter) : HubItem()

    data class SingleBook(val book: Book) : HubItem()

    data class FeaturedDocumentItem(val document: FeaturedContent.FeaturedContentDocument) : HubItem()

    data class BooksBanner(val booksForBanner: List<Book>) : HubItem()

    object TrialBanner : HubItem()

    object OpenOnboardingBanner : HubItem()

    object GiftBanner : HubItem()

    object Loader : HubItem()

    companion object {
        /**
         * The banners of the hub, in display order: premium trial, personalization (onboarding),
         * the hot spot banner asking for the location permission, and the books banner.
         * A route state that is null or false shows no banner for it; the hot spot banner shows
         * while the location permission is neither granted nor refused for good.
         */
        @JvmStatic
        fun buildBannerList(
            isDeviceLocationGranted: Boolean,
            shouldShowLocationRationale: Boolean,
            books: List<Book>?,
            trialState: BooleanProvider?,
            personalizationState: BooleanProvider?
        ): List<HubItem> {
            val banners = mutableListOf<HubItem>()
            if (trialState?.value == true) {
                banners.add(TrialBanner)
            }
            if (personalizationState?.value == true) {
                banners.add(OpenOnboardingBanner)
            }
            if (!isDeviceLocationGranted && shouldShowLocationRationale) {
                banners.add(GiftBanner)
            }
            if (!books.isNullOrEmpty()) {
                banners.add(BooksBanner(books))
            }
            return banners
        }
    }
}
