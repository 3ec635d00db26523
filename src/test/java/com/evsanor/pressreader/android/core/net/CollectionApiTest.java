package com.evsanor.pressreader.android.core.net;

import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.google.gson.JsonElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** J33 and J34: a new collection, a feed article bookmarked into it, and the user's collections listing it. */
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
}
