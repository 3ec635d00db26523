package com.evsanor.pressreader.android.reading.nativeflow.offline;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.db.DatabaseTable;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.OfflineAction;

/**
 * Static helpers over the "offline_actions" table. Deletes and queries also match on the given
 * service's id, so actions stored for other services are left alone.
 */
public class OfflineActionDbAdapter extends DatabaseTable {

    private static final String TAG = "OfflineActionDbAdapter";

    /**
     * Builds the full row for insert and update. action_id is not among the values, so an update
     * keeps the row's id and an insert leaves it to the table.
     */
    protected static ContentValues actionToValues(Service service, OfflineAction action) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("service_id", service.getId());
        initialValues.put("action_type", action.getType());
        initialValues.put("action_on_item", action.getItemId());
        initialValues.put("action_data", action.toJsonString());
        return initialValues;
    }

    /**
     * Remove offline actions with a specific type.
     *
     * @param actionType the action type.
     */
    public static void deleteActionsByType(Service service, int actionType) {
        SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        // Without a database nothing is deleted and no error reaches the caller.
        if (db == null) return;
        try {
            db.delete("offline_actions", "action_type=? and service_id=?", new String[]{String.valueOf(actionType), String.valueOf(service.getId())});
        } catch (SQLiteException e) {
            Logger.error(TAG, "Deleting offline actions of type " + actionType + " from DB failed", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove offline actions with a specific id.
     *
     * @param actionId the action id.
     */
    public static void deleteActionById(Service service, long actionId) {
        SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) return;
        try {
            db.delete("offline_actions", "action_id=? and service_id=?", new String[]{String.valueOf(actionId), String.valueOf(service.getId())});
        } catch (SQLiteException e) {
            Logger.error(TAG, "Deleting action with id = " + actionId + " from DB failed", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create a new offline action in the offline actions list table.
     *
     * @param action the action to persist.
     * @return the row id of the new record; -1 if failed.
     */
    public static long insertAction(Service service, OfflineAction action) {
        SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        // Returns the same -1 that db.insert gives on failure, so callers check a single sentinel.
        if (db == null) return -1;

        ContentValues values = actionToValues(service, action);

        try {
            return db.insert("offline_actions", null, values);
        } catch (SQLiteException e) {
            Logger.error(TAG, "Inserting action for item " + action.getItemId() + " into DB failed", e);
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Get all actions with specific type.
     * NOTE: returned cursor object has to be closed.
     *
     * @param actionType action type to be returned
     * @return cursor containing all actions of a specific type
     */
    public static Cursor queryActionsByType(Service service, int actionType) {
        // Only the column names are formatted in. Values are bound in placeholder order:
        // service_id first, then action_type.
        String selectQuery =
                String.format("select * from %s where %s=? and %s=?",
                        "offline_actions", "service_id", "action_type");
        return rawQuery(selectQuery, new String[]{String.valueOf(service.getId()), String.valueOf(actionType)});
    }

    /**
     * Get all actions by type and item.
     * NOTE: returned cursor object has to be closed.
     *
     * @param actionType action type to be returned
     * @param itemId item id to be compared with
     * @return cursor containing all actions of a specific type and item
     */
    public static Cursor queryActionsByTypeAndItem(Service service, int actionType, String itemId) {
        String selectQuery = String.format("select * from %s where %s=? and %s=? and %s=?",
                "offline_actions", "service_id", "action_type", "action_on_item");
        return rawQuery(selectQuery, new String[]{String.valueOf(service.getId()), String.valueOf(actionType), itemId});
    }

    /**
     * Gets single action item from db table by type and item id.
     *
     * @param offlineAction action whose type and item id are matched.
     * @return cursor with at most one action for the actionType and itemId pair
     */
    public static Cursor queryAction(Service service, OfflineAction offlineAction) {
        // "limit 1" keeps the cursor to at most one row even if several rows share the type and
        // item.
        String selectQuery = String.format("select * from %s where %s=? and %s=? and %s=? limit 1",
                "offline_actions", "service_id", "action_type", "action_on_item");
        return rawQuery(selectQuery, new String[]{String.valueOf(service.getId()), String.valueOf(offlineAction.getType()), offlineAction.getItemId()});

    }

    /**
     * Update offline action with a specific id and returns number of rows affected.
     *
     * @param offlineAction Offline action item
     * @param actionId      Id of the action item to update
     */
    public static long updateAction(Service service, OfflineAction offlineAction, long actionId) {
        SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        // -1 means no database; zero means no row had this id.
        if (db == null) return -1;
        ContentValues values = actionToValues(service, offlineAction);
        try {
            // Unlike the deletes, this matches on action_id alone. The values also rewrite
            // service_id, so the row ends up under the given service. The id is a long, so it can
            // only put digits into the clause.
            return db.update("offline_actions", values, "action_id=" + actionId, null);
        } catch (SQLiteException e) {
            Logger.error(TAG, "Updating action for item " + offlineAction.getItemId() + " into DB failed", e);
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Updates action data.
     *
     * @return number of rows affected; -1 if failed
     */
    public static long updateActionData(Service service, OfflineAction offlineAction, long actionId) {
        SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) return -1;
        ContentValues values = new ContentValues();
        // Only action_data is rewritten; the stored type, item and service stay as they are.
        values.put("action_data", offlineAction.toJsonString());
        try {
            return db.update("offline_actions", values, "action_id=" + actionId, null);
        } catch (SQLiteException e) {
            Logger.error(TAG, "Updating action for item " + offlineAction.getItemId() + " into DB failed", e);
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
