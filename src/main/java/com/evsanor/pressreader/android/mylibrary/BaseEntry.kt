/*
 * Sealed root for library list entries, each carrying a cid string.
 */
package com.evsanor.pressreader.android.mylibrary

sealed class BaseEntry(val cid: String)
