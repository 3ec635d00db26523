package com.evsanor.sdk.r

import com.evsanor.pressreader.android.core.events.CatalogIssueList
import com.evsanor.pressreader.android.core.events.CatalogRef
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents
import com.evsanor.pressreader.android.eventbus.RxBus
import java.util.Date
import java.util.HashMap

class EventCacheInvalidator {
    private val disposables = g.b.e0.a()
    private val handlersByKey = HashMap<Pair<String, Date>, IssueEntry>()
    private val dispatcher = RunnableDispatcher()

    /**
     * Catalog reference, catalog issue list and item download events all refresh every entry,
     * whichever issue they concern.
     */
    init {
        disposables.b(
                RxBus.getInstance().ofType(CatalogRef::class.java)
                        .B(g.b.d0.b.a.a())
                        .L { refresh() })
        disposables.b(
                RxBus.getInstance().ofType(CatalogIssueList::class.java)
                        .B(g.b.d0.b.a.a())
                        .L { refresh() })
        disposables.b(
                RxBus.getInstance().ofType(MyLibraryEvents.ItemDownloadEvent::class.java)
                        .B(g.b.d0.b.a.a())
                        .L { refresh() })
    }

    /**
     * Synchronized so concurrent event callbacks invalidate the entries one caller at a time. An
     * empty map makes this a no-op.
     */
    @Synchronized
    fun refresh() {
        for (handler in handlersByKey.values) {
            handler.invalidate()
        }
    }
}
