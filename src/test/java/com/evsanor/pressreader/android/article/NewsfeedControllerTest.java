package com.evsanor.pressreader.android.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J27: the nav bar's Home opens the newsfeed, which lists the server's top news. */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void homeOpensTheTopNewsOfTheServer() throws Exception {
        List<Article> articles = app.openHomeFeed();

        assertEquals(NewsfeedController.class, ReaderApp.topOf(app.router()).getClass());
        assertTrue(app.texts().contains("Top news"));
        assertEquals(7, articles.size());
        assertEquals("dled2024050301", articles.get(0).getTitle());
    }
}
