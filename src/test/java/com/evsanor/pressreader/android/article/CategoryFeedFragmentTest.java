package com.evsanor.pressreader.android.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bluelinelabs.conductor.Controller;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.Tag;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J28: a section opened from the reader (an interest's tag, type 6) lists the server's articles of that category. */
@RunWith(RobolectricTestRunner.class)
public class CategoryFeedFragmentTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void theSectionListsTheArticlesOfItsCategory() throws Exception {
        app.openHomeFeed();
        AppContainer.peekInstance().getThemeHolder().openHomeFeedSection(app.router(), new HomeFeedSection(new Tag(13, "Sport", 0.0)));

        Controller top = ReaderApp.topOf(app.router());
        assertEquals(CategoryFeedFragment.class, top.getClass());
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("Sport")));
        // The free titles' articles whose title is filed under Sport: both of Courrier du Nord's.
        List<Article> articles = app.feedArticles();
        assertEquals(2, articles.size());
        assertTrue(articles.get(0).getTitle(), articles.get(0).getTitle().startsWith("cnpo"));
    }
}
