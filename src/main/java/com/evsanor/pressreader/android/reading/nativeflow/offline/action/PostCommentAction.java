/*
 * Describes posting a comment, possibly a reply, with an optional opinion and attachments.
 * Everything is kept in the JSON payload, and the getters read it back with defaults. A reply
 * names its parent by server post id when the parent has one, and otherwise by local id under a
 * separate key, and isOfflineComment tells the two apart. The cursor constructor restores the
 * payload and takes the article id from it, since action_on_item is not read.
 */
package com.evsanor.pressreader.android.reading.nativeflow.offline.action;

import android.database.Cursor;

import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.model.Artifact;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.json.JsonHelper;

import java.util.ArrayList;

public class PostCommentAction extends OfflineAction {
    private String articleId;

    public PostCommentAction(String method, String issueId, Comment parentComment, String articleId, String subject,
                             String text, Opinion opinion, ArrayList<Artifact> attachments) {
        // The article id also serves as the item id.
        this.articleId = articleId;

        payload = new JsonHelper.JsonObjectBuilder()
                .addString("method", method)
                .addString("issue_id", issueId)
                .addString("article_id", articleId)
                .addString("subject", subject)
                .addString("text", text)
                .build();

        if ( parentComment != null ) {
            // A parent without a server post id is referred to by its local id, so
            // offline_parent_comment_id is set only for such parents.
            if (parentComment.getPostId() != null) {
                payload.addProperty("parent_comment_id", parentComment.getPostId());
            } else {
                payload.addProperty("offline_parent_comment_id", parentComment.getLocalId());
            }
        }
        if ( opinion != null ) {
            payload.addProperty("opinion_id", opinion.opinionId);
            payload.addProperty("opinion_text", opinion.text);
        }
        // A null or empty list adds no attachments key.
        if ( attachments != null && attachments.size() > 0 ) {
            // Example: artifacts with ids "a1" and "b2" give "&fileIds=a1&fileIds=b2", with each
            // id prefixed by its own separator.
            String fileIdsStr = "";
            for ( Artifact a : attachments ) {
                fileIdsStr += ("&fileIds=" + a.getArtifactId());
            }
            payload.addProperty("attachments", fileIdsStr);
        }
    }

    @Override
    public String getItemId() {
        return articleId;
    }

    public boolean isOfflineComment() {
        // This is true only when an offline parent id was stored. -1 is the default for a missing
        // key, which covers both no parent and a parent with a server post id.
        return getOfflineParentCommentId() != -1;
    }

    public String getArticleId() {
        return JsonHelper.getString(payload, "article_id", "");
    }

    public String getAttachments() {
        return JsonHelper.getString(payload, "attachments", "");
    }

    public String getIssueId() {
        return JsonHelper.getString(payload, "issue_id", "");
    }

    public String getMethod() {
        return JsonHelper.getString(payload, "method", "");
    }

    public long getOfflineParentCommentId() {
        return JsonHelper.getInt(payload, "offline_parent_comment_id", -1);
    }

    public String getOpinionId() {
        return JsonHelper.getString(payload, "opinion_id", "");
    }

    public String getOpinionText() {
        return JsonHelper.getString(payload, "opinion_text", "");
    }

    public String getParentCommentId() {
        return JsonHelper.getString(payload, "parent_comment_id", "");
    }

    public String getSubject() {
        return JsonHelper.getString(payload, "subject", "");
    }

    public String getText() {
        return JsonHelper.getString(payload, "text", "");
    }

    public PostCommentAction(Cursor cursor) {
        final int serviceIdIndex = cursor.getColumnIndex("service_id");
        final int actionIdIndex = cursor.getColumnIndex("action_id");
        cursor.getColumnIndex("action_on_item");
        final int actionDataIndex = cursor.getColumnIndex("action_data");

        // A stored service id with no match falls back to the current service.
        service = AppContainer.peekInstance().getAccount().findById(cursor.getLong(serviceIdIndex));
        if (service == null) {
            service = AppContainer.peekInstance().getAccount().getCurrentService();
        }
        actionId = cursor.getLong(actionIdIndex);
        payload = new JsonParser().parse(cursor.getString(actionDataIndex)).getAsJsonObject();
        // This must come after the payload is parsed, because getArticleId reads the payload.
        articleId = getArticleId();
    }

    @Override
    public String getEndpoint() {
        return "/pressreader/offline/post_comment";
    }

    @Override
    public int getType() {
        return 4;
    }
}
