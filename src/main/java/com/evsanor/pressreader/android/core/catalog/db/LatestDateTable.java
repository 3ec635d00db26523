/*
 * Holds the cid index for newspapers_latest_date and deletes one service's rows, binding the id as
 * an argument; a failing delete is printed and swallowed.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.database.sqlite.SQLiteDatabase;

public class LatestDateTable extends DatabaseTable {

    public static final String[] CREATE_INDEXES = new String[]{
            "CREATE INDEX newspapers_latest_date_idx_by_cid ON newspapers_latest_date(cid);",
    };

    public static void deleteByServiceId(SQLiteDatabase db, long serviceId) {
        try {
            db.delete("newspapers_latest_date", "service_id=?", new String[]{String.valueOf(serviceId)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
