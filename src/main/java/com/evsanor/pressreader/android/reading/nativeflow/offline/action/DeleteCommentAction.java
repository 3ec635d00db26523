/*
 * Describes deleting a comment: the post id is the item id and is stored in the payload along with
 * the article and issue ids. The article and issue ids are not fields. Their getters read the
 * payload on each call with "" as the default, so the same getters work for objects built either
 * way.
 */
package com.evsanor.pressreader.android.reading.nativeflow.offline.action;

import android.database.Cursor;

import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;

public class DeleteCommentAction extends OfflineAction {
    private String postId;

    public DeleteCommentAction(String issueId, String articleId, String postId) {
        // Only the post id is kept as a field, and issueId and articleId live only in the payload.
        this.postId = postId;

        payload = new JsonHelper.JsonObjectBuilder()
                .addString("article_id", articleId)
                .addString("post_id", this.postId)
                .addString("issue_id", issueId)
                .build();
    }

    @Override
    public String getItemId() {
        return postId;
    }

    public String getArticleId() {
        return JsonHelper.getString(payload, "article_id", "");
    }

    public String getIssueId() {
        return JsonHelper.getString(payload, "issue_id", "");
    }

    public DeleteCommentAction(Cursor cursor) {
        final int serviceIdIndex = cursor.getColumnIndex("service_id");
        final int actionIdIndex = cursor.getColumnIndex("action_id");
        final int actionItemIndex = cursor.getColumnIndex("action_on_item");
        final int actionDataIndex = cursor.getColumnIndex("action_data");

        // A stored service id with no matching service falls back to the current service.
        service = AppContainer.peekInstance().getAccount().findById(cursor.getLong(serviceIdIndex));
        if (service == null) {
            service = AppContainer.peekInstance().getAccount().getCurrentService();
        }
        actionId = cursor.getLong(actionIdIndex);
        // The post id comes from the action_on_item column, not from the payload's post_id.
        postId = cursor.getString(actionItemIndex);
        payload = new JsonParser().parse(cursor.getString(actionDataIndex)).getAsJsonObject();
    }

    @Override
    public String getEndpoint() {
        return "/pressreader/offline/delete_comment";
    }

    @Override
    public int getType() {
        return 3;
    }
}
