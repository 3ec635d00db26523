/*
 * Listens on the shared RxBus for catalog reference, catalog issue list and library item download
 * events, and invalidates every IssueEntry held in its map on each one. The three subscriptions
 * are made once, in the constructor, and are observed on the Android main thread, so bus-driven
 * refreshes run there. They are all held in one CompositeDisposable.
 */
package com.evsanor.sdk.r

import com.evsanor.pressreader.android.core.events.CatalogIssueList
import com.evsanor.pressreader.android.core.events.CatalogRef
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents
import com.evsanor.pressreader.android.eventbus.RxBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.Date
import java.util.HashMap

class EventCacheInvalidator {
    private val disposables = CompositeDisposable()
    private val handlersByKey = HashMap<Pair<String, Date>, IssueEntry>()
    private val dispatcher = RunnableDispatcher()

    init {
        disposables.add(
                RxBus.getInstance().ofType(CatalogRef::class.java)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { refresh() })
        disposables.add(
                RxBus.getInstance().ofType(CatalogIssueList::class.java)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { refresh() })
        disposables.add(
                RxBus.getInstance().ofType(MyLibraryEvents.ItemDownloadEvent::class.java)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { refresh() })
    }

    /**
     * Synchronized so that a direct caller and the main-thread subscribers never walk the map at
     * the same time; with an empty map the call does nothing.
     */
    @Synchronized
    fun refresh() {
        for (handler in handlersByKey.values) {
            handler.invalidate()
        }
    }
}
