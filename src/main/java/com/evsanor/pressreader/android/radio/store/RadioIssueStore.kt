/*
 * Persists the radio reading position per issue in the newspaper_radio table, keyed by service id
 * and issue title. getRadioCursor reads matching rows, insertIssue adds a row and updateIssue
 * rewrites the article index, section index and section names for an existing key. Each call
 * fetches the database from AppContainer's config holder; nothing here chooses between insert and
 * update.
 */
package com.evsanor.pressreader.android.radio.store

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.evsanor.pressreader.android.core.catalog.db.DatabaseTable
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.radio.model.IssueData

object RadioIssueStore : DatabaseTable() {

    private const val TABLE =
        "newspaper_radio"
    private const val COL_SERVICE_ID =
        "service_id"
    private const val COL_ISSUE_ID =
        "issue_id"
    private const val COL_CURRENT_ARTICLE =
        "current_article"
    private const val COL_CURRENT_SECTION =
        "current_section"
    /**
     * This column stores sectionNames.toString(), so its text follows that value's toString
     * output.
     */
    private const val COL_OPEN_SECTIONS =
        "opened_articles"

    /**
     * SQLite matches column names case-insensitively, so the uppercase selection reaches
     * service_id and issue_id; the issue title is used as the issue id.
     */
    @JvmStatic
    fun getRadioCursor(serviceId: Long, item: IssueData): Cursor? =
        query(
            AppContainer.peekInstance().configHolder.database,
            TABLE,
            null,
            "SERVICE_ID=? AND ISSUE_ID=?",
            arrayOf(serviceId.toString(), item.title),
            null
        )

    @JvmStatic
    fun insertIssue(serviceId: Long, item: IssueData) {
        val cv = ContentValues()
        cv.put(
            COL_SERVICE_ID,
            serviceId
        )
        cv.put(
            COL_ISSUE_ID,
            item.title
        )
        cv.put(
            COL_CURRENT_ARTICLE,
            item.articleIndex
        )
        cv.put(
            COL_CURRENT_SECTION,
            item.sectionIndex
        )
        cv.put(
            COL_OPEN_SECTIONS,
            item.sectionNames.toString()
        )
        // A null database skips the write silently, and insert errors are only printed, so callers
        // cannot tell whether the row was stored.
        val database: SQLiteDatabase? = AppContainer.peekInstance().configHolder.database
        if (database != null) {
            try {
                database.insert(TABLE, null, cv)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun updateIssue(serviceId: Long, item: IssueData) {
        val cv = ContentValues()
        cv.put(
            COL_CURRENT_ARTICLE,
            item.articleIndex
        )
        cv.put(
            COL_CURRENT_SECTION,
            item.sectionIndex
        )
        cv.put(
            COL_OPEN_SECTIONS,
            item.sectionNames.toString()
        )

        val database: SQLiteDatabase? = AppContainer.peekInstance().configHolder.database
        if (database != null) {
            try {
                database.update(
                    TABLE,
                    cv,
                    "SERVICE_ID=? AND ISSUE_ID=?",
                    arrayOf(serviceId.toString(), item.title)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
