/*
 * Returns trending suggestions parsed from a fixed JSON array of seven name entries, wrapping each
 * object in a TrendingItem.
 */
package com.evsanor.pressreader.android.core.net

import com.google.gson.JsonParser
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.SearchItem
import io.reactivex.Observable
import io.reactivex.Single

class TrendingSuggestionsApi {

    fun getTrendingSuggestions(service: Service, query: String?): Single<List<SearchItem>>  {
        val response ="[{\"name\": \"Fernando Castillo\"},{\"name\": \"Andreas Pereira\"},{" +
                "\t\"name\": \"Wall Street Journal\"},{\"name\": \"New York Times\"},{\"name\": \"Jodie comer\"},{\"name\": \"Donald trump\"},{\"name\": \"Poker\"}]"

        return JsonParser.parseString(response)
            .asJsonArray
            .map {
                SearchItem.TrendingItem(it.asJsonObject)
            }.let {
                // fromArray receives the whole list as one element, so the Observable emits
                // exactly one item, as Single.fromObservable requires.
                Single.fromObservable(Observable.fromArray(it))
            }

    }
}
