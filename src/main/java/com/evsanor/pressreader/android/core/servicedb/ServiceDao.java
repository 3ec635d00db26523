/*
 * Static helpers for the services table in the database held by the app container's config holder.
 * saveService replaces a service by name and returns the new row id. updateService and
 * updateUserInfo change the row whose ROWID equals the given id, and deleteService removes it. The
 * write methods catch and print exceptions; saveService then returns -1 and the update methods
 * return false.
 */
package com.evsanor.pressreader.android.core.servicedb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.db.DatabaseTable;
import com.evsanor.pressreader.android.di.AppContainer;

public final class ServiceDao extends DatabaseTable {

  public static void deleteService(Service service) {
    SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
    // With no database there is nothing to delete; this is the only method here that checks for a
    // null database.
    if (db == null) {
      return;
    }

    try {
      db.delete("services", "ROWID=?", new String[]{String.valueOf(service.getId())});
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static Cursor queryAll(SQLiteDatabase db) {
    // Delegates to the inherited query helper with only the table name set; the caller owns the
    // returned cursor.
    return query(db, "services", null, null, null, null);
  }

  public static long saveService(Service service) {
    ContentValues values = new ContentValues();

    // Column names do not follow the getters: region goes to client_name and getUserId to
    // account_number, for example. Keep this mapping in step with updateService.
    values.put("name", service.getName());
    values.put("display_name", service.getDisplayName());
    values.put("client_name", service.getRegion());
    values.put("url", service.getDomain());
    values.put("application_url", service.getWebsiteUrl());
    values.put("user_name", service.getSubscriberId());
    values.put("activation_number", service.getActivationNumber());
    values.put("activation_type", service.isRegisteredUser() ? 1 : 0);
    values.put("activation_id", service.getActivationId());
    values.put("online_view_url", service.getAccountId());
    values.put("logon_name", service.getFallbackName());
    values.put("full_name", service.getTitle());
    values.put("photo_url", service.getExtraInfo());
    values.put("account_number", service.getUserId());
    // user_info is written only when present; otherwise the new row leaves that column unset.
    if (service.getUserInfo() != null) {
      values.put("user_info", service.getUserInfo().toJsonObject().toString());
    }

    long id;
    try {
      // Replace any existing row with the same service name
      AppContainer.peekInstance().getConfigHolder().getDatabase().delete("services", "name=?", new String[] {service.getName()});

      id = AppContainer.peekInstance().getConfigHolder().getDatabase().insert("services", null, values);
    } catch (Exception e) {
      // -1 matches what insert itself returns on error, so callers check one value for both
      // failures.
      id = -1;
      e.printStackTrace();
    }
    return id;
  }

  public static boolean updateService(Service service) {
    ContentValues values = new ContentValues();

    // Unlike saveService, this does not write display_name or user_info, so their stored values
    // stay as they were.
    values.put("name", service.getName());
    values.put("client_name", service.getRegion());
    values.put("url", service.getDomain());
    values.put("application_url", service.getWebsiteUrl());
    values.put("user_name", service.getSubscriberId());
    values.put("activation_number", service.getActivationNumber());
    values.put("activation_type", service.isRegisteredUser() ? 1 : 0);
    values.put("activation_id", service.getActivationId());
    values.put("online_view_url", service.getAccountId());
    values.put("logon_name", service.getFallbackName());
    values.put("full_name", service.getTitle());
    values.put("photo_url", service.getExtraInfo());
    values.put("account_number", service.getUserId());

    int affected = 0;
    try {
      affected = AppContainer.peekInstance().getConfigHolder().getDatabase().update("services", values, "ROWID = ?", new String[] {String.valueOf(service.getId())});
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    // False means either that no row had that ROWID or that the update threw.
    return affected > 0;
  }

  public static boolean updateUserInfo(long serviceRowId, JsonObject userInfo) {
    ContentValues values = new ContentValues();
    values.put("user_info", userInfo.toString());

    int affected = 0;
    try {
      affected = AppContainer.peekInstance().getConfigHolder().getDatabase().update("services", values, "ROWID = ?", new String[] {String.valueOf(serviceRowId)});
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    return affected > 0;
  }
}
