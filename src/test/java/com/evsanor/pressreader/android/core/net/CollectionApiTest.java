package com.evsanor.pressreader.android.core.net;

import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.nativeflow.model.BookmarkActionsKt;
import com.google.gson.JsonElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * J33 and J34: a new collection, a feed article bookmarked into it, and the user's collections listing it;
 * the quick bookmark puts an article into Read later.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionApiTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void aBookmarkedArticleIsInTheNewCollection() throws Exception {
        Article article = app.openHomeFeed().get(0);
        JsonElement created = CollectionApi.createCollection(app.service, "Saved for later", false).blockingGet();
        String id = created.getAsJsonObject().get("id").getAsString();

        CollectionApi.setArticleCollections(app.service, article.getTitle(), Collections.singleton(id)).blockingAwait();

        String ofArticle = CollectionApi.getArticleCollections(app.service, article.getTitle()).blockingGet().toString();
        String all = CollectionApi.getCollections(app.service).blockingGet().toString();
        assertTrue(ofArticle, ofArticle.contains(id));
        assertTrue(all, all.contains("Saved for later"));
    }

    @Test
    public void theQuickBookmarkPutsTheArticleInReadLater() throws Exception {
        Article article = app.openHomeFeed().get(1);
        boolean[] done = new boolean[1];
        BookmarkActionsKt.toggleBookmark(app.service, article, () -> null).subscribe(() -> done[0] = true);
        assertTrue(app.waitFor(() -> done[0]));

        String ofArticle = CollectionApi.getArticleCollections(app.service, article.getTitle()).blockingGet().toString();
        assertTrue(ofArticle, ofArticle.contains("\"readlater\""));
    }
}
