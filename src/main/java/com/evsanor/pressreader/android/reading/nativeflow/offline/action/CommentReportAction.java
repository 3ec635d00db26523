/*
 * Describes a comment report waiting to be sent. The item id is the post id, while the article id
 * and report value travel in the payload. The cursor constructor takes the post id from
 * action_on_item and reads the article id back from the payload, so a row written from this class
 * restores both.
 */
package com.evsanor.pressreader.android.reading.nativeflow.offline.action;

import android.database.Cursor;

import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;

public class CommentReportAction extends OfflineAction {
    private String postId;
    private String articleId;

    public CommentReportAction(String articleId, String postId, int report) {
        this.articleId = articleId;
        this.postId = postId;

        payload = new JsonHelper.JsonObjectBuilder()
                .addString("article_id", articleId)
                .addString("post_id", this.postId)
                .addNumber("report", report)
                .build();
    }

    @Override
    public String getItemId() {
        return postId;
    }

    public String getArticleId() {
        return articleId;
    }

    public int getReport() {
        // Passes 0 as the default for a missing report value.
        return JsonHelper.getInt(payload, "report", 0);
    }

    public CommentReportAction(Cursor cursor) {
        final int serviceIdIndex = cursor.getColumnIndex("service_id");
        final int actionIdIndex = cursor.getColumnIndex("action_id");
        final int actionItemIndex = cursor.getColumnIndex("action_on_item");
        final int actionDataIndex = cursor.getColumnIndex("action_data");

        // Same fallback as the other actions: a stored service id with no match resolves to the
        // account's current service.
        service = AppContainer.peekInstance().getAccount().findById(cursor.getLong(serviceIdIndex));
        if (service == null) {
            service = AppContainer.peekInstance().getAccount().getCurrentService();
        }
        actionId = cursor.getLong(actionIdIndex);
        postId = cursor.getString(actionItemIndex);
        payload = new JsonParser().parse(cursor.getString(actionDataIndex)).getAsJsonObject();
        // This must run after the payload is parsed because the value comes from it, with ""
        // passed as the default.
        articleId = JsonHelper.getString(payload, "article_id", "");
    }

    @Override
    public String getEndpoint() {
        return "/pressreader/offline/comment_report";
    }

    @Override
    public int getType() {
        return 2;
    }
}
