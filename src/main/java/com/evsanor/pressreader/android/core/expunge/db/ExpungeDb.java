/*
 * Stores and reads back per-page label records for a library item in the "expunges" SQLite table,
 * keyed by the item's row id. saveExpunges writes a batch of labels in one transaction,
 * queryExpunges returns a cursor over one item's rows, and deleteExpunges removes them; all three
 * get the database from the app container's config holder.
 */
package com.evsanor.pressreader.android.core.expunge.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.gson.Gson;
import com.evsanor.pressreader.android.core.labels.PageLabel;
import com.evsanor.pressreader.android.core.catalog.db.DatabaseTable;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;

import java.util.List;

public class ExpungeDb extends DatabaseTable {

    /**
     * Index on the item id column, which is the column both the delete and the query filter on;
     * whoever creates the table is expected to run these statements.
     */
    public static final String[] indexStatements = new String[]{
            "CREATE INDEX expunges_idx_by_my_library_item_id ON expunges(my_library_item_id);",
    };

    /**
     * Does nothing when no database is available; SQLite errors are printed and swallowed, so the
     * caller cannot tell whether any rows were removed.
     */
    public static void deleteExpunges(MyLibraryItem item) {
        SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) {
            return;
        }

        try {
            db.delete("expunges", "my_library_item_id = " + item.getRowId(), null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The item's row id is bound as a selection argument; the caller owns the returned cursor and
     * has to close it.
     */
    public static Cursor queryExpunges(MyLibraryItem item) {
        SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        Cursor c = query(db, "expunges", null,
                "my_library_item_id = ?",
                new String[]{
                        String.valueOf(item.getRowId())
                },
                null);
        return c;
    }

    /**
     * One ContentValues is reused and cleared for each label so no column carries over from the
     * previous label; an exception skips setTransactionSuccessful, so endTransaction rolls back
     * every insert of the batch, while an empty list commits an empty transaction.
     */
    public static void saveExpunges(List<PageLabel> labels) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) {
            return;
        }

        try {
            db.beginTransaction();

            for (PageLabel label : labels) {
                values.clear();

                values.put("my_library_item_id", label.getId());

                values.put("page_number", label.getPageNumber());
                values.put("label", label.getLabel());
                values.put("label_orientation", label.getLabelOrientation());
                values.put("font_name", label.getFontName());
                values.put("font_size", label.getFontSize());
                values.put("font_color", label.getFontColor());
                // Border style and thickness are stored as enum ordinals, so reordering those enum
                // constants changes how already stored rows are read.
                values.put("border_style", label.getBorderStyle().ordinal());
                values.put("border_thickness", label.getBorderThickness().ordinal());
                values.put("border_color", label.getBorderColor());
                values.put("fill_color", label.getFillColor());
                // The rectangles are stored as one JSON text column produced by Gson.
                values.put("rects", new Gson().toJson(label.getRects()));

                db.insert("expunges", null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

}
