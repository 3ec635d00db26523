/*
 * Queues an edit of a collection's title and visibility so it can be sent later. One constructor
 * builds the payload from new values, and the other rebuilds the same action from a stored queue
 * row. getTitle and isPublic read their values back from the payload, while getEndpoint and
 * getType tell the queue which request this is.
 */
package com.evsanor.pressreader.android.reading.nativeflow.offline.action;

import android.database.Cursor;

import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;

/**
 * Queued edit of a collection's title and visibility. The payload does not hold the collection id,
 * so it survives only as the item id.
 */
public class EditCollectionAction extends OfflineAction {
    private String collectionId;

    public EditCollectionAction(String collectionId, String title, boolean isPublic) {
        this.collectionId = collectionId;

        payload = new JsonHelper.JsonObjectBuilder()
                .addString("title", title)
                .addBoolean("is_public", isPublic)
                .build();
    }

    @Override
    public String getItemId() {
        return collectionId;
    }

    public String getTitle() {
        // A payload without "title" reads as "", and one without "is_public" reads as false in
        // isPublic.
        return JsonHelper.getString(payload, "title", "");
    }

    public boolean isPublic() {
        return JsonHelper.getBoolean(payload, "is_public", false);
    }

    /**
     * The collection id must come from action_on_item, because action_data has no copy of it.
     */
    public EditCollectionAction(Cursor cursor) {
        final int serviceIdIndex = cursor.getColumnIndex("service_id");
        final int actionIdIndex = cursor.getColumnIndex("action_id");
        final int actionItemIndex = cursor.getColumnIndex("action_on_item");
        final int actionDataIndex = cursor.getColumnIndex("action_data");

        // If the stored service id no longer resolves, the action falls back to the current
        // service.
        service = AppContainer.peekInstance().getAccount().findById(cursor.getLong(serviceIdIndex));
        if (service == null) {
            service = AppContainer.peekInstance().getAccount().getCurrentService();
        }
        actionId = cursor.getLong(actionIdIndex);
        collectionId = cursor.getString(actionItemIndex);
        // Gson's getAsJsonObject throws unless action_data parses to a JSON object.
        payload = new JsonParser().parse(cursor.getString(actionDataIndex)).getAsJsonObject();
    }

    @Override
    public String getEndpoint() {
        return "/pressreader/offline/edit_collection";
    }

    @Override
    public int getType() {
        return 7;
    }
}
