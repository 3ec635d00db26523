/*
 * Event carrying a publication whose favorite state has changed.
 */
package com.evsanor.pressreader.android.core.events

import com.evsanor.pressreader.android.core.catalog.Publication

data class PublicationFavoriteChanged(private val newspaper: Publication)
