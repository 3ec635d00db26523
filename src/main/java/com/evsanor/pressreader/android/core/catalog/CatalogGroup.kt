/*
 * Holds a catalog group's id, title, position and newspaper cids.
 */
package com.evsanor.pressreader.android.core.catalog

class CatalogGroup(private val rowId: Long, val id: String, val title: String, val position: Int, val newspaperCids: List<String>)
