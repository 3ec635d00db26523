/*
 * Appends diagnostic rows, each an integer type plus a message, to the reading_map_sta table and
 * publishes its index on type. insertStat quietly does nothing when no database is available and
 * prints the stack trace when the insert throws.
 */
package com.evsanor.pressreader.android.core.readingmap;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.db.DatabaseTable;
import com.evsanor.pressreader.android.di.AppContainer;

public class ReadingMapStats extends DatabaseTable {

    /**
     * Indexing on type speeds lookups that filter stats by their type code.
     */
    public static final String[] indexStatements = new String[] {
            "CREATE INDEX reading_map_sta_idx_by_type ON reading_map_sta(type);"
    };

    public static void insertStat(int type, String message) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("message", message);

        // A null database means the stat is dropped without any error reaching the caller.
        SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db != null) {
            try {
                db.insert("reading_map_sta", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
