/*
 * Keeps article JSON per collection in the articles table. saveArticles writes raw elements inside
 * one transaction, keyed by the parsed article's URL, and getArticles reads them back by
 * collection id and parses each stored string into a JSON object. Only elements whose parsed
 * article has categories are written.
 */
package com.evsanor.pressreader.android.core.catalog.db

import android.content.ContentValues
import android.database.DatabaseUtils
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.evsanor.pressreader.android.core.DatabaseHelper
import com.evsanor.pressreader.android.core.article.articlexml.ArticleParser
import com.evsanor.pressreader.android.json.JsonHelper

class ArticleStore(private val databaseHelper: DatabaseHelper) : DatabaseTable() {

    /**
     * Returns an empty array when the query yields no cursor or no rows. A stored string that is
     * not a JSON object makes the call throw.
     */
    fun getArticles(collectionId: String): JsonArray {
        val jsonArray = JsonArray()
        DatabaseTable.query(
            databaseHelper.database,
            "articles",
            null,
            "collection_id=${DatabaseUtils.sqlEscapeString(collectionId)}",
            null,
            null ).use { cursor ->
            while (cursor?.moveToNext() == true) {
                val jsonArticle = JsonParser().parse(
                    cursor.getString(cursor.getColumnIndex("article_json"))
                ).asJsonObject

                jsonArray.add(jsonArticle)
            }
        }
        return jsonArray
    }
    fun saveArticles(collectionId: String, json: JsonArray) {

        val db = databaseHelper.database
        db.beginTransaction()
        try {
            for (jsonElement in json) {
                try {
                    // The category check uses the result of firstJsonObject, but the row stores
                    // the whole element's text, so getArticles returns each element as it was
                    // passed in.
                    val article = ArticleParser.parseArticle(JsonHelper.firstJsonObject(jsonElement, "Data", "data"))
                    // Saving stops at the first article without categories; unparsable ones are skipped
                    if ( article.categories.isEmpty() ) {
                        break
                    }

                    val cv = ContentValues().apply {
                        put("article_id", article.url)
                        put("collection_id", collectionId)
                        put("article_json", jsonElement.toString())
                    }
                    // insertOrThrow raises if the table rejects the row, and the catch below skips
                    // just that element.
                    db.insertOrThrow("articles", null, cv)
                } catch (e: Throwable) {
                    continue
                }
            }
            // Reached after the loop ends or breaks, so the rows inserted up to that point commit.
            // If an exception is caught below, the transaction is left unmarked and endTransaction
            // rolls it back.
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    companion object
}
