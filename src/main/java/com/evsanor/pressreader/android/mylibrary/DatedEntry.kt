/*
 * Entry type pairing a cid with a date string and a cache flag.
 */
package com.evsanor.pressreader.android.mylibrary

class DatedEntry(cid: String, val date: String, val isCached: Boolean) : BaseEntry(cid)
