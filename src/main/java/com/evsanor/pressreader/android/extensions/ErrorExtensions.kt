/*
 * Builds a Resource.Failure with the connection-error string and a true flag for any throwable.
 * The string comes either from a Context or from a ResourceHelper.
 */
package com.evsanor.pressreader.android.extensions

import android.content.Context
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.ResourceHelper

fun Context.getConnectionErrorString(): String = resources.getString(StringIds.connection_error)

fun <T> Throwable.toFailedResult(context: Context): Resource<T> =
    Resource.Failure<T>(context.getConnectionErrorString(), true)

fun <T> Throwable.toFailedResultWithManager(resourcesManager: ResourceHelper): Resource<T> =
    Resource.Failure<T>(resourcesManager.getString(StringIds.connection_error), true)
