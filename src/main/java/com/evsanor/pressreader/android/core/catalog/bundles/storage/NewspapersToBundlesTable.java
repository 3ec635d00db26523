/*
 * Holds index statements for the newspapers_to_bundles link table, on cid and bundle_id, and
 * deletes one service's rows.
 */
package com.evsanor.pressreader.android.core.catalog.bundles.storage;

import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.db.DatabaseTable;

public class NewspapersToBundlesTable extends DatabaseTable {

    public static final String[] CREATE_INDEXES = new String[]{
            "CREATE INDEX newspapers_to_bundles_idx_bundle_by_cid ON newspapers_to_bundles(cid);",
            "CREATE INDEX newspapers_to_bundles_idx_by_bundle_id ON newspapers_to_bundles(bundle_id);",
    };

    public static void deleteByServiceId(SQLiteDatabase db, long serviceId) {
        // The id is concatenated into the where clause; a long renders only digits and an optional
        // minus sign, so 42 gives service_id=42.
        db.delete("newspapers_to_bundles", "service_id=" + serviceId, null);
    }
}
