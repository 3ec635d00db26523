/*
 * Carries a NewspaperFilter, a list of HubItem.Category and an anchor View as one HubUiState
 * value.
 */
package com.evsanor.pressreader.android.catalog.filter

import android.view.View

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.publications.model.HubItem

class HubCategoryListArgs(
    val filter: NewspaperFilter,
    val categories: List<HubItem.Category>,
    val anchor: View
) : HubUiState()
