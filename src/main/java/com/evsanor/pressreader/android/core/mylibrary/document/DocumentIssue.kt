/*
 * Adapts a DocumentLibraryItem to Issue with fixed values: the epoch date, empty date strings and
 * image URLs, no mastheads and smart version 0, while the id, title and newspaper id come from the
 * document.
 */
package com.evsanor.pressreader.android.core.mylibrary.document

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.article.Issue
import java.util.Date
import java.util.Locale

class DocumentIssue(private val document: DocumentLibraryItem) : Issue() {
    /**
     * Narrows the return type to the wrapped document.
     */
    override fun getLibraryItem(): DocumentLibraryItem = document

    override fun getNewspaperId(): String = document.cid

    override fun getDate(): Date = Date(0)

    override fun getDateString(): String = ""

    override fun formatDate(format: String, tz: Locale): String = ""

    /**
     * A document whose id is 42 gives "doc_id_42".
     */
    override fun getIssueId() = "doc_id_${document.getDocument().id}"

    override fun getDisplayName() = document.title

    override fun getColorMastheadUrl(extraHeight: Int) = ""

    override fun getWhiteMastheadUrl(extraHeight: Int) = ""

    override fun hasColorMasthead() = false

    override fun hasWhiteMasthead() = false

    /**
     * The issue reports smart version 0 and no image URLs. Pages are built by
     * `DocumentIssueLayout.loadPages`.
     */
    override fun getSmartVersion() = 0

    override fun getTitle() = document.title

    override fun getThumbnailUrl(service: Service, pageNumber: Int) = ""

    override fun buildImageUrl(service: Service, pageNumber: Int, dpi: Int) = ""
}
