/*
 * Represents a book in My Library whose externalId holds the book and its license serialized
 * together as JSON. Both constructors set the publication type, externalId, required flags, book,
 * license and BookIssue; book must be set before updateLicense, which reads it to rebuild the
 * JSON. The title, cid, preview URL and issue id all come from the book.
 */
package com.evsanor.pressreader.android.core.mylibrary.book

import com.evsanor.pressreader.android.core.article.Issue
import com.evsanor.pressreader.android.core.catalog.Publication.PublicationType
import com.evsanor.pressreader.android.core.catalog.books.drm.model.License
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.core.catalog.books.model.BookWithLicense
import com.evsanor.pressreader.android.core.catalog.db.CatalogCleaner
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.core.utils.MoshiHolder
import java.io.File

class MyLibraryBookItem : MyLibraryItem {
    /**
     * Changed only through updateLicense, so externalId never lags the stored license.
     */
    var license: License? = null
        private set
    override val serviceName: String = ""
    /**
     * Reading cid, title or author before this is assigned throws; both constructors assign it
     * before building BookIssue.
     */
    lateinit var book: Book
        private set
    private lateinit var bookIssue: BookIssue

    constructor(libraryBook: Book, license: License?) {
        setPublicationType(PublicationType.Book)
        // updateLicense below rewrites externalId from the same pair.
        externalId = MoshiHolder.licenseMoshi
                .adapter(BookWithLicense::class.java).toJson(BookWithLicense(libraryBook, license))
        initKind()
        this.book = libraryBook
        updateLicense(license)
        bookIssue = BookIssue(this)
    }

    constructor(bookWithLicenseJson : String) {
        setPublicationType(PublicationType.Book)
        externalId = bookWithLicenseJson
        initKind()
        val bookWithLicense = MoshiHolder.licenseMoshi
                .adapter(BookWithLicense::class.java).fromJson(bookWithLicenseJson)
        // A JSON string that parses to null throws here.
        this.book = bookWithLicense!!.book
        // Re-serializes, so externalId becomes the JSON rebuilt from the parsed objects rather
        // than the string passed in.
        updateLicense(bookWithLicense.license)
        bookIssue = BookIssue(this)

    }

    private fun initKind() {
        requiredFlags = 128
    }

    override val cid get() = book.cid

    override val previewUrl get() = book.previewUrl



    /**
     * A missing title reads as an empty string.
     */
    override val title get() = book.title ?: ""

    /**
     * The book's content is one file named "file" in the item's directory; BookDownloadJob
     * downloads into it.
     */
    val file: File
        get() = File(getDirectory(true), "file")

    override fun getIssueId() = book.bookKey

    override fun getSectionName() = ""

    val author get() = book.author

    override fun getIssueInfo(): Issue = bookIssue

    fun updateLicense(license: License?) {
        this.license = license
        externalId = MoshiHolder.licenseMoshi
                .adapter(BookWithLicense::class.java).toJson(BookWithLicense(this.book, this.license))
    }

    override val issueVersion get() = 0

    /**
     * Deletes the issue first, then clears catalog data under this book's cid.
     */
    override fun deleteIssue() {
        super.deleteIssue()

        CatalogCleaner.clearCatalog(cid)
    }

    fun getSubtitle() = ""
}
