/*
 * Book models a catalog book that Moshi maps from JSON, with every constructor field nullable and
 * defaulting to null. It also acts as a PublicationConfig: cid, bookKey and previewUrl come from
 * id and cover, and author comes from contributors. The other interface members return fixed
 * values such as zero, false, an empty string or null.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.evsanor.pressreader.android.core.PublicationConfig
import com.evsanor.pressreader.android.core.utils.emptyString
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig
import com.squareup.moshi.JsonClass
import java.io.Serializable
import java.util.Date

@JsonClass(generateAdapter = true)
data class Book(
    override val title: String? = null,
    val id: Int? = null,
    val prn: String? = null,
    val isbn: String? = null,
    val language: String? = null,
    val language2: String? = null,
    val subtitle: String? = null,
    val description: String? = null,
    val pageCount: Int? = null,
    val publicationDate: Date? = null,
    val content: BookContent? = null,
    val sample: BookContent? = null,
    val cover: BookCover? = null,
    val publisher: BookPublisher? = null,
    val supplier: BookPublisher? = null,
    val series: List<BookSeries?>? = null,
    val contributors: List<BookContributor>? = null,
    val categories: List<BookCategory>? = null
) : Serializable, PublicationConfig {

    /**
     * Name of the first contributor whose isAuthor() is true; falls back to the empty-string
     * constant when contributors is null, when no contributor qualifies, or when that
     * contributor's name is null.
     */
    val author: String
        get() = contributors?.firstOrNull { it.isAuthor() }?.name ?: String.emptyString

    /**
     * Empty when id is null; an id of 42 gives "42".
     */
    override val cid: String
        get() = id?.toString().orEmpty()

    /**
     * With id 42 this is "book_id_42"; with a null id it is just "book_id_".
     */
    val bookKey: String
        get() = "book_id_$cid"

    override val expungeVersion: String
        get() = ""
    override val issueVersion: Int
        get() = 0
    override val previewWidth: Int
        get() = 0
    override val previewHeight: Int
        get() = 0
    override val enableSmart: Boolean
        get() = false
    override val schedule: String?
        get() = null
    override val serviceName: String?
        get() = null
    override val isFree: Boolean
        get() = false
    override val issueDate: Date?
        get() = null

    /**
     * Null when the cover, its imageId or the downloadUrl is null; otherwise the current downloadUrl followed by
     * the image id.
     */
    override val previewUrl: String?
        get() = cover?.imageId?.let {
            ServiceConfig.getInstance().value?.downloadUrl?.let { url -> url + it }
        }

    override fun hasSupplements(): Boolean = false

    override val isRadioSupported: Boolean
        get() = false
}
