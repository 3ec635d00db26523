/*
 * Checks ItemVoteRepository against the stub server by voting on the first home feed article with
 * the rule's registered service, once with 1 and once with -1. After each vote the test reads
 * three values back from the same article object, so it depends on voteOnItem writing its result
 * into the article it was given.
 */
package com.evsanor.pressreader.android.reading.nativeflow.cache;

import static org.junit.Assert.assertArrayEquals;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A like on an article of the feed (the reactions view's presenter) is counted by the server. */
@RunWith(RobolectricTestRunner.class)
public class ItemVoteRepositoryTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void aLikeOnAFeedArticleIsCountedAndTakenBack() throws Exception {
        Article article = app.openHomeFeed().get(0);
        ItemVoteRepository votes = new ItemVoteRepository();

        // blockingAwait waits until the vote has finished before the article is read.
        votes.voteOnItem(article, 1, app.service).blockingAwait();
        assertArrayEquals(new int[]{1, 1, 0}, new int[]{article.getSpanX(), article.getSpanY(), article.getSpanZ()});

        votes.voteOnItem(article, -1, app.service).blockingAwait();
        assertArrayEquals(new int[]{-1, 0, 1}, new int[]{article.getSpanX(), article.getSpanY(), article.getSpanZ()});
    }
}
