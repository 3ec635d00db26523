/*
 * Pairs a NewspaperFilter with a private anchor View as a HubUiState value.
 */
package com.evsanor.pressreader.android.catalog.filter

import android.view.View

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter

class FilterArgs(val filter: NewspaperFilter, private val anchor: View) :
    HubUiState()
