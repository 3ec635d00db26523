package com.evsanor.pressreader.android.reading.nativeflow.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.net.CommentApi;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.nativeflow.model.ArticleComments;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.CommentThreadAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** J35: deleting one's comment in the comments panel, once confirmed, takes it out of the thread and the article's count. */
@RunWith(RobolectricTestRunner.class)
public class CommentsThreadViewTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void aConfirmedDeleteTakesTheCommentOutOfTheThreadAndTheCount() throws Exception {
        Article article = app.openHomeFeed().get(0);
        ArticleComments posted = CommentApi.createComment(app.service, "PostComment", null, null, article.getTitle(),
                "subject", "To be deleted", null, new ArrayList<>()).blockingGet();
        int before = posted.getCommentCount();

        Article[] counted = new Article[1];
        CommentsThreadView view = new CommentsThreadView(app.reader, null);
        view.setListener(new CommentsThreadView.CommentsListener() {
            public void dismiss() {}
            public void onLoginRequired() {}
            public void onOpinionSelected(Opinion opinion) {}
            public void onLocationSelected(String jsonLocation) {}
            public void onCommentsCountChanged(Article a) { counted[0] = a; }
        });
        view.load(app.service, article, null);
        app.waitFor(() -> view.thread != null);
        Comment mine = view.thread.getComment(view.thread.indexOfComment(
                posted.getComment(posted.getTopLevelCount() - 1).getPostId()));

        view.handler.obtainMessage(100002, new CommentThreadAdapter.VoteRequest(mine, 0, 0)).sendToTarget();
        app.settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor(() -> counted[0] != null);

        assertEquals(article, counted[0]);
        assertEquals(before - 1, article.getPageIndex());
        assertEquals(-1, view.thread.indexOfComment(mine.getPostId()));
        assertEquals(before - 1, CommentApi.getArticleThread(app.service, article.getTitle()).blockingGet().getCommentCount());
    }
}
