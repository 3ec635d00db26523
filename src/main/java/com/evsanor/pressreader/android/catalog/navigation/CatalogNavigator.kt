package com.evsanor.pressreader.android.catalog.navigation

import android.app.Activity

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.di.AppContainer

import java.util.Locale

import kotlin.math.min

class CatalogNavigator {

    companion object {

        /**
         * Builds a catalog path from the filter title and the optional filter value, then logs it
         * as a search term. For example, title "News" with value "abc" gives "/news/filter=abc".
         */
        fun trackCatalogSearch(activity: Activity, filter: NewspaperFilter?, filterValue: String? = null) {
            val catalogBuilder = StringBuilder()
            val filterTitle = filter?.getDisplayTitle()
            // The check is case-sensitive and runs before lowercasing, so only the exact title
            // "all" is dropped. A null or empty title is also dropped.
            if ("all" != filterTitle && filterTitle?.isNotEmpty() == true) {
                catalogBuilder.append("/").append(filterTitle)
            }

            if (filterValue?.isNotEmpty() == true) {
                catalogBuilder.append("/").apply {
                    append("filter=")
                    append(filterValue)
                }
            }

            // With neither part present, the path falls back to "/" so it is never empty.
            if (catalogBuilder.isEmpty()) {
                catalogBuilder.append("/")
            }

            // The path is lowercased and cut to at most 100 characters
            val catalogPath = catalogBuilder.toString().run {
                // Locale.US keeps lowercasing the same whatever the device locale is.
                lowercase(Locale.US).run {
                    substring(0, min(100, length))
                }
            }

            AppContainer.peekInstance().permissionsAdapter.trackSearchActivated(activity, catalogPath)
        }
    }
}
