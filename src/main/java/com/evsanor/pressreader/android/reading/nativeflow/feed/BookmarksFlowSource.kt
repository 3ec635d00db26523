/*
 * Pages through a collection's items with CollectionApi and turns each response into list items.
 * Each createSource call asks for the page after mTailToken, and the token is updated from
 * Meta.LastToken on every response that has Items, so calls must run one after another; refresh
 * clears the token. An empty Items array marks the source exhausted and may emit an end marker.
 * Page-set blocks can be filtered out of each page.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed

import com.google.gson.JsonElement
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.net.CollectionApi
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.EndOfListItem
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.IOException

open class BookmarksFlowSource(
        service: Service?,
        private val profileId: String?,
        val collection: Collection?,
        private val cachePreferred: Boolean = false,
        private val mRemovePageSets: Boolean = false
) : DataProvider(service) {

    /**
     * Set when a page comes back with an empty Items array; isExhausted reports it.
     */
    private var mAtEnd: Boolean = false
    /**
     * Paging cursor sent with each request; it is empty until a response supplies LastToken, and
     * again after refresh.
     */
    private var mTailToken: String = ""

    override fun getEndpoint(): String = "bookmarks"
    override fun isExhausted(): Boolean = mAtEnd
    override fun refresh() {
        mTailToken = ""
    }

    /**
     * A subclass can override this to false to get an empty list, rather than an EndOfListItem,
     * when the data ends.
     */
    protected open val needEndOfStream: Boolean = true

    override fun createSource(): Observable<List<ListItem>> = requestBookmarks()

    /**
     * The request parameters hold only the social profile id, which may be null.
     */
    override fun createRequestParams(): HashMap<String, String?> = hashMapOf(
            "socialProfileId" to profileId)

    /**
     * On error the request is retried up to three times before the error reaches the subscriber;
     * parsing then runs on the computation scheduler.
     */
    private fun requestBookmarks(): Observable<List<ListItem>> =
            CollectionApi.getCollectionItems(profileId, collection?.id, cachePreferred, mTailToken)
                    .retry(3)
                    .observeOn(Schedulers.computation())
                    .flatMapObservable { json: JsonElement ->
                        val result = json.asJsonObject
                        // A response without Items counts as a failure even if it otherwise
                        // parses.
                        if (result.has("Items")) {
                            // Meta is expected whenever Items is present, because Gson's get
                            // returns null for a missing member and asJsonObject cannot run on it.
                            result.get("Meta").asJsonObject.apply {
                                // A missing or null LastToken leaves the previous cursor in place,
                                // so the next call sends the same token.
                                if (has("LastToken") && !get("LastToken").isJsonNull) {
                                    mTailToken = get("LastToken").asString
                                }
                            }
                            result.get("Items").run {
                                if (isJsonArray) {
                                    val items = asJsonArray
                                    if (items.size() != 0) {
                                        // parseItems is inherited and turns the array into list
                                        // items; the filter below drops page-set blocks only when
                                        // mRemovePageSets is true.
                                        parseItems(items)
                                                .map {
                                                    it.filter { block: ListItem ->
                                                        // 8 is the bookmarked page set block type
                                                        !(mRemovePageSets && block.type == 8)
                                                    }
                                                }.toObservable()
                                    } else {
                                        // Only an empty array marks exhaustion; a missing token
                                        // does not.
                                        mAtEnd = true
                                        Observable.just<List<ListItem>>(mutableListOf<ListItem>().apply {
                                            if (needEndOfStream) {
                                                add(EndOfListItem())
                                            }
                                        })
                                    }
                                } else {
                                    // Items that is present but not an array, such as an object,
                                    // is reported as an IOException.
                                    Observable.error<List<ListItem>>(IOException("Something went wrong"))
                                }
                            }
                        } else {
                            Observable.error<List<ListItem>>(IOException("Something went wrong"))
                        }
                    }
}
