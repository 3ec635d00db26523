package com.evsanor.pressreader.android.publications.viewcontroller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.evsanor.pressreader.android.article.ArticleViewController;
import com.evsanor.pressreader.android.article.CategoryFeedFragment;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.publications.view.SearchResultsArticlesView;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J13: the search screen, opened through the app's navigator as the home feed opens it, finds a title by
 * a word of its name on the server's catalog, and an article by a word of its text. J54: the All tab lists
 * the interest found, and a tap on it opens its section.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationSearchControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void typedWordFindsTheTitle() throws Exception {
        AppContainer.peekInstance().getThemeHolder().openSearch(app.router(), false);
        app.settle(1000);
        assertFalse(app.texts().contains("Daily Ledger"));

        ((EditText) app.reader.findViewById(com.rani.android.R.id.search_edit_text)).setText("Ledger");
        assertTrue(app.waitFor(() -> app.texts().contains("Daily Ledger")));
        assertFalse(app.texts().contains("Courrier du Nord"));
    }

    @Test
    public void anArticleHitOpensTheArticle() throws Exception {
        AppContainer.peekInstance().getThemeHolder().openSearch(app.router(), false);
        app.settle(1000);
        ((EditText) app.reader.findViewById(com.rani.android.R.id.search_edit_text)).setText("harbour");
        String hit = "Harbour bridge reopens after two years of repairs";
        assertTrue(app.waitFor(() -> app.texts().contains(hit)));

        app.tap(hit);
        assertTrue(app.waitFor(() -> ReaderApp.topOf(app.firstRouter()) instanceof ArticleViewController));
    }

    @Test
    public void anInterestOnTheAllTabOpensItsSection() throws Exception {
        AppContainer.peekInstance().getThemeHolder().openSearch(app.router(), false);
        app.settle(1000);
        ((EditText) app.reader.findViewById(com.rani.android.R.id.search_edit_text)).setText("sport");
        View all = ReaderApp.find(app.reader.getWindow().getDecorView(), SearchResultsArticlesView.class);
        assertTrue(app.waitFor(() -> ReaderApp.find(all, "Sport") != null));

        ReaderApp.tap(all, "Sport");
        assertTrue(app.waitFor(() -> ReaderApp.topOf(app.router()) instanceof CategoryFeedFragment));
    }
}
