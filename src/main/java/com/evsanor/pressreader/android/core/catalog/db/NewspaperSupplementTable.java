/*
 * Maintains the newspaper_supplement table, which links supplement cids to a parent cid for each
 * service, with indexes on service_id, cid and parent_cid. insert writes one link through
 * ContentValues and prints, rather than throws, a failure. insertAll writes one row per element of
 * the collection through a single InsertHelper, each row carrying the same serviceId and
 * parentCid. deleteByServiceId clears one service's rows.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;

public class NewspaperSupplementTable {

    public static final String[] CREATE_INDEXES = new String[]{
            "CREATE INDEX newspaper_supplement_idx_by_service_id ON newspaper_supplement(service_id);",
            "CREATE INDEX newspaper_supplement_idx_by_cid ON newspaper_supplement(cid);",
            "CREATE INDEX newspaper_supplement_idx_by_parent_cid ON newspaper_supplement(parent_cid);",
    };

    public static void deleteByServiceId(SQLiteDatabase db, long serviceId) {
        db.delete("newspaper_supplement", "service_id=" + serviceId, null);
    }

    /**
     * Failures are printed and swallowed, so the caller cannot tell whether the row was written.
     */
    public static void insert(SQLiteDatabase db, long serviceId, String parentCid, String cid) {
        ContentValues cv = new ContentValues();
        cv.put("cid", cid);
        cv.put("parent_cid", parentCid);
        cv.put("service_id", serviceId);
        try {
            db.insert("newspaper_supplement", null, cv);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void insertAll(SQLiteDatabase db, String parentCid, long serviceId, Collection<String> cids) {
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, "newspaper_supplement");

        final int idColumnIndex = insertHelper.getColumnIndex("service_id");
        final int parentIdColumnIndex = insertHelper.getColumnIndex("parent_cid");
        final int cCidColumnIndex = insertHelper.getColumnIndex("cid");
        // Indexes are resolved once; each pass prepares, binds and executes one row, and finally
        // closes the helper even when an execute throws.
        try {
            for (String cid : cids) {
                insertHelper.prepareForInsert();
                insertHelper.bind(idColumnIndex, serviceId);
                insertHelper.bind(parentIdColumnIndex, cid);
                insertHelper.bind(cCidColumnIndex, parentCid);
                insertHelper.execute();
            }
        } finally {
            insertHelper.close();
        }
    }
}
