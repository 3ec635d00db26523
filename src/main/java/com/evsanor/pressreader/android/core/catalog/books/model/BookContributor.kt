/*
 * Serializable contributor record with a required id and an optional name, type and role list;
 * isAuthor tests the roles for the code "A01".
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class BookContributor(
    val id: Int,
    val name: String? = null,
    val type: String? = null,
    val roles: List<String>? = null,
) : Serializable {
    /**
     * A null roles list gives false rather than an error, since the safe call yields null, which
     * is not equal to true.
     */
    fun isAuthor(): Boolean {
        return roles?.contains("A01") == true
    }


    companion object
}
