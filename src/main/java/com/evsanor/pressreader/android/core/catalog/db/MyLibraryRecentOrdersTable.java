/*
 * Replaces the stored recent-order rows of one service in the my_library_recent_orders table,
 * using the database taken from the app container. The delete and all inserts run in one
 * transaction. If any step throws, the exception is printed, setTransactionSuccessful is skipped
 * and endTransaction rolls everything back, so the table keeps its previous rows.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.IssueRecord;
import com.evsanor.pressreader.android.di.AppContainer;

import java.util.List;

public class MyLibraryRecentOrdersTable {

    /**
     * Run as extra schema statements. Indexes the cid column, which replaceRecentOrders fills
     * under the name CID; SQLite column names are case-insensitive.
     */
    public static final String[] CREATE_INDEXES = new String[] {
            "CREATE INDEX my_library_recent_orders_idx_by_cid ON my_library_recent_orders(cid);"
    };

    /**
     * Any failure is printed and swallowed, so inside replaceRecentOrders a failed delete does not
     * stop the inserts that follow.
     */
    public static void deleteByServiceId(SQLiteDatabase db, long id) {
        try {
            db.delete("my_library_recent_orders", "service_id=?", new String[] { String.valueOf(id) });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void replaceRecentOrders(final List<IssueRecord> recentOrders, long serviceId){
        final SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();

        try {
            db.beginTransaction();

            MyLibraryRecentOrdersTable.deleteByServiceId(db, serviceId);

            // Compiles one insert for the table and reuses it for every record. The column indexes
            // are looked up once before the loop, and the finally block closes the helper even if
            // an insert throws.
            DatabaseUtils.InsertHelper insert = new DatabaseUtils.InsertHelper(db, "my_library_recent_orders");
            try {
                final int sizeIndex = insert.getColumnIndex("service_id");
                final int nameIndex = insert.getColumnIndex("CID");
                final int dateIndex = insert.getColumnIndex("issue_date");
                final int pageCountIndex = insert.getColumnIndex("width");
                final int issueLockedIndex = insert.getColumnIndex("height");

                // An empty list still commits the delete, leaving the service with no rows.
                for (IssueRecord issueRecord : recentOrders) {
                    insert.prepareForInsert();
                    insert.bind(sizeIndex, issueRecord.getIssueSize());
                    insert.bind(nameIndex, issueRecord.getIssueName());
                    insert.bind(dateIndex, issueRecord.getIssueDate().getTime());
                    insert.bind(pageCountIndex, issueRecord.getPageCount());
                    insert.bind(issueLockedIndex, issueRecord.getIssueNumber());
                    insert.execute();
                }
            } finally {
                insert.close();
            }

            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            db.endTransaction();
        }
    }
}
