/*
 * Carries a NewspaperFilter, the CountryInfo list and an anchor View as one HubUiState value.
 */
package com.evsanor.pressreader.android.catalog.filter

import android.view.View

import com.evsanor.pressreader.android.core.catalog.CountryInfo
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter

class CountryArgs(
    val filter: NewspaperFilter,
    val countries: List<CountryInfo>,
    val anchor: View
) : HubUiState()
