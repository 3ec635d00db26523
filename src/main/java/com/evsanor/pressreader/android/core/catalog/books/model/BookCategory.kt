/*
 * Holds a serializable category node whose fields all default to null, with parent linking it to
 * another category, so categories can form a chain. Moshi builds its adapter from the annotation.
 * equals and hashCode cover all five fields, following the parent chain recursively, and toString
 * joins them with dots.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
class BookCategory(
    val id: Int? = null,
    val name: String? = null,
    val slug: String? = null,
    val count: Int? = null,
    val parent: BookCategory? = null,
) : Serializable {

    companion object {}

    override fun toString(): String {
        // Example: id 3, name "Fiction", slug "fic", count 10, no parent gives
        // "3.Fiction.fic.10.null".
        return "$id.$name.$slug.$count.${parent?.toString()}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BookCategory) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (slug != other.slug) return false
        if (count != other.count) return false
        if (parent != other.parent) return false

        return true
    }

    override fun hashCode(): Int {
        // hashCode on a null Int or String yields 0, so absent fields add nothing but the
        // multiplication by 31.
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + slug.hashCode()
        result = 31 * result + count.hashCode()
        result = 31 * result + (parent?.hashCode() ?: 0)
        return result
    }
}
