/*
 * Base for the catalog table helpers, offering query wrappers that swallow exceptions and log slow
 * statements. query runs a table query on a passed-in database, while rawQuery runs SQL on the
 * database taken from the app container. Both return null when the database is null or the call
 * throws, so callers must null-check the Cursor.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.di.AppContainer;

import java.util.Arrays;

public abstract class DatabaseTable {

    protected static Cursor query(
            SQLiteDatabase database,
            String table,
            String[] columns,
            String selection,
            String[] selectionArgs,
            String oderBy
    ) {
        long start = System.currentTimeMillis();
        // This return happens before the try, so nothing is timed or logged for a missing
        // database.
        if (database == null) {
            return null;
        }
        try {
            try {
                return database.query(
                        table,
                        columns,
                        selection,
                        selectionArgs,
                        null, null, oderBy);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            long end = System.currentTimeMillis();
            long took = end - start;
            // Only calls above 100 ms are logged: one taking 150 ms is logged, one taking exactly
            // 100 ms is not; the time covers the query call alone.
            if (took > 100) {
                Logger.i(
                        "SQL QUERY",
                        "Took: " + took + "ms\n from " + table + " where " + selection + "\nParams: " + Arrays.toString(selectionArgs)
                );
            }
        }
        return null;
    }

    public static Cursor rawQuery(String sql, String[] args) {
        final long start = System.currentTimeMillis();
        SQLiteDatabase database =
                AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (database == null) {
            return null;
        }
        try {
            return database.rawQuery(sql, args);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            long end = System.currentTimeMillis();
            long difference = end - start;
            if (difference > 100) {
                Logger.i("SQL QUERY", "Took: " + difference + "ms\n" + sql + "\nParams: " + Arrays.toString(args));
            }
        }
        return null;
    }
}
