/*
 * Provider that yields a single empty list and reports itself exhausted from the start; refresh
 * does nothing. FlowSourceHolder uses it when the home feed type is None.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import io.reactivex.Observable

class EmptyFlowSource(service: Service): DataProvider(service) {
    override fun createSource(): Observable<List<ListItem>> = Observable.just(ArrayList<ListItem>())

    override fun isExhausted() = true

    override fun getEndpoint(): String = ""

    override fun refresh() {}
}
