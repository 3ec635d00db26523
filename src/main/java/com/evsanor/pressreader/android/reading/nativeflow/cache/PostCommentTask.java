/*
 * Applies an offline comment post or edit to the in-memory ArticleComments and returns that same
 * object. When editing, the target comment is updated in place, so target must not be null.
 * Otherwise a reply to target is created, given commentId as its local id so it can later be
 * matched to the stored offline action, and added to the thread under target.
 */
package com.evsanor.pressreader.android.reading.nativeflow.cache;

import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.model.ArticleComments;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class PostCommentTask implements Callable {
    public final boolean editing;

    public final Comment target;

    public final String text;

    public final Opinion draft;

    public final ArrayList attachments;

    public final ArticleComments comment;

    public final Long commentId;

    public PostCommentTask(boolean editing, Comment target, String text, Opinion draft, ArrayList attachments, ArticleComments comment, Long commentId) {
        this.editing = editing;
        this.target = target;
        this.text = text;
        this.draft = draft;
        this.attachments = attachments;
        this.comment = comment;
        this.commentId = commentId;
    }

    @Override
    public final Object call() {
        if (editing) {
            target.update(text, draft, attachments);
        } else {
            Comment reply = comment.createReply(target, text, draft, attachments);
            reply.setLocalId(commentId);
            comment.addComment(reply, target);
        }

        return comment;
    }
}
