/*
 * Models the entries a search list can show: named entries that carry a name string, and singleton
 * placeholders for loading, clear-history and empty results.
 */
package com.evsanor.pressreader.android.core.catalog

import com.google.gson.JsonObject

sealed class SearchItem {

    data class TrendingItem(
        override val name: String
    ) : NamedItem(name) {
        /**
         * Reads the "name" member; if it is absent, the lookup yields null and asString throws.
         */
        constructor(jsonData: JsonObject) : this(jsonData["name"].asString)
    }

    data class HistoryItem(
        override val name: String
    ) : NamedItem(name)

    open class NamedItem(
        open val name: String
    ) : SearchItem()

    open class PlaceholderItem : SearchItem()

    object LoadingItem : PlaceholderItem()
    object ClearHistoryItem : PlaceholderItem()
    object EmptyResultItem : PlaceholderItem()

    data class StorySuggestionItem(
        override val name: String
    ) : NamedItem(name)
}
