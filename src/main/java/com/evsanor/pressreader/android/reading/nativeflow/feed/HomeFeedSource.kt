/*
 * Pages through the home feed with FeedRequests, one page per createSource call, and keeps the
 * cursor from meta.lastToken between calls. A null or empty items value ends the stream with a
 * single EndOfListItem and marks the source exhausted. refresh clears both the cursor and the
 * exhausted flag. Response keys here are lowercase, and the end marker is always added.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed

import com.google.gson.JsonElement
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.net.FeedRequests
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.EndOfListItem
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.IOException

class HomeFeedSource(service: Service?) : DataProvider(service) {

    private var atEnd: Boolean = false
    private val feedApi = FeedRequests()
    /**
     * Empty until a response supplies lastToken, and again after refresh.
     */
    private var mTailToken: String = ""

    override fun getEndpoint(): String = "bookmarks"
    override fun isExhausted(): Boolean = atEnd
    override fun refresh() {
        atEnd = false
        mTailToken = ""
    }

    /**
     * Both end cases use this helper, so the flag and the single end marker always change
     * together.
     */
    private fun endOfStream(): Observable<List<ListItem>> {
        atEnd = true
        return Observable.just<List<ListItem>>(mutableListOf(EndOfListItem()))
    }

    override fun createSource(): Observable<List<ListItem>> =
            requestPage()

    /**
     * retry resubscribes up to three times on error, which repeats the request with the same
     * cursor; parsing then runs on the computation scheduler.
     */
    private fun requestPage(): Observable<List<ListItem>> =
            feedApi.getFeed(service, mTailToken)
                    .retry(3)
                    .observeOn(Schedulers.computation())
                    .flatMapObservable { json: JsonElement ->
                        val result = json.asJsonObject
                        // The items key is required; a response without it becomes an IOException.
                        if (result.has("items")) {
                            result.get("meta").asJsonObject.apply {
                                // A null or missing lastToken keeps the old cursor.
                                if (has("lastToken") && !get("lastToken").isJsonNull) {
                                    mTailToken = get("lastToken").asString
                                }
                            }
                            result.get("items").run {
                                // A JSON null here ends the stream, just as an empty array does.
                                if (isJsonNull) {
                                    endOfStream()
                                } else {
                                    if (isJsonArray) {
                                        val items = asJsonArray
                                        if (items.size() == 0) {
                                            endOfStream()
                                        } else {
                                            // parseItems is inherited and runs on the computation
                                            // scheduler set above.
                                            parseItems(items).toObservable()
                                        }
                                    } else {
                                        Observable.error<List<ListItem>>(IOException("Something went wrong"))
                                    }
                                }
                            }
                        } else {
                            Observable.error<List<ListItem>>(IOException("Something went wrong"))
                        }
                    }
}
