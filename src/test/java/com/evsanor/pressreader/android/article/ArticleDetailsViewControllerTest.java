package com.evsanor.pressreader.android.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bluelinelabs.conductor.Controller;
import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.net.ArticleRequests;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelperTest;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A feed article's details, opened as a search result's card opens them: its text, its tools and its page. */
@RunWith(RobolectricTestRunner.class)
public class ArticleDetailsViewControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp().onWifi();

    @Test
    public void theDetailsShowTheArticleItsToolsAndItsPage() throws Exception {
        Article article = app.openHomeFeed().get(0);
        AppContainer.peekInstance().getThemeHolder().openArticleDetails(app.router(), article);

        Controller top = ReaderApp.topOf(app.router());
        assertEquals(ArticleDetailsViewController.class, top.getClass());
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("Harbour bridge reopens after two years of repairs")));
        // The header: the article's subtitle, its publication and date; not its id.
        assertTrue(app.texts().containsAll(Arrays.asList("Commuters return to the east crossing", "Daily Ledger · May 3, 2024")));
        assertFalse(app.texts().contains(article.getRootArticleId()));
        assertTrue(top.getView().findViewById(R.id.article_tools_help).isShown());
        // The preview shows the article's page, fetched from the server once the article is shown.
        View preview = top.getView().findViewById(R.id.page_preview);
        assertTrue(app.waitFor(() -> ((ImageView) preview.findViewById(R.id.page_preview_front_image)).getDrawable() != null));
        assertEquals(View.VISIBLE, preview.getVisibility());
    }

    /** An article's picture shows at the head of its text. */
    @Test
    public void anArticlesPictureShowsWithItsText() throws Exception {
        Article article = app.openHomeFeed().get(1);
        AppContainer.peekInstance().getThemeHolder().openArticleDetails(app.router(), article);
        assertTrue(app.waitFor(() -> app.texts().contains("Library extends evening hours for exam season")));
        ImageView picture = ReaderApp.topOf(app.router()).getView().findViewById(R.id.article_image);
        assertTrue(app.waitFor(() -> picture.getVisibility() == View.VISIBLE && picture.getDrawable() != null));
    }

    /**
     * A feed article's "more" popup works with the account's service: for an account of an
     * online service (the one registered here is a local server's, for which the popup leaves out
     * its online actions) it offers the article's reactions, and a like reaches the server.
     */
    @Test
    public void theMorePopupsLikeReachesTheServer() throws Exception {
        Article article = app.openHomeFeed().get(0);
        app.service.setOffline(false);
        try {
            app.reader.findViewById(R.id.action_button).performClick();
            assertTrue(app.waitFor(() -> shadowOf(app.app).getLatestPopupWindow() != null && shadowOf(app.app).getLatestPopupWindow().isShowing()));
            ReaderApp.tap(shadowOf(app.app).getLatestPopupWindow().getContentView(), "Like");
            assertTrue(app.waitFor(() -> ArticleRequests.getArticle(app.service, article.getName()).blockingGet().getSpanX() == 1));
        } finally {
            app.service.setOffline(true);
        }
    }

    /** The details' "more" popup: Open page opens the article's issue on the article's page. */
    @Test
    public void openPageOpensTheIssueOnTheArticlesPage() throws Exception {
        // The issue is in the library, as after reading it, so the article's tools follow its service.
        OpenNewspaperHelperTest.openIssue(app, "dled");
        Article article = app.openHomeFeed().stream().filter(a -> a.getAltLayout() != null && a.getAltLayout().getNumber() == 2).findFirst().get();
        // An online service's account, as in the test above, for the article's online tools.
        app.service.setOffline(false);
        AppContainer.peekInstance().getThemeHolder().openArticleDetails(app.router(), article);
        assertTrue(app.waitFor(() -> ReaderApp.topOf(app.router()).getView().findViewById(R.id.article_tools_more).isShown()));
        ReaderApp.topOf(app.router()).getView().findViewById(R.id.article_tools_more).performClick();
        assertTrue(app.waitFor(() -> shadowOf(app.app).getLatestPopupWindow() != null && shadowOf(app.app).getLatestPopupWindow().isShowing()));
        ReaderApp.tap(shadowOf(app.app).getLatestPopupWindow().getContentView(), "Open page");

        Intent[] reader = new Intent[1];
        assertTrue("the reader opens", app.waitFor(() -> (reader[0] = app.nextStarted(app.reader)) != null
                && NewspaperView.class.getName().equals(reader[0].getComponent().getClassName())));
        assertEquals(2, reader[0].getIntExtra("page_number", 0));
        app.service.setOffline(true);
    }
}
