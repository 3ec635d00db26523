/*
 * Describes deleting a collection, where the collection id is both the item id and the only
 * payload field. The cursor constructor reads the id from the action_on_item column and reparses
 * the payload from action_data, so both copies of the id come from the stored row.
 */
package com.evsanor.pressreader.android.reading.nativeflow.offline.action;

import android.database.Cursor;

import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;

public class DeleteCollectionAction extends OfflineAction {
    private String collectionId;

    public DeleteCollectionAction(String collectionId) {
        this.collectionId = collectionId;


        payload = new JsonHelper.JsonObjectBuilder()
                .addString("collection_id", collectionId)
                .build();
    }

    @Override
    public String getItemId() {
        return collectionId;
    }

    public DeleteCollectionAction(Cursor cursor) {
        final int serviceIdIndex = cursor.getColumnIndex("service_id");
        final int actionIdIndex = cursor.getColumnIndex("action_id");
        final int actionItemIndex = cursor.getColumnIndex("action_on_item");
        final int actionDataIndex = cursor.getColumnIndex("action_data");

        // When findById finds no service for the stored id, the current service is used.
        service = AppContainer.peekInstance().getAccount().findById(cursor.getLong(serviceIdIndex));
        if (service == null) {
            service = AppContainer.peekInstance().getAccount().getCurrentService();
        }
        actionId = cursor.getLong(actionIdIndex);
        collectionId = cursor.getString(actionItemIndex);
        // Parsing throws if action_data is not a JSON object.
        payload = new JsonParser().parse(cursor.getString(actionDataIndex)).getAsJsonObject();
    }

    @Override
    public String getEndpoint() {
        return "/pressreader/offline/delete_collection";
    }

    @Override
    public int getType() {
        return 6;
    }
}
