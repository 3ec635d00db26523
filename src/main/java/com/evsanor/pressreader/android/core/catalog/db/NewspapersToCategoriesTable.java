/*
 * Links publications to categories in newspapers_to_categories, one row per publication and
 * category. insertAll walks each publication's mastheadList and issues and hands every category to
 * insertCategoryTree, which writes a row and then recurses through the parent chain. insert writes
 * one link from caller-given values, and deleteByServiceId clears one service's rows. Every row
 * carries the publication's id as newspaper_service_id.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.Publication;

import java.util.List;

public class NewspapersToCategoriesTable extends DatabaseTable {

    public static final String[] CREATE_INDEXES = new String[]{
            "CREATE INDEX newspapers_to_categories_idx_catalog_by_newspaper_cid ON newspapers_to_categories(newspaper_cid);",
            "CREATE INDEX newspapers_to_categories_idx_by_category_name ON newspapers_to_categories(category_name);",
    };

    /**
     * For category Tennis with parent Sport and grandparent Root, three rows are written, Tennis,
     * Sport and Root, each with that category's own getOrder() in newspaper_order. Recursion stops
     * at the first category whose getParent() is null, so the parent chain must end in null.
     */
    private void insertCategoryTree(DatabaseUtils.InsertHelper insertHelper, final int idColumnIndex, final int newspaperCidColumnIndex, final int categoryNameColumnIndex, final int orderColumnIndex, Publication publication, Category cat) {
        insertHelper.prepareForInsert();
        insertHelper.bind(idColumnIndex, publication.getId());
        insertHelper.bind(newspaperCidColumnIndex, publication.getCid());
        insertHelper.bind(categoryNameColumnIndex, cat.getName());
        insertHelper.bind(orderColumnIndex, cat.getOrder());
        insertHelper.execute();

        // Every ancestor category is linked to the publication as well
        Category parent = cat.getParent();
        if (parent != null) {
            insertCategoryTree(insertHelper, idColumnIndex, newspaperCidColumnIndex, categoryNameColumnIndex, orderColumnIndex, publication, parent);
        }
    }

    public void deleteByServiceId(SQLiteDatabase db, long serviceId) {
        db.delete("newspapers_to_categories", "newspaper_service_id=" + serviceId, null);
    }

    public void insertAll(SQLiteDatabase db, List<Publication> items) {
        // A null list is a no-op; a publication whose mastheadList or issues is null skips just
        // that list.
        if (items == null) {
            return;
        }
        // One InsertHelper serves every row, recursive ones included, and is closed in finally
        // even when an insert throws.
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, "newspapers_to_categories");
        try {
            final int idColumnIndex = insertHelper.getColumnIndex("newspaper_service_id");
            final int newspaperCidColumnIndex = insertHelper.getColumnIndex("newspaper_cid");
            final int categoryNameColumnIndex = insertHelper.getColumnIndex("category_name");
            final int orderColumnIndex = insertHelper.getColumnIndex("newspaper_order");
            for (Publication publication : items) {
                // Each list is written separately, and shared ancestors repeat: Tennis and Golf
                // under Sport write the Sport row twice.
                if (publication.mastheadList != null) {
                    for (Category cat : publication.mastheadList) {
                        insertCategoryTree(insertHelper, idColumnIndex, newspaperCidColumnIndex, categoryNameColumnIndex, orderColumnIndex, publication, cat);
                    }
                }
                if (publication.issues != null) {
                    for (Category cat : publication.issues) {
                        insertCategoryTree(insertHelper, idColumnIndex, newspaperCidColumnIndex, categoryNameColumnIndex, orderColumnIndex, publication, cat);
                    }
                }
            }
        } finally {
            insertHelper.close();
        }
    }

    /**
     * Unlike insertAll, order and serviceId come straight from the caller and may be null, which
     * ContentValues stores as SQL NULL; failures are printed, not thrown.
     */
    public void insert(SQLiteDatabase db, Long serviceId, String categoryName, Integer order, String cid) {
        ContentValues cv = new ContentValues();
        cv.put("newspaper_cid", cid);
        cv.put("category_name", categoryName);
        cv.put("newspaper_order", order);
        cv.put("newspaper_service_id", serviceId);
        try {
            db.insert("newspapers_to_categories", null, cv);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
