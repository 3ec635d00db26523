/*
 * Describes an add-article-to-collections request kept for later sending. The first constructor
 * sorts the given collections into two comma-joined id lists inside a JSON payload, and the cursor
 * constructor rebuilds the same object from a stored row. getCollections and getOfflineCollections
 * split those strings back into sets, so the payload must carry both keys or those getters fail on
 * a missing element.
 */
package com.evsanor.pressreader.android.reading.nativeflow.offline.action;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection;
import com.evsanor.pressreader.android.json.JsonHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AddArticleToCollectionAction extends OfflineAction {
    private String articleId;

    public AddArticleToCollectionAction(String articleId, Set<Collection> collections) {
        this.articleId = articleId;

        // Sets drop duplicate ids, and since HashSet has no order, the joined strings may list the
        // ids in any order.
        Set<String> onlineIds = new HashSet<>();
        Set<String> offlineIds = new HashSet<>();
        for (Collection c: collections ) {
            // -1 means the collection has no offline id
            if (c.getOfflineId() != -1L) {
                offlineIds.add(String.valueOf(c.getOfflineId()));
            } else {
                onlineIds.add(c.getId());
            }
        }

        // Example: a collection with id "c1" and offline id -1, plus one with offline id 7, give
        // collections "c1" and offline_collections "7".
        payload = new JsonHelper.JsonObjectBuilder()
                .addString("article_id", articleId)
                .addString("collections", TextUtils.join(",", onlineIds))
                .addString("offline_collections", TextUtils.join(",", offlineIds))
                .build();
    }

    @Override
    public String getItemId() {
        return articleId;
    }

    public Set<String> getCollections() {
        String collectionsStr = payload.get("collections").getAsString();
        // An empty "collections" string gives an empty set.
        return new HashSet<>(Arrays.asList(TextUtils.split(collectionsStr, ",")));
    }

    public Set<String> getOfflineCollections() {
        String collectionsStr = payload.get("offline_collections").getAsString();
        // Same as getCollections: no offline collections gives an empty set.
        return new HashSet<>(Arrays.asList(TextUtils.split(collectionsStr, ",")));
    }

    public AddArticleToCollectionAction(Cursor cursor) {
        final int serviceIdIndex = cursor.getColumnIndex("service_id");
        final int actionIdIndex = cursor.getColumnIndex("action_id");
        cursor.getColumnIndex("action_type");
        final int actionItemIndex = cursor.getColumnIndex("action_on_item");
        final int actionDataIndex = cursor.getColumnIndex("action_data");

        // The service is looked up by the stored id, and when no account service matches, the
        // current one is used instead.
        service = AppContainer.peekInstance().getAccount().findById(cursor.getLong(serviceIdIndex));
        if (service == null) {
            service = AppContainer.peekInstance().getAccount().getCurrentService();
        }
        actionId = cursor.getLong(actionIdIndex);
        articleId = cursor.getString(actionItemIndex);
        // Gson throws if action_data is not valid JSON or is not a JSON object.
        payload = new JsonParser().parse(cursor.getString(actionDataIndex)).getAsJsonObject();
    }

    @Override
    public String getEndpoint() {
        return "/pressreader/offline/add_article_to_collection";
    }

    @Override
    public int getType() {
        return 5;
    }
}
