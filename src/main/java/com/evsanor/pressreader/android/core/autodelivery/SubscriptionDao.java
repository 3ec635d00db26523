/*
 * Reads and writes the local "subscriptions" table through the helper's database, which is fetched
 * on each call. Rows carry the server's item id and are grouped by service_name. deleteByService
 * clears a service's rows before saveAll inserts the fresh set in one transaction. Query methods
 * return open cursors that the caller must close.
 */
package com.evsanor.pressreader.android.core.autodelivery;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.autodelivery.model.AutoDeliverySubscription;
import com.evsanor.pressreader.android.core.catalog.db.DatabaseTable;
import com.evsanor.pressreader.android.core.DatabaseHelper;

import java.util.List;

class SubscriptionDao extends DatabaseTable {
    private final DatabaseHelper dbHelper;

    public SubscriptionDao(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Errors here are printed and swallowed, so the caller cannot tell whether the row was
     * removed.
     */
    void deleteSubscription(AutoDeliverySubscription s) {
        try {
            dbHelper.getDatabase().delete("subscriptions", "id = " + s.getId(), null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void deleteByService(Service service) {
        dbHelper.getDatabase().delete("subscriptions", "service_name=?", new String[] {service.getName()});
    }

    /**
     * A null service gives a null cursor, which readSubscriptions turns into a null list. SQLite
     * matches the upper-case column names case-insensitively.
     */
    Cursor queryByCid(String cid, Service service) {
        return service == null ? null : query(dbHelper.getDatabase(), "subscriptions", null, "CID=? AND SERVICE_NAME=?", new String[] {cid, service.getName()},
                null);
    }

    Cursor queryAll() {
        return query(dbHelper.getDatabase(), "subscriptions", null, null, null, null);
    }

    void saveAll(List<AutoDeliverySubscription> subscriptions) {
        SQLiteDatabase db = dbHelper.getDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            for (AutoDeliverySubscription subscription : subscriptions) {
                // A single ContentValues is reused, so it is cleared before each row.
                values.clear();
                values.put("id", subscription.getId());
                values.put("service_name", subscription.getServiceName());
                values.put("cid", subscription.getCid());
                values.put("title", subscription.getTitle());
                values.put("country", subscription.getCountry());
                values.put("language", subscription.getLanguage());
                db.insert("subscriptions", null, values);
            }
            // SQLiteDatabase.insert returns -1 on a failed row instead of throwing, so such rows
            // are skipped while the rest commit. A thrown exception skips this line, and
            // endTransaction then rolls back the whole batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
