/*
 * Event holding a navigation item, kept private with no public accessor.
 */
package com.evsanor.pressreader.android.core.events

import com.evsanor.pressreader.android.navigation.NavigationBarManager

class NameEvent(private val name: NavigationBarManager.NavigationItem)
