/*
 * Holds the newspaper_edition index statements and two helpers: one deletes a service's rows, and
 * the other inserts one row linking a cid to its parent cid with an order number.
 */
package com.evsanor.pressreader.android.core.catalog.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

class NewspaperEditionSchema {

    companion object {
        @JvmField val indexStatements = arrayOf(
            "CREATE INDEX newspaper_edition_idx_by_service_id ON newspaper_edition(service_id);",
            "CREATE INDEX newspaper_edition_idx_by_cid ON newspaper_edition(cid);",
            "CREATE INDEX newspaper_edition_idx_by_parent_cid ON newspaper_edition(parent_cid);")

        fun deleteByServiceId(db: SQLiteDatabase, serviceId: Long) {
            // serviceId is a Long, so placing it straight into the where clause yields a plain
            // number.
            db.delete("newspaper_edition", "service_id=$serviceId", null)
        }

        fun insertEdition(db: SQLiteDatabase, serviceId: Long, cid: String, parentCid: String, orderNum: Int) {
            val cv = ContentValues()
            cv.put("cid", cid)
            cv.put("parent_cid", parentCid)
            cv.put("order_num", orderNum)
            cv.put("service_id", serviceId)
            try {
                // insert returns -1 rather than throwing on most SQLite errors, so the catch only
                // logs what still escapes.
                db.insert("newspaper_edition", null, cv)
            } catch(exc: Exception) {
                exc.printStackTrace()
            }
        }
    }
}
