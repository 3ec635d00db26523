/*
 * Maps a related-link JSON object onto RelatedLink, looking up each field under both a capitalized
 * and a lowercase key.
 */
package com.evsanor.pressreader.android.core.article

import com.google.gson.JsonObject
import com.evsanor.pressreader.android.json.JsonHelper

data class RelatedLink(
    val href: String,
    val text: String,
    val rel: ContinuationKind,
    val type: String?,
    val title: String?,
) {
    companion object {
        fun fromJson(json: JsonObject): RelatedLink {
            // Only a rel string equal to ContinuationKind.Continuation.value gives Continuation;
            // any other string, including the Unknown name used as the default, becomes Unknown.
            val rel = JsonHelper.firstString(json, "${ContinuationKind.Unknown.name}", "Rel", "rel")
                .let { if (it == ContinuationKind.Continuation.value) ContinuationKind.Continuation else ContinuationKind.Unknown }
            // href and text fall back to empty strings, while type and title stay nullable.
            val href: String = JsonHelper.firstString(json, "", "Href", "href")
            val text: String = JsonHelper.firstString(json, "", "Text", "text")
            val type = JsonHelper.firstString(json, null, "Type", "type")
            val title = JsonHelper.firstString(json, null, "Title", "title")

            return RelatedLink(href, text, rel, type, title)
        }
    }
}
