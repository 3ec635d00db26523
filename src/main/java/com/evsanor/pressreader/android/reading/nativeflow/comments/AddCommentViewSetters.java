/*
 * Static setters that assign an AppConfig and a CommentRepository to an AddCommentView's fields
 * from outside the class, one dependency per call.
 */
package com.evsanor.pressreader.android.reading.nativeflow.comments;

import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CommentRepository;

public final class AddCommentViewSetters {
    public static void injectAppConfig(AddCommentView obj, AppConfig session) {
        obj.session = session;
    }

    public static void injectCommentRepository(AddCommentView obj, CommentRepository commentsService) {
        obj.commentsService = commentsService;
    }
}
