/*
 * Each test opens a screen through the app container's theme holder on one of the rule's routers,
 * acts on it by setting the search field's text or by tapping a label, then polls with waitFor
 * until the screen's texts or the top controller show the result. The search screen's query runs
 * only when the EditText's text changes. The two model tests skip the screen: one builds the
 * catalogsearch SearchViewModel directly, and the other reaches the screen's own search.viewmodel
 * SearchViewModel through its store and provider. The article tests open an article from the home
 * feed and then drive the activity lifecycle or pop the router.
 */
package com.evsanor.pressreader.android.publications.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.view.View;
import android.widget.EditText;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.evsanor.pressreader.android.article.ArticleViewController;
import com.evsanor.pressreader.android.article.CategoryFeedFragment;
import com.evsanor.pressreader.android.core.Resource;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.publications.view.SearchResultsArticlesView;
import com.evsanor.pressreader.android.publications.view.SearchResultsInterestsView;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.search.viewmodel.SearchViewModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The search screen, opened through the app's navigator as the home feed opens it, finds a title by
 * a word of its name on the server's catalog, and an article by a word of its text. The All tab lists
 * the interest found, and a tap on it opens its section. Before a query the Interests tab offers no Retry;
 * a search whose sources fail offers it on the All tab.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationSearchControllerTest {
    /**
     * The rule gives each test the reader activity, its routers, its application and the shown
     * texts that every check below reads.
     */
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void typedWordFindsTheTitle() throws Exception {
        // The search opens on app.router with false for its flag, and the settle lets it lay out
        // before the field is looked up.
        AppContainer.peekInstance().getThemeHolder().openSearch(app.router(), false);
        app.settle(1000);
        // The title is absent before typing, so a later match can come only from the query.
        assertFalse(app.texts().contains("Daily Ledger"));

        ((EditText) app.reader.findViewById(com.rani.android.R.id.search_edit_text)).setText("Ledger");
        // Setting the text is the only trigger, and waitFor keeps polling until the answer is
        // rendered.
        assertTrue(app.waitFor(() -> app.texts().contains("Daily Ledger")));
        // This title has no word in common with "Ledger", so its absence shows that the results
        // are filtered and do not list the whole catalog.
        assertFalse(app.texts().contains("Courrier du Nord"));
    }

    @Test
    public void aTitleSearchRightAfterTheModelIsBuiltFindsTheTitle() throws Exception {
        // The class name is written out in full because the imported SearchViewModel is a
        // different class; this one is built with no screen and no provider.
        com.evsanor.pressreader.android.catalogsearch.SearchViewModel titles =
                new com.evsanor.pressreader.android.catalogsearch.SearchViewModel();
        // The query is sent right after construction, before anything else has run on the model.
        titles.search("Ledger");
        // A Loading or Failure value keeps waitFor polling; it passes only on a Success whose
        // newspapers data names the title.
        assertTrue(app.waitFor(() -> titles.getSearchResult().getValue() instanceof Resource.Success
                && titles.getSearchResult().getValue().getData().getNewspapers().getData().toString().contains("Daily Ledger")));
    }

    @Test
    public void anArticleHitOpensTheArticle() throws Exception {
        AppContainer.peekInstance().getThemeHolder().openSearch(app.router(), false);
        app.settle(1000);
        ((EditText) app.reader.findViewById(com.rani.android.R.id.search_edit_text)).setText("harbour");
        // The query is one word of the article's text, and the hit is then found by its whole
        // headline.
        String hit = "Harbour bridge reopens after two years of repairs";
        assertTrue(app.waitFor(() -> app.texts().contains(hit)));

        // The article opens on firstRouter and not on app.router, where the search was opened.
        app.tap(hit);
        assertTrue(app.waitFor(() -> ReaderApp.topOf(app.firstRouter()) instanceof ArticleViewController));
    }

    /** An article opened with a close callback (as a hit opens it) runs it once, when it closes. */
    @Test
    public void anOpenedArticleRunsItsCloseCallbackOnceOnClose() throws Exception {
        // The first article of the home feed is used, so the feed must hold at least one.
        Article article = app.openHomeFeed().get(0);
        // The lambda needs an effectively final local, so the counter lives in a one-cell array.
        int[] closed = {0};
        AppContainer.peekInstance().getThemeHolder().openArticle(app.firstRouter(), article, null, null, null, null, () -> closed[0]++);
        // The wait checks isAttached as well as the type, so the controller is on screen before
        // the counter is read.
        assertTrue(app.waitFor(() -> ReaderApp.topOf(app.firstRouter()) instanceof ArticleViewController
                && ReaderApp.topOf(app.firstRouter()).isAttached()));
        app.settle(500);
        // Opening the article and settling must not run the callback; it counts only closes.
        assertEquals(0, closed[0]);

        // Popping the top controller closes the article, and the wait succeeds once the counter
        // reaches one.
        app.firstRouter().popCurrentController();
        assertTrue(app.waitFor(() -> closed[0] == 1));
    }

    /** An opened article, left for another app and come back to, still opens its tools' more popup. */
    @Test
    public void anArticleComeBackToStillOpensItsMorePopup() throws Exception {
        Article article = app.openHomeFeed().get(0);
        AppContainer.peekInstance().getThemeHolder().openArticle(app.firstRouter(), article, null, null, null, null, null);
        assertTrue(app.waitFor(() -> ReaderApp.topOf(app.firstRouter()) instanceof ArticleViewController
                && ReaderApp.topOf(app.firstRouter()).isAttached()));
        app.settle(500);
        // The activity goes through pause, stop, restart, start and resume in that order, as it
        // does when the user leaves for another app and comes back.
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        phone.callActivityOnPause(app.reader);
        phone.callActivityOnStop(app.reader);
        phone.callActivityOnRestart(app.reader);
        phone.callActivityOnStart(app.reader);
        phone.callActivityOnResume(app.reader);

        // The more button is looked up after the resume, on the view of the controller that is on
        // top at that point.
        ReaderApp.topOf(app.firstRouter()).getView().findViewById(com.evsanor.pressreader.android.R.id.article_tools_more).performClick();
        // Both conditions are needed: the latest popup may exist without showing.
        assertTrue(app.waitFor(() -> shadowOf(app.app).getLatestPopupWindow() != null && shadowOf(app.app).getLatestPopupWindow().isShowing()));
    }

    @Test
    public void anInterestOnTheAllTabOpensItsSection() throws Exception {
        AppContainer.peekInstance().getThemeHolder().openSearch(app.router(), false);
        app.settle(1000);
        ((EditText) app.reader.findViewById(com.rani.android.R.id.search_edit_text)).setText("sport");
        // The All tab's view is looked up once, and the wait looks for "Sport" only inside it, not
        // across the whole screen.
        View all = ReaderApp.find(app.reader.getWindow().getDecorView(), SearchResultsArticlesView.class);
        assertTrue(app.waitFor(() -> ReaderApp.find(all, "Sport") != null));

        ReaderApp.tap(all, "Sport");
        // The section opens on app.router, the router the search was opened on, unlike the article
        // hit.
        assertTrue(app.waitFor(() -> ReaderApp.topOf(app.router()) instanceof CategoryFeedFragment));
    }

    @Test
    public void retryIsOfferedOnlyAfterARecoverableFailure() throws Exception {
        AppContainer.peekInstance().getThemeHolder().openSearch(app.router(), false);
        app.settle(1000);
        // No query has run yet, so this tab has had no failure to offer Retry for.
        app.tap("Interests");
        app.settle(500);
        View screen = app.reader.getWindow().getDecorView();
        View interests = ReaderApp.find(screen, SearchResultsInterestsView.class);
        assertTrue(interests.isShown() && ReaderApp.find(interests, "Retry") == null);

        // The interests and publications searches fail as their error handlers report it (SearchViewModel,
        // PublicationsSearchController): the search as a whole failed, and can be tried again.
        PublicationSearchController search = (PublicationSearchController) ReaderApp.topOf(app.router());
        // The same store and provider the screen uses give back the screen's own model, so values
        // set here reach the shown views.
        SearchViewModel model = new ViewModelProvider(search.getViewModelStore(), search.viewModelProvider).get(SearchViewModel.class);
        // The interests result is set as a failure directly; the publications result is exposed as
        // LiveData, so it is cast to MutableLiveData before the same kind of failure is set on it.
        model.getInterestsSearchResult().setValue(new Resource.Failure<>("The search failed.", true, null, false));
        ((MutableLiveData) model.getPublicationsSearchResult()).setValue(new Resource.Failure<>("", true, null, false));
        app.tap("All");
        View all = ReaderApp.find(screen, SearchResultsArticlesView.class);
        // On timeout, the assertion message shows the All tab's texts, so it reports what was
        // rendered instead.
        assertTrue(ReaderApp.texts(all).toString(), app.waitFor(() -> ReaderApp.find(all, "Retry") != null));
    }
}
