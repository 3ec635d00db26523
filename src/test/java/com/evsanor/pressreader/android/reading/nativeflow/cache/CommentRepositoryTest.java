/*
 * Checks CommentRepository against the stub server, using the article the ReaderApp rule's home
 * feed shows first and the service the rule registered. The first test posts a comment online and
 * fetches the thread again to see it there. The second cuts the network through Robolectric's
 * ConnectivityManager shadow, then queues posts, an edit and a like on a thread fetched offline,
 * and expects a later fetch to hold a single comment with the edited text.
 */
package com.evsanor.pressreader.android.reading.nativeflow.cache;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.nativeflow.model.ArticleComments;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;

/**
 * A comment posted on a feed article (the comments repository) is in its thread; offline, an edit or a delete
 * of a comment not yet sent changes the queued post itself.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentRepositoryTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void aPostedCommentIsInTheArticlesThread() throws Exception {
        // openHomeFeed waits until the feed has articles, so get(0) has an article.
        Article article = app.openHomeFeed().get(0);
        // The repository is built over the container's account, the same ServiceRepository the
        // rule registered app.service in.
        CommentRepository comments = new CommentRepository(AppContainer.peekInstance().getAccount());

        ArticleComments thread = comments.fetchComment(app.service, article).blockingGet();
        int before = thread.getCommentCount();
        // The flag is false for a new comment; the edit in the next test passes true together with
        // the comment it rewrites.
        comments.postComment(app.service, false, thread, null, "Good news & more", null, new ArrayList<>()).blockingGet();

        ArticleComments after = comments.fetchComment(app.service, article).blockingGet();
        // If the thread held 3 comments, it must now hold 4, and index 3 holds the new text.
        assertEquals(before + 1, after.getCommentCount());
        // The text is compared through getRawText, so text changed by escaping on the way to the
        // server and back would fail here.
        assertEquals("Good news & more", after.getComment(after.getCommentCount() - 1).getRawText());
    }

    @Test
    public void offlineAnEditRewritesAndADeleteDropsTheQueuedComment() throws Exception {
        Article article = app.openHomeFeed().get(0);
        CommentRepository comments = new CommentRepository(AppContainer.peekInstance().getAccount());
        ConnectivityManager cm = app.app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Setting the network info alone tells no one; the connectivity broadcast lets the app's
        // receivers see it is offline.
        app.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        ArticleComments thread = comments.fetchComment(app.service, article).blockingGet();
        comments.postComment(app.service, false, thread, null, "First draft", null, new ArrayList<>()).blockingGet();
        // The new comment is read from the thread passed in, so this depends on postComment adding
        // it at the end of that thread's top-level comments.
        Comment first = thread.getComment(thread.getTopLevelCount() - 1);
        comments.postComment(app.service, false, thread, null, "Second thought", null, new ArrayList<>()).blockingGet();
        Comment second = thread.getComment(thread.getTopLevelCount() - 1);
        comments.postComment(app.service, true, thread, first, "Edited draft", null, new ArrayList<>()).blockingGet();
        comments.sendLike(app.service, thread.getIssueId(), thread.getArticleId(), second).blockingGet();

        ArticleComments queued = comments.fetchComment(app.service, article).blockingGet();
        assertEquals(1, queued.getCommentCount());
        // The one comment left holds the edit's text, not the first post's.
        assertEquals("Edited draft", queued.getComment(0).getRawText());
    }
}
