/*
 * Carries a private NewspaperFilter, a RegionsInfo and an anchor View together as one HubUiState
 * value.
 */
package com.evsanor.pressreader.android.catalog.filter

import android.view.View

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.publications.model.RegionsInfo

class RegionsArgs(
    private val filter: NewspaperFilter,
    val regionsInfo: RegionsInfo,
    val anchor: View
) : HubUiState()
