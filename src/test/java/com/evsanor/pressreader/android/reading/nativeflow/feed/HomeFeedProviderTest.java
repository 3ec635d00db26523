/*
 * Runs three Robolectric tests against the app that the ReaderApp rule starts. The first opens the
 * home feed online, then sets a disconnected network and broadcasts the change. It votes twice on
 * the first article and reloads the feed through HomeFeedProvider to compare that article's spans
 * with the ones read online. The other two build image-led articles with short text by hand and
 * pass them to layout code: TwoLinkThenTextRule, and ArticleLayoutDistributor, which must account
 * for every article.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ArticleImage;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.article.TextBlock;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ContentBlock;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleGroupModel;
import com.evsanor.pressreader.android.reading.nativeflow.cache.ItemVoteRepository;
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.ArticleLayoutDistributor;
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single.TwoLinkThenTextRule;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Offline, the home feed comes from its cache with the vote queued offline counted in. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedProviderTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void offlineTheCachedFeedShowsTheLastVoteQueuedOffline() throws Exception {
        Article online = app.openHomeFeed().get(0);
        // The spans are copied into an array now, so the comparison at the end uses the values
        // from the online feed, whatever the offline calls later do to this object.
        int[] before = {online.getSpanX(), online.getSpanY(), online.getSpanZ()};

        ConnectivityManager cm = app.app.getSystemService(ConnectivityManager.class);
        // Only the shadow's active network changes here; the broadcast that follows is what tells
        // the app's connectivity receivers.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ItemVoteRepository votes = new ItemVoteRepository();
        // Up, then down: the final check expects the first span to be -1, the last vote, not 0,
        // the sum of 1 and -1. It also expects the third span to rise by one and the second to
        // stay as it was.
        votes.voteOnItem(online, 1, app.service).blockingAwait();
        votes.voteOnItem(online, -1, app.service).blockingAwait();

        Article cached = null;
        // The provider gets null, and only the first emission of load() is read. If several items
        // match the root article id, the loop keeps the last one.
        for (ListItem item : new HomeFeedProvider(null).load().blockingFirst()) {
            if (item instanceof ArticleBlock && ((ArticleBlock) item).getArticle().getRootArticleId().equals(online.getRootArticleId())) {
                cached = ((ArticleBlock) item).getArticle();
            }
        }
        assertNotNull(cached);
        // Pins the starting value, so an expected -1 can only come from the last vote.
        assertEquals(0, before[0]);
        assertArrayEquals(new int[]{-1, before[1], before[2] + 1}, new int[]{cached.getSpanX(), cached.getSpanY(), cached.getSpanZ()});
    }

    @Test
    public void twoLinkThenTextScoresTheThirdArticlesOwnHeadlineAndText() {
        List<ListItem> blocks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Article article = new Article();
            article.setPrimaryBlock(ImageBlock.ImageBlockParser.fromItem(new ArticleImage(new JsonObject())));
            article.setCachedText("Short.");
            blocks.add(new ArticleBlock(article));
        }
        ((ArticleBlock) blocks.get(0)).getArticle().lead = new TextBlock("a".repeat(300));
        assertFalse(new TwoLinkThenTextRule(app.app).bindItems(blocks));
    }

    @Test
    public void aSectionPatternThatFitsNoLayoutStillLaysOutItsArticles() {
        List<ListItem> blocks = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            Article article = new Article();
            article.setPrimaryBlock(ImageBlock.ImageBlockParser.fromItem(new ArticleImage(new JsonObject())));
            article.setCachedText("Short.");
            blocks.add(new ArticleBlock(article));
        }
        // buildLayout puts the articles it does not place into this list, so every article ends up
        // either in a group or here.
        List<ListItem> unused = new ArrayList<>();
        int placed = 0;
        for (com.evsanor.pressreader.android.reading.nativeflow.blocks.ListItem item : new ArticleLayoutDistributor(app.app,
                DisplayUtils.getDisplaySize(app.app), 1).buildLayout(blocks, unused, Collections.singletonList(0), true)) {
            placed += ((ArticleGroupModel) ((ContentBlock) item).getItem()).getBlocks().size();
        }
        // Six in means six out: 4 placed and 2 unused passes, while an article dropped or laid out
        // twice makes the sum differ.
        assertEquals(6, placed + unused.size());
    }
}
