/*
 * Records when each issue was opened in the my_library_stats table and tracks whether that open
 * has been reported yet. insert writes a row with reported set to 0 only when getOpenTime finds no
 * parsable time for the issue. Callers later read pending rows with queryUnreported, flag them
 * with markReported, and purge them with deleteReported, which removes only flagged rows. Open
 * times are stored as minute-precision text, in the same format getOpenTime parses.
 */
package com.evsanor.pressreader.android.core.mylibrary.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.core.catalog.db.DatabaseTable;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.di.AppContainer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyLibraryStatsDbAdapter extends DatabaseTable {
    private static final String TAG = "MyLibraryStatsDbAdapter";

    /**
     * Indexes issue_id, the column that every per-issue lookup, update and delete in this class
     * filters on.
     */
    public static final String[] schemaStatements = {
            "CREATE INDEX my_library_stats_idx_by_issue_id ON my_library_stats(issue_id);"
    };

    /**
     * Returns the open time from the first matching row, or null when there is none or the text
     * cannot be parsed. The finally block closes the cursor on every path.
     */
    public static Date getOpenTime(String issueid) {
        Cursor cursor = null;
        final String[] columns = {"open_time"};

        try {
            cursor = query(AppContainer.peekInstance().getConfigHolder().getDatabase(), "my_library_stats", columns,
                    "issue_id=?",
                    new String[]{issueid}, null);

            if (cursor == null) {
                return null;
            }

            if (cursor.getCount() == 0) {
                return null;
            }

            if (!cursor.moveToNext()) {
                return null;
            }

            String dateString = cursor.getString(0);
            // Seconds are not stored, so the parsed time is cut to the minute. For example, an
            // open at 10:15:42 reads back as 10:15.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(dateString);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns pending rows with just the issue ID and open time. The caller reads the cursor and
     * must close it.
     */
    public static Cursor queryUnreported() {
        final String[] columns = {"issue_id", "open_time"};

        final SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        return query(db, "my_library_stats", columns,
                "reported=0", null, null);
    }

    public static Cursor queryReported() {
        final String[] columns = {"issue_id", "open_time"};

        final SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        return query(db, "my_library_stats", columns,
                "reported=1", null, null);

    }

    /**
     * Deletes only rows already marked reported, so an unreported open for the issue survives even
     * if this is called early.
     */
    public static void deleteReported(String issueid) {
        final SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) {
            return;
        }

        try {
            db.delete("my_library_stats",
                    "issue_id=? AND reported=1",
                    new String[]{issueid});
        } catch (SQLiteException e) {
            Logger.error(TAG, "Deleting statistics for issue " + issueid + " from DB failed", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 without writing when the issue already has a parsable open time, so only the
     * first open per issue is recorded.
     */
    public static long insert(String issueid, Date date) {
        if (getOpenTime(issueid) != null) {
            return -1;
        }

        final ContentValues values = new ContentValues();
        values.put("issue_id", issueid);
        values.put("open_time",
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date));
        values.put("reported", 0);

        final SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) {
            return -1;
        }

        try {
            return db.insert("my_library_stats", null, values);
        } catch (SQLiteException e) {
            Logger.error(TAG, "Inserting statistics for issue " + issueid + " into DB failed", e);
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Flags every row for the issue as reported. It returns false when the database is missing or
     * the update throws.
     */
    public static boolean markReported(String issueid) {
        final ContentValues values = new ContentValues();
        values.put("reported", 1);

        final SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) {
            return false;
        }

        try {
            return db.update("my_library_stats",
                    values,
                    "issue_id=?",
                    new String[]{issueid}) != -1;
        } catch (SQLiteException e) {
            Logger.error(TAG, "Updating statistics for issue " + issueid + " in DB failed", e);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
