/*
 * Checks LatestIssuesRepository's paging of issue dates against the test server, with a repository
 * built for one date a page. Each test first polls until the service's catalog holds four titles,
 * then loads a first page and polls getLatestIssuesValue until it reaches the expected Resource
 * state. The first two tests then call loadAllIssues and compare the grown list. Keys pair the
 * service with a single title id or a comma-separated list of them, and the same key object is
 * used both to load and to read back.
 */
package com.evsanor.pressreader.android.catalogsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.core.Resource;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.NewspaperFiltersKt;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;

/**
 * The issue dates of a title (the issue screen's date row and calendar) come page by page from
 * the server: the first page holds the newest dates, the rest follow once, older, without repeats;
 * for several titles each date keeps its own title.
 */
@RunWith(RobolectricTestRunner.class)
public class LatestIssuesRepositoryTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void laterPagesAddTheOlderDatesOnce() throws Exception {
        Pair<Service, String> key = new Pair<>(app.service, "dled");
        LatestIssuesRepository issues = loadFirstPage(app, key);
        assertEquals("[dled 2024-05-03]", dates(issues.getLatestIssuesValue(key)));

        // The call is asserted to return true; the pages it adds arrive later, so the list size is
        // polled.
        assertTrue(issues.loadAllIssues(key));
        assertTrue(app.waitFor(() -> issues.getLatestIssuesValue(key) instanceof Resource.Success
                && issues.getLatestIssuesValue(key).getData().size() > 1));
        // A size above 1 only proves that a second page landed; settling for 300 ms lets any
        // further page arrive, so the exact list, with no repeats, can be compared.
        app.settle(300);
        assertEquals("[dled 2024-05-03, dled 2024-05-02]", dates(issues.getLatestIssuesValue(key)));
    }

    @Test
    public void datesOfSeveralTitlesKeepTheirOwnTitle() throws Exception {
        Pair<Service, String> key = new Pair<>(app.service, "cnpo,dled");
        LatestIssuesRepository issues = loadFirstPage(app, key);
        // With one date a page, the first page for two titles holds only the newest date, here the
        // first title's.
        assertEquals("[cnpo 2024-05-03]", dates(issues.getLatestIssuesValue(key)));

        assertTrue(issues.loadAllIssues(key));
        assertTrue(app.waitFor(() -> issues.getLatestIssuesValue(key) instanceof Resource.Success
                && issues.getLatestIssuesValue(key).getData().size() > 1));
        app.settle(300);
        // Two titles with the same day stay separate entries, each under its own title id, rather
        // than merging into one date.
        assertEquals("[cnpo 2024-05-03, dled 2024-05-03, dled 2024-05-02]", dates(issues.getLatestIssuesValue(key)));
    }

    @Test
    public void aTitleNotInTheCatalogEndsEmptyNotLoading() throws Exception {
        NewspaperFilter all = NewspaperFiltersKt.createAllFilter();
        all.setService(app.service);
        assertTrue(app.waitFor(() -> AppContainer.peekInstance().getCatalogMetaProvider().queryList(all).size() == 4));
        Pair<Service, String> key = new Pair<>(app.service, "zzzz");
        // Built as in loadFirstPage, but here the value is awaited as Empty instead of Success.
        LatestIssuesRepository issues = new LatestIssuesRepository(1, 1000);
        issues.loadFirstPage(key, null);
        // Reaching Empty shows that the repository stops loading for a title id the catalog does
        // not have, instead of staying in Loading.
        assertTrue(app.waitFor(() -> issues.getLatestIssuesValue(key) instanceof Resource.Empty));
    }

    /** A repository of one date a page, once the service's catalog is stored, with its first page loaded. */
    private static LatestIssuesRepository loadFirstPage(ReaderApp app, Pair<Service, String> key) {
        NewspaperFilter all = NewspaperFiltersKt.createAllFilter();
        all.setService(app.service);
        assertTrue(app.waitFor(() -> AppContainer.peekInstance().getCatalogMetaProvider().queryList(all).size() == 4));
        LatestIssuesRepository issues = new LatestIssuesRepository(1, 1000);
        issues.loadFirstPage(key, null);
        assertTrue(app.waitFor(() -> issues.getLatestIssuesValue(key) instanceof Resource.Success));
        return issues;
    }

    /**
     * Formats each publication as its title id and issue date; the US locale keeps the digits
     * independent of the machine's locale, and the list's toString is what the tests compare.
     */
    private static String dates(Resource<List<Publication>> resource) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        List<String> dates = new ArrayList<>();
        for (Publication p : resource.getData()) dates.add(p.getCid() + " " + format.format(p.issueDate));
        return dates.toString();
    }
}
