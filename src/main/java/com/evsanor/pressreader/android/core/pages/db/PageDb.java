/*
 * Stores per-page layout rows (number, name, section, size and zoom scales) for a library item in
 * the "pages" table, keyed by the item's row id. savePages replaces an item's rows in one
 * transaction, queryPages returns them sorted by page number for PageLoader, and deletePages
 * removes them.
 */
package com.evsanor.pressreader.android.core.pages.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.catalog.db.DatabaseTable;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;

import java.util.List;

public class PageDb extends DatabaseTable {

    /**
     * Index on the item id column that all three methods filter on.
     */
    public static final String[] indexStatements = {
            "CREATE INDEX pages_idx_by_my_library_item_id ON pages(my_library_item_id);"
    };

    /**
     * SQLite errors are printed and swallowed.
     */
    public static void deletePages(MyLibraryItem item) {
        SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) {
            return;
        }

        try {
            db.delete("pages", "my_library_item_id = " + item.getRowId(), null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    public static Cursor queryPages(MyLibraryItem item) {
        SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();

        // The DISTINCT keyword travels inside the first column string, followed by all columns;
        // PageLoader reads columns by name, so the extra leading page_number column does not
        // disturb it.
        String[] columns = new String[]{
                "DISTINCT page_number",
                "*"
        };
        Cursor c = query(db, "pages", columns,
                "my_library_item_id = ?",
                new String[]{
                        String.valueOf(item.getRowId())
                },
                "page_number");
        return c;
    }

    /**
     * Only the first page's item has its old rows deleted, so all pages are assumed to belong to
     * that one item. An empty list deletes nothing. Any exception rolls back the delete together
     * with the inserts, which leaves the previous rows in place.
     */
    public static void savePages(List<Page> pages) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) {
            return;
        }

        try {
            db.beginTransaction();
            if (!pages.isEmpty()) {
                db.delete("pages", "my_library_item_id=?", new String[] {
                        String.valueOf(pages.get(0).getIssueLayout().getLibraryItem().getRowId())
                });
            }

            for (Page page : pages) {
                values.clear();

                values.put("my_library_item_id", page.getIssueLayout().getLibraryItem().getRowId());

                values.put("page_number", page.getNumber());
                values.put("page_name", page.getName());
                values.put("section_name", page.getSection());

                // Only the size is stored; PageLoader rebuilds bounds at the origin, so any offset
                // in the bounds is not kept.
                values.put("width", page.getBounds().width);
                values.put("height", page.getBounds().height);

                // Zoom scales are stored as the text that PageLoader splits on commas.
                values.put("zoom_scales", page.joinIndexes());

                db.insert("pages", null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

}
