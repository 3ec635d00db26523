/*
 * Describes an article vote waiting to be sent, where the article id is the item id and the
 * payload holds it along with the vote value. The cursor constructor reads the article id from
 * action_on_item and the payload from action_data.
 */
package com.evsanor.pressreader.android.reading.nativeflow.offline.action;

import android.database.Cursor;

import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;

public class VoteArticleAction extends OfflineAction {
    private String articleId;

    public VoteArticleAction(String articleId, int vote) {
        this.articleId = articleId;
        payload = new JsonHelper.JsonObjectBuilder()
                .addString("article_id", articleId)
                .addNumber("vote", vote)
                .build();
    }

    @Override
    public String getItemId() {
        return articleId;
    }

    public int getVote() {
        // Unlike VoteCommentAction.getVote, there is no default here: a payload without a vote key
        // makes get return null, and this call throws NullPointerException.
        return payload.get("vote").getAsInt();
    }

    public VoteArticleAction(Cursor cursor) {
        final int serviceIdIndex = cursor.getColumnIndex("service_id");
        final int actionIdIndex = cursor.getColumnIndex("action_id");
        cursor.getColumnIndex("action_type");
        final int actionItemIndex = cursor.getColumnIndex("action_on_item");
        final int actionDataIndex = cursor.getColumnIndex("action_data");

        // If no service matches the stored id, the account's current service is used.
        service = AppContainer.peekInstance().getAccount().findById(cursor.getLong(serviceIdIndex));
        if (service == null) {
            service = AppContainer.peekInstance().getAccount().getCurrentService();
        }
        actionId = cursor.getLong(actionIdIndex);
        articleId = cursor.getString(actionItemIndex);
        payload = new JsonParser().parse(cursor.getString(actionDataIndex)).getAsJsonObject();
    }

    @Override
    public String getEndpoint() {
        return "/pressreader/offline/vote_article";
    }

    @Override
    public int getType() {
        return 0;
    }
}
