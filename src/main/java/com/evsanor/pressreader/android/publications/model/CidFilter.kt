package com.evsanor.pressreader.android.publications.model

/**
 * Which publications of the catalog a hub section takes.
 */
sealed class CidFilter {
    /**
     * Every publication, supplements included.
     */
    object All : CidFilter()
}
