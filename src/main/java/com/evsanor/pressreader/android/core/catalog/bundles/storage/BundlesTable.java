/*
 * Deletes every row of the bundles table for one service, binding the id as a query argument.
 */
package com.evsanor.pressreader.android.core.catalog.bundles.storage;

import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.db.DatabaseTable;

public class BundlesTable extends DatabaseTable {

    public static void deleteByServiceId(SQLiteDatabase db, long serviceId) {
        db.delete("bundles", "service_id=?", new String[]{String.valueOf(serviceId)});
    }
}
