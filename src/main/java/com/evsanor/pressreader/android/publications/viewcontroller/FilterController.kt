package com.evsanor.pressreader.android.publications.viewcontroller

import android.view.View
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter

/**
 * Where the publications screens send a chosen filter.
 */
class FilterController {

    interface FilterListener {
        /**
         * Open the publications the filter selects.
         */
        fun onFilterSelected(filter: NewspaperFilter, view: View?)

        /**
         * Open a search or the details behind the filter.
         */
        fun onFilterDetails(filter: NewspaperFilter, view: View?)
    }
}
