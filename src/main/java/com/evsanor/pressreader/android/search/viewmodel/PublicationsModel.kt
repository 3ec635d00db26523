package com.evsanor.pressreader.android.search.viewmodel

import androidx.lifecycle.MutableLiveData
import com.evsanor.pressreader.android.catalog.filter.HubUiState

/**
 * The view model side of the publications toolbars: they post here the picker to open, and
 * clear it again once posted.
 */
interface PublicationsModel {
    val navigationHelper: MutableLiveData<HubUiState>
}
