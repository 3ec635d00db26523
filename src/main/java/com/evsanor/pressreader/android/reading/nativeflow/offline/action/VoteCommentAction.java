/*
 * Describes a comment vote waiting to be sent, where the post id is the item id and the issue id
 * and vote are kept in the payload. Both constructors set issueId, the cursor one by reading it
 * back from the payload, so getIssueId returns the same field either way.
 */
package com.evsanor.pressreader.android.reading.nativeflow.offline.action;

import android.database.Cursor;

import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;

public class VoteCommentAction extends OfflineAction {
    private String postId;
    private String issueId;

    public VoteCommentAction(String issueId, String postId, int vote) {
        this.issueId = issueId;
        this.postId = postId;

        payload = new JsonHelper.JsonObjectBuilder().addString("issue_id", issueId)
                .addString("post_id", this.postId)
                .addNumber("vote", vote)
                .build();
    }

    @Override
    public String getItemId() {
        return postId;
    }

    public String getIssueId() {
        return issueId;
    }

    public int getVote() {
        // 0 is the default passed for a missing vote.
        return JsonHelper.getInt(payload, "vote", 0);
    }

    public VoteCommentAction(Cursor cursor) {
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
        postId = cursor.getString(actionItemIndex);
        payload = new JsonParser().parse(cursor.getString(actionDataIndex)).getAsJsonObject();
        // This needs the parsed payload, and "" is the default when issue_id is absent.
        issueId = JsonHelper.getString(payload, "issue_id", "");
    }

    @Override
    public String getEndpoint() {
        return "/pressreader/offline/vote_comment";
    }

    @Override
    public int getType() {
        return 1;
    }
}
