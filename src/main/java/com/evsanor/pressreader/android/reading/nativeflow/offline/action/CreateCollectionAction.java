/*
 * Describes creating a collection with a title and a public flag, both kept only in the JSON
 * payload, which the getters read back. The cursor constructor restores only the service, the
 * action id and the payload. Unlike the other actions, nothing is read from action_on_item, and
 * getItemId returns the endpoint path rather than a record id.
 */
package com.evsanor.pressreader.android.reading.nativeflow.offline.action;

import android.database.Cursor;

import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;

public class CreateCollectionAction extends OfflineAction {
    public CreateCollectionAction(String title, boolean isPublic) {
        payload = new JsonHelper.JsonObjectBuilder()
                .addString("title", title)
                .addBoolean("is_public", isPublic)
                .build();
    }

    public String getTitle() {
        // An empty title here and false in isPublic are the defaults passed when the payload lacks
        // these keys.
        return JsonHelper.getString(payload, "title", "");
    }

    public boolean isPublic() {
        return JsonHelper.getBoolean(payload, "is_public", false);
    }

    public CreateCollectionAction(Cursor cursor) {
        final int serviceIdIndex = cursor.getColumnIndex("service_id");
        final int actionIdIndex = cursor.getColumnIndex("action_id");
        cursor.getColumnIndex("action_on_item");
        final int actionDataIndex = cursor.getColumnIndex("action_data");

        // A stored service id that matches no account service falls back to the current service.
        service = AppContainer.peekInstance().getAccount().findById(cursor.getLong(serviceIdIndex));
        if (service == null) {
            service = AppContainer.peekInstance().getAccount().getCurrentService();
        }
        actionId = cursor.getLong(actionIdIndex);
        payload = new JsonParser().parse(cursor.getString(actionDataIndex)).getAsJsonObject();
    }

    @Override
    public String getEndpoint() {
        return "/pressreader/offline/create_collection";
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public String getItemId() {
        return "/pressreader/offline/create_collection";
    }
}
