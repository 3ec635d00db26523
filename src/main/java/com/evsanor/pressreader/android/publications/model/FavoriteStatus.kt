package com.evsanor.pressreader.android.publications.model

/**
 * Whether the publication is a favourite, and whether the change is to be announced.
 */
data class FavoriteStatus(val isFavorite: Boolean, val newspaperTitle: String, val showNotification: Boolean)
