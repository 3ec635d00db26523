/*
 * Writes and deletes rows of the categories table. insertAll streams a collection through one
 * DatabaseUtils.InsertHelper, resolving column indexes once and binding each Category's fields per
 * row, while insert writes a single Category with a caller-given order through ContentValues. A
 * category's parent is stored only by its name in parent_name, and deleteByServiceId clears every
 * row of one service.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Category;

import java.util.Collection;

public class CategoriesTable extends DatabaseTable {

    public static final String[] CREATE_INDEXES = new String[]{
            "CREATE INDEX categories_idx_by_name ON categories(name);",
    };

    public static void deleteByServiceId(SQLiteDatabase db, long serviceId) {
        db.delete("categories", "service_id=?", new String[]{String.valueOf(serviceId)});
    }

    public static void insertAll(SQLiteDatabase db, Collection<Category> categories) {
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, "categories");

        // Indexes are looked up once before the loop; the service id goes into service_id and the
        // category's own id into the id column.
        final int idColumnIndex = insertHelper.getColumnIndex("service_id");
        final int categoryIdColumnIndex = insertHelper.getColumnIndex("id");
        final int nameColumnIndex = insertHelper.getColumnIndex("name");
        final int displayNameColumnIndex = insertHelper.getColumnIndex("display_name");
        final int slugNameColumnIndex = insertHelper.getColumnIndex("slug");
        final int parentNameColumnIndex = insertHelper.getColumnIndex("parent_name");
        final int orderColumnIndex = insertHelper.getColumnIndex("category_order");
        try {
            for (Category c : categories) {
                insertHelper.prepareForInsert();
                insertHelper.bind(idColumnIndex, c.getId());
                insertHelper.bind(categoryIdColumnIndex, c.getCategoryId());
                insertHelper.bind(nameColumnIndex, c.getName());
                insertHelper.bind(displayNameColumnIndex, c.getDisplayName());
                insertHelper.bind(slugNameColumnIndex, c.getSlug());
                // A top-level category, whose parent is null, gets SQL NULL in parent_name.
                insertHelper.bind(parentNameColumnIndex, c.getParent() != null ? c.getParent().getName() : null);
                insertHelper.bind(orderColumnIndex, c.getOrder());

                insertHelper.execute();
            }
        } finally {
            // Closing in finally releases the helper's compiled statements even when a bind or
            // execute throws.
            insertHelper.close();
        }
    }

    /**
     * Unlike insertAll, category_order takes the order argument rather than c.getOrder(), and an
     * insert failure is printed and swallowed, so the caller is never told.
     */
    public static void insert(SQLiteDatabase db, Category c, int order) {
        ContentValues cv = new ContentValues();
        cv.put("service_id", c.getId());
        cv.put("id", c.getCategoryId());
        cv.put("name", c.getName());
        cv.put("display_name", c.getDisplayName());
        cv.put("slug", c.getSlug());
        cv.put("parent_name", c.getParent() != null ? c.getParent().getName() : null);
        cv.put("category_order", order);
        try {
            db.insert("categories", null, cv);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
