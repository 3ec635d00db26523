/*
 * Static setter that assigns a CommentRepository to a BaseCommentsThreadView's commentsApi field
 * from outside the class.
 */
package com.evsanor.pressreader.android.reading.nativeflow.comments;

import com.evsanor.pressreader.android.reading.nativeflow.cache.CommentRepository;

public final class BaseCommentsThreadViewSetters {
    public static void injectCommentRepository(BaseCommentsThreadView obj, CommentRepository commentsApi) {
        obj.commentsApi = commentsApi;
    }
}
