/*
 * Stores CatalogItem groups in newspaper_group and reads them back. insert2 maps timestamp to
 * service_id and issueCount to min_items, serialises tags as JSON into cids, and writes to the
 * container's database. fromCursor reverses that mapping row by row and closes the cursor when
 * done. Rows without a usable cids list are dropped on read.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.evsanor.pressreader.android.core.catalog.CatalogItem;
import com.evsanor.pressreader.android.di.AppContainer;

import java.util.ArrayList;
import java.util.List;

public class NewspaperGroupTable extends DatabaseTable {

    public static final String[] CREATE_INDEXES = new String[]{
            "CREATE INDEX newspaper_group_idx_by_service_id ON newspaper_group(service_id);",
            "CREATE INDEX newspaper_group_idx_by_name ON newspaper_group(name);",
    };

    public static void deleteByServiceId(SQLiteDatabase db, long serviceId) {
        db.delete("newspaper_group", "service_id=" + serviceId, null);
    }

    public void insert2(CatalogItem group) {
        ContentValues cv = new ContentValues();
        cv.put("service_id", group.timestamp);
        cv.put("min_items", group.issueCount);
        cv.put("name", group.name);
        // A list of tags becomes a JSON array such as ["a","b"], which fromCursor parses back.
        cv.put("cids", new Gson().toJson(group.tags));

        AppContainer.peekInstance().getConfigHolder().getDatabase().insert("newspaper_group", null, cv);
    }

    public List<CatalogItem> fromCursor(Cursor cursor) {
        List<CatalogItem> groupList = new ArrayList<>();
        if (cursor != null) {
            try {
                final int serviceColumnIndex = cursor.getColumnIndex("service_id");
                final int minItemsColumnIndex = cursor.getColumnIndex("min_items");
                final int name = cursor.getColumnIndex("name");
                final int cidsColumnsIndex = cursor.getColumnIndex("cids");
                while (cursor.moveToNext()) {
                    CatalogItem item = new CatalogItem();
                    item.timestamp = cursor.getLong(serviceColumnIndex);
                    item.issueCount = cursor.getInt(minItemsColumnIndex);
                    item.name = cursor.getString(name);

                    String cidsAsJson = cursor.getString(cidsColumnsIndex);
                    // A null or empty cids column skips the row, so that group never reaches the
                    // result.
                    if (TextUtils.isEmpty(cidsAsJson)) {
                        continue;
                    }
                    List<String> storedCIds = new Gson().fromJson(cidsAsJson, List.class);
                    item.tags = storedCIds;
                    // JSON null or an empty array also drops the row; tags were assigned already,
                    // but the item is discarded.
                    if (storedCIds == null || storedCIds.isEmpty()) {
                        continue;
                    }
                    groupList.add(item);
                }
            } finally {
                // The cursor is closed here even on failure, so the caller must not read from it
                // afterwards.
                cursor.close();
            }
        }
        return groupList;
    }
}
