/*
 * Base for controllers that listen on the app event bus for library item events from the moment
 * they are constructed. Each event is posted to the main thread, where the item's issue is deleted
 * and its newspaper is reopened through mainHost. The subscription is kept in disposables.
 */
package com.evsanor.pressreader.android.article

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.evsanor.pressreader.android.core.events.MyLibraryItemEvent
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper
import io.reactivex.schedulers.Schedulers

abstract class NewspaperOpenController @JvmOverloads constructor(args: Bundle? = null) :
    BaseController(args) {
    init {
        disposables.add(
            RxBus.getInstance()
                .ofType(MyLibraryItemEvent::class.java)
                .observeOn(Schedulers.from { Handler(Looper.getMainLooper()).post(it) })
                .subscribe { event ->
                    val item = event.item
                    // Read before deleteIssue, so the newspaper is reopened with the values the
                    // item held before deletion.
                    val cid = item.cid
                    val issueDate = item.issueDate
                    item.deleteIssue()
                    OpenNewspaperHelper.openInfo(
                        mainHost,
                        NewspaperInfo.of(cid, issueDate)
                    )
                }
        )
    }
}
