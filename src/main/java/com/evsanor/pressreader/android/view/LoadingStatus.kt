/*
 * These functions map the state of a Resource onto a LoadingStatusView. A null view makes either
 * call do nothing. The empty-list variant checks for an empty collection first and otherwise hands
 * over to bindStatus.
 */
package com.evsanor.pressreader.android.view

import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.isEmptyCollection
import com.evsanor.pressreader.android.core.isLoading

/**
 * Data wins: a resource that carries data shows the content even while it is loading or has
 * failed. Only a resource without data shows the spinner or the error.
 */
fun <T> Resource<T>.bindStatus(view: LoadingStatusView?, loadingMessage: String? = null) {
    if (view == null) return
    when {
        this.data != null -> view.show()
        this.isLoading() -> view.startLoading(loadingMessage)
        this is Resource.Failure -> view.setError(this.message, this.recoverable)
        else -> view.show()
    }
}

fun <T : Collection<*>> Resource<T>.bindStatusWithEmptyMessage(view: LoadingStatusView?, message: String?, emptyListMsg: String?) {
    if (view == null) return
    // An empty collection shows emptyListMsg as an error that cannot be retried. If emptyListMsg
    // is null, the resource is bound normally, with message used as the loading text.
    if (this.isEmptyCollection() && emptyListMsg != null) view.setError(emptyListMsg, false)
    else bindStatus(view, message)
}
