/*
 * Carries a NewspaperFilter, the LanguageInfo list and an anchor View together as one HubUiState
 * value.
 */
package com.evsanor.pressreader.android.catalog.filter

import android.view.View

import com.evsanor.pressreader.android.core.catalog.LanguageInfo
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter

class LanguageArgs(
    val filter: NewspaperFilter,
    val languages: List<LanguageInfo>,
    val anchor: View
) : HubUiState()
