/*
 * Tests work done offline against the app and server that the ReaderApp rule provides. A helper
 * turns the connection off or on: it sets the shadow network, broadcasts the change, pushes the
 * new state into NetworkMonitor's subject and settles. Each test caches data online, acts offline
 * through ItemVoteRepository, CommentRepository or CollectionsCache, and then reconnects. After
 * reconnecting it polls the server APIs with waitFor until the queued work shows up. The checks
 * cover a reply keeping its parent, the vote counted, the pending lists emptied, and an article in
 * a collection made offline.
 */
package com.evsanor.pressreader.android.reading.nativeflow.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.net.CollectionApi;
import com.evsanor.pressreader.android.core.net.CommentApi;
import com.evsanor.pressreader.android.core.net.VoteApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CollectionsCache;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CommentRepository;
import com.evsanor.pressreader.android.reading.nativeflow.cache.ItemVoteRepository;
import com.evsanor.pressreader.android.reading.nativeflow.model.ArticleComments;
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What is done offline (a vote, a comment and a reply to it, a collection and an article added to
 * it) is queued, and the sync pass that the returning connection starts sends it with the server's ids.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    private void connection(boolean up) {
        ConnectivityManager cm = app.app.getSystemService(ConnectivityManager.class);
        // One helper serves both directions: up gives a connected Wi-Fi network, down a
        // disconnected one, with both the detailed and the plain state matching.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The app's receiver of this broadcast was registered on the Application of the class's first test (the
        // container is static), so a later test's broadcast misses it: hand the change on as that receiver does.
        NetworkMonitor.getConnectionSubject().onNext(NetworkMonitor.isNetworkConnected());
        // The caller's next step waits for app.settle(100) after the new state has been pushed.
        app.settle(100);
    }

    @Test
    public void aVoteACommentAndAReplyMadeOfflineReachTheServerWhenTheConnectionReturns() throws Exception {
        Article article = app.openHomeFeed().get(0);
        CommentRepository comments = new CommentRepository(AppContainer.peekInstance().getAccount());
        // The online count is the baseline for the wait below: with 3 comments before, it waits
        // for at least 5.
        int before = comments.fetchComment(app.service, article).blockingGet().getCommentCount();

        connection(false);
        new ItemVoteRepository().voteOnItem(article, 1, app.service).blockingAwait();
        ArticleComments local = comments.fetchComment(app.service, article).blockingGet();
        comments.postComment(app.service, false, local, null, "Written offline", null, new ArrayList<>()).blockingGet();
        // The comment just queued is the last top-level one and becomes the reply's parent. It is
        // still unsent, so the sync has to link the two on the server.
        Comment queued = local.getComment(local.getTopLevelCount() - 1);
        comments.postComment(app.service, false, local, queued, "A reply offline", null, new ArrayList<>()).blockingGet();
        // The two comments are expected as the two entries read with 4; the final check also reads
        // the list for 0.
        assertEquals(2, SyncManager.loadPending(app.service, 4).size());

        connection(true);
        ArticleComments[] thread = new ArticleComments[1];
        // The lambda cannot assign a local, so the one-element array keeps the thread from the
        // last poll for the checks that follow.
        app.waitFor(() -> (thread[0] = CommentApi.getArticleThread(app.service, article.getRootArticleId()).blockingGet()).getCommentCount() >= before + 2);
        List<String> texts = new ArrayList<>();
        Comment reply = null;
        for (int i = 0; i < thread[0].getTopLevelCount(); i++) {
            Comment c = thread[0].getComment(i);
            // Each text is recorded with its parent post id only to make the failure message
            // readable.
            texts.add(c.getRawText() + "<" + c.getParentPostId());
            if ("A reply offline".equals(c.getRawText())) reply = c;
        }
        assertTrue(texts.toString(), reply != null && reply.getParent() != null);
        assertEquals("Written offline", reply.getParent().getRawText());
        assertEquals(1, VoteApi.getVotes(app.service, article.getRootArticleId()).blockingGet()[0]);
        // After the sync, both pending lists read here must be empty.
        assertEquals(0, SyncManager.loadPending(app.service, 4).size() + SyncManager.loadPending(app.service, 0).size());
    }

    @Test
    public void aReplyMadeOfflineIsSentWhenAnotherArticleWasCommentedOfflineAfterIt() throws Exception {
        List<Article> feed = app.openHomeFeed();
        Article first = feed.get(0);
        // The second article is the first one in the feed with a different root id; get() throws
        // if the feed has no such article.
        Article second = feed.stream().filter(a -> !a.getRootArticleId().equals(first.getRootArticleId())).findFirst().get();
        CommentRepository comments = new CommentRepository(AppContainer.peekInstance().getAccount());
        // Both threads are fetched while online, so the offline fetches below have them to return.
        comments.fetchComment(app.service, first).blockingGet();
        comments.fetchComment(app.service, second).blockingGet();

        connection(false);
        ArticleComments local = comments.fetchComment(app.service, first).blockingGet();
        comments.postComment(app.service, false, local, null, "Written offline", null, new ArrayList<>()).blockingGet();
        Comment queued = local.getComment(local.getTopLevelCount() - 1);
        comments.postComment(app.service, false, local, queued, "A reply offline", null, new ArrayList<>()).blockingGet();
        ArticleComments elsewhere = comments.fetchComment(app.service, second).blockingGet();
        // Queued after the reply, so the last comment sent is on a different article from the
        // reply's parent.
        comments.postComment(app.service, false, elsewhere, null, "On another article", null, new ArrayList<>()).blockingGet();

        connection(true);
        // The reply goes out under its parent, though the last comment sent was on the other article.
        Comment[] reply = new Comment[1];
        app.waitFor(() -> {
            ArticleComments thread = CommentApi.getArticleThread(app.service, first.getRootArticleId()).blockingGet();
            for (int i = 0; i < thread.getTopLevelCount(); i++) {
                if ("A reply offline".equals(thread.getComment(i).getRawText())) reply[0] = thread.getComment(i);
            }
            return reply[0] != null;
        });
        assertTrue(reply[0] != null && reply[0].getParent() != null);
        assertEquals("Written offline", reply[0].getParent().getRawText());
    }

    @Test
    public void anArticleAddedOfflineToACollectionMadeOfflineIsInItOnTheServerOnceOnline() throws Exception {
        Article article = app.openHomeFeed().get(0);
        // The flow holder is used as the collections cache, and its collections are loaded online
        // before the connection drops.
        CollectionsCache cache = AppContainer.peekInstance().getFlowHolder();
        cache.getCollections(app.service).blockingGet();

        connection(false);
        JsonArray cached = cache.getCollectionsForSection(app.service, "Read offline", false).blockingGet().getAsJsonArray();
        // The last element of the array returned for "Read offline" is taken as the collection to
        // add the article to.
        Collection made = new Collection(cached.get(cached.size() - 1).getAsJsonObject());
        cache.applyCollectionSelection(app.service, article, Collections.singleton(made)).blockingAwait();

        connection(true);
        String[] id = new String[1];
        app.waitFor(() -> {
            for (JsonElement c : CollectionApi.getCollections(app.service).blockingGet().getAsJsonArray()) {
                if ("Read offline".equals(c.getAsJsonObject().get("name").getAsString())) id[0] = c.getAsJsonObject().get("id").getAsString();
            }
            // Polls until a server collection named "Read offline" exists and its server id shows
            // up among the article's collections.
            return id[0] != null && CollectionApi.getArticleCollections(app.service, article.getRootArticleId()).blockingGet().toString().contains(id[0]);
        });
        String ofArticle = CollectionApi.getArticleCollections(app.service, article.getRootArticleId()).blockingGet().toString();
        // The id is matched with its quotes, so an id "12" is not found inside "123".
        assertTrue(id[0] + " " + ofArticle, id[0] != null && ofArticle.contains("\"" + id[0] + "\""));
    }
}
