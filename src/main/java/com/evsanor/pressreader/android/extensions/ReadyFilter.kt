/*
 * Predicate that accepts a Resource only when hasResult() is true.
 */
package com.evsanor.pressreader.android.extensions

import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.hasResult

internal object ReadyFilter : (Resource<*>) -> Boolean {
    override operator fun invoke(it: Resource<*>): Boolean = it.hasResult()
}
