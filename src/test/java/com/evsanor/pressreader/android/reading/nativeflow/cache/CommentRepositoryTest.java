package com.evsanor.pressreader.android.reading.nativeflow.cache;

import static org.junit.Assert.assertEquals;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.nativeflow.model.ArticleComments;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** J35: a comment posted on a feed article (the comments repository) is in its thread. */
@RunWith(RobolectricTestRunner.class)
public class CommentRepositoryTest {
    private ReaderApp app;

    @Before
    public void start() throws Exception {
        app = new ReaderApp();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void aPostedCommentIsInTheArticlesThread() throws Exception {
        Article article = app.openHomeFeed().get(0);
        CommentRepository comments = new CommentRepository(AppContainer.peekInstance().getAccount());

        ArticleComments thread = comments.fetchComment(app.service, article).blockingGet();
        int before = thread.getCommentCount();
        comments.postComment(app.service, false, thread, null, "Good news & more", null, new ArrayList<>()).blockingGet();

        ArticleComments after = comments.fetchComment(app.service, article).blockingGet();
        assertEquals(before + 1, after.getCommentCount());
        assertEquals("Good news & more", after.getComment(after.getCommentCount() - 1).getRawText());
    }
}
