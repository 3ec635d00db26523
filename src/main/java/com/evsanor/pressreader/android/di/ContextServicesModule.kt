/*
 * Wraps a given Android Context in a permission checker or a resource helper, creating a new
 * object on each call.
 */
package com.evsanor.pressreader.android.di

import android.content.Context
import com.evsanor.pressreader.android.core.ResourceHelper
import com.evsanor.pressreader.android.permissions.PermissionChecker

class ContextServicesModule {
    fun providePermissionChecker(context: Context): PermissionChecker = PermissionChecker(context)

    fun provideResourceHelper(context: Context) = ResourceHelper(context)
}
