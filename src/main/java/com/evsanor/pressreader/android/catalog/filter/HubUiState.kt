package com.evsanor.pressreader.android.catalog.filter

/**
 * A picker the publications screens ask to open (categories, countries, languages, regions...),
 * with the filter it narrows and the view it is anchored to.
 */
abstract class HubUiState
