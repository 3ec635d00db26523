package com.evsanor.pressreader.android.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.bluelinelabs.conductor.Controller;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J26: a feed article's details, opened as a search result's card opens them: its text, its tools and its page. */
@RunWith(RobolectricTestRunner.class)
public class ArticleDetailsViewControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void theDetailsShowTheArticleItsToolsAndItsPage() throws Exception {
        Article article = app.openHomeFeed().get(0);
        AppContainer.peekInstance().getThemeHolder().openArticleDetails(app.router(), article);

        Controller top = ReaderApp.topOf(app.router());
        assertEquals(ArticleDetailsViewController.class, top.getClass());
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("Harbour bridge reopens after two years of repairs")));
        assertTrue(top.getView().findViewById(R.id.article_tools_help).isShown());
        // The preview shows the article's page, fetched from the server once the article is shown.
        View preview = top.getView().findViewById(R.id.page_preview);
        assertTrue(app.waitFor(() -> ((ImageView) preview.findViewById(R.id.page_preview_front_image)).getDrawable() != null));
        assertEquals(View.VISIBLE, preview.getVisibility());
    }
}
