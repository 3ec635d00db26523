/*
 * Holds the settings for one catalog query: a mode, a title, a sort order and many optional
 * constraints on publications, countries, categories, services and books. Construction sets `path`
 * from the mode, and the one-argument constructor also takes its title and sort from the mode.
 * Parcelling writes the whole object as one Gson JSON string and reads it back with the same
 * library. `clone` gives each copy its own lists.
 */
package com.evsanor.pressreader.android.core.catalog

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.Gson
import com.evsanor.pressreader.android.core.Service

data class NewspaperFilter(
    var mode: Mode,
    var title: String,
    var sort: SortOrder,
    var path: String = "",
    var maxCount: Int = 0,
    var type: Publication.PublicationType? = null,
    var country: CountryInfo? = null,
    var region: Category? = null,
    var language: LanguageInfo? = null,
    var category: Category? = null,
    var group: String? = null,
    var isGroupData: Boolean = false,
    var filterKeyword: String? = null,
    var cid: String? = null,
    var parentItem: Publication? = null,
    var skipSupplements: Boolean = false,
    var filterSupplements: Boolean = false,
    var skipSupplementsSelection: Boolean = false,
    var index: Int = 0,
    var expectedCount: Int = 0,
    var addSupplementCount: Boolean = false,
    var titleCategory: String? = null,
    var allowDisplayFilterPanel: Boolean = true,
    var fillCountries: Boolean = false,
    var skipCount: Int? = null,
    var cidList: List<String> = emptyList(),
    var columns: List<String> = emptyList(),
    var services: List<Service> = emptyList(),
    var featuredByHotSpotCidList: List<String> = emptyList(),
    var section: Category? = null,
    var parentForEditions: Publication? = null,
    var booksFilter: BooksFilter? = null
) : Parcelable, Cloneable {

    // Title and sort order come from the mode's defaults
    constructor(mode: Mode) : this(mode, mode.titleFor(), mode.sortTypeFor())

    /**
     * Runs after the constructor arguments are stored, so these five modes always overwrite any
     * `path` given. For example, `NewspaperFilter(Mode.Free, "x", SortOrder.Title, path = "abc")`
     * ends with `path` "free". Other modes keep the passed `path`.
     */
    init {
        when (mode) {
            Mode.Favorites -> path = "favorites"
            Mode.Free -> path = "free"
            Mode.Recently -> path = "recently_read"
            Mode.Featured -> path = "featured"
            Mode.FeaturedByHotSpot -> path = "featured_by"
            else -> {}
        }
    }

    // Shallow clone with the lists copied
    public override fun clone() = (super.clone() as NewspaperFilter).apply {
        // `super.clone()` copies references only. Copying the lists means that replacing or
        // rebuilding a list on the clone never affects the original. Object fields such as
        // `country`, `parentItem` and `booksFilter` stay shared.
        services = services.toList()
        cidList = cidList.toList()
        columns = columns.toList()
        featuredByHotSpotCidList = featuredByHotSpotCidList.toList()
    }

    enum class Mode {
        All,
        Favorites,
        Free,
        Recently,
        Featured,
        FeaturedByHotSpot,
        LinkedService,
        LatestIssueDates,
        Downloaded,
        PurchaseAdvices
    }

    enum class SortOrder {
        Title,
        Rate,
        Date,
        FeaturedOrder,
        FeaturedByHotSpotOrder,
        Order,
    }

    fun setColumns(columns: Array<String>) {
        this.columns = columns.asList()
    }

    fun setService(service: Service) {
        services = listOf(service)
    }

    /**
     * The four listed modes are never keyword-filterable. Other modes return true only when
     * `filterKeyword` is null or empty.
     */
    fun isKeywordFilterable(): Boolean = when (mode) {
            Mode.Favorites,
            Mode.Free,
            Mode.Recently,
            Mode.Featured -> false
            else -> TextUtils.isEmpty(filterKeyword)
        }

    /**
     * Returns null rather than an empty array when there are no services. One service with id 7
     * gives `[7]`.
     */
    fun getServiceIds(): Array<Long>? {
        return services
            .takeIf { it.isNotEmpty() }
            ?.map { it.id }
            ?.toTypedArray()
    }

    /**
     * Only these five fields count. `type`, `filterKeyword`, `section` and `booksFilter` don't
     * make this true.
     */
    val hasAnyFilter: Boolean
        get() = category != null
                || country != null
                || region != null
                || language != null
                || group != null


    override fun describeContents() = 0

    /**
     * The flags are ignored. The whole object, nested values included, goes out as a single JSON
     * string, and `createFromParcel` reads that same string back.
     */
    override fun writeToParcel(dest: Parcel, i: Int) {
        dest.writeString(Gson().toJson(this))
    }

    /**
     * A non-empty `path` wins over `title`. That means filters in the five path-setting modes show
     * their path text.
     */
    fun getDisplayTitle(): String {
        if (TextUtils.isEmpty(path)) {
            return title
        }
        return path
    }

    companion object {
        @JvmField
        val CREATOR = ParcelCreator()
    }

    class ParcelCreator : Parcelable.Creator<NewspaperFilter> {
        override fun createFromParcel(parcel: Parcel): NewspaperFilter =
            Gson().fromJson(parcel.readString(), NewspaperFilter::class.java)

        override fun newArray(size: Int) = arrayOfNulls<NewspaperFilter>(size)
    }

    data class BooksFilter(
        val type: BooksFilterType,
        val categoryId: Int? = null,
        val contributorRole: String? = null,
        val contributorId: Int? = null,
        val seriesId: Int? = null
    ) {
        /**
         * Built once when the object is created, with null parts printed as "null". For example,
         * `BooksFilter(ALL)` gives
         * "type=ALL.contributionRole=null.contributionId=null.seriesId=null.categoryId=null".
         */
        val description: String =
            "type=${type.name}" +
            ".contributionRole=$contributorRole" +
            ".contributionId=$contributorId" +
            ".seriesId=$seriesId" +
            ".categoryId=$categoryId"

        enum class BooksFilterType {
            FEATURED,
            NEWS_RELEASES,
            JUST_ADDED,
            ALL
        }
    }
}
