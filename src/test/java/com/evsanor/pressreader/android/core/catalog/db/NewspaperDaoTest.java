/*
 * Drives NewspaperDao against a real database in two ways: the first three tests store hand-built
 * titles under the fixed id SERVICE and read them back, while the last three work on the catalog
 * synced for the rule's service, with filters built by all. Results are reduced through byCid,
 * which keys them by cid, or titles, which turns them into a sorted set of names, so the
 * assertions do not depend on the order queryList returns.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.CatalogItem;
import com.evsanor.pressreader.android.core.catalog.CatalogRegistry;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.CountryInfo;
import com.evsanor.pressreader.android.core.catalog.CustomCatalogXmlLoader;
import com.evsanor.pressreader.android.core.catalog.LanguageInfo;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.NewspaperFiltersKt;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The catalog lists read from the stored titles. The all-titles list shows main titles
 * only (a supplement is counted on its parent, and found by a keyword), a group of titles shows as
 * one entry under the group's name, a new catalog never moves a title's latest issue back; on the
 * synchronized catalog, each country, language and category choice of the filter panel narrows the
 * titles (together too), the panel counts the titles of each choice, and the hub's featured row
 * keeps the order of the featured list.
 */
@RunWith(RobolectricTestRunner.class)
public class NewspaperDaoTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    /**
     * Service id stamped on every hand-built title, on the supplement link and on the group;
     * refreshVersions is given it as well.
     */
    private static final long SERVICE = 901;

    @Test
    public void supplementsAndGroupsFoldIntoTheirMainEntry() {
        AppContainer container = AppContainer.getInstance(RuntimeEnvironment.getApplication());
        NewspaperDao dao = container.getCatalogMetaProvider();
        SQLiteDatabase db = container.getConfigHolder().getDatabase();
        // Four rows: a main title, a supplement whose parent cid is main, and two titles that are
        // their own parents with rates 5 and 9.
        dao.insertAll(db, Arrays.asList(
                title("main", "main", "Main Daily", 1),
                title("supp", "main", "Main Sunday Extra", 1),
                title("gra", "gra", "Group A", 5),
                title("grb", "grb", "Group B", 9)));
        // Links supp to main for this service; with this link, main counts one supplement and supp
        // drops out of the plain list.
        NewspaperSupplementTable.insertAll(db, "supp", SERVICE, Collections.singletonList("main"));
        // A catalog group naming gra and grb in its tags, stored through the page provider, so the
        // list can fold both into one entry.
        CatalogItem group = new CatalogItem();
        group.timestamp = SERVICE;
        group.issueCount = 2;
        group.name = "The Group";
        group.tags = new ArrayList<>(Arrays.asList("gra", "grb"));
        container.getCatalogPageProvider().insert2(group);

        Map<String, Publication> listed = byCid(dao.queryList(NewspaperFiltersKt.createAllFilter()));
        assertTrue(listed.containsKey("main") && listed.containsKey("grb"));
        assertFalse(listed.containsKey("supp") || listed.containsKey("gra"));
        assertEquals(1, listed.get("main").getSupplementCount());
        // The group shows under its name on the member with the higher rate; the other member
        // goes with it.
        assertEquals("The Group", listed.get("grb").getTitle());
        assertEquals("gra", listed.get("grb").getRelatedPublications().get(0).getCid());

        // Only the supplement's title contains Sunday, so a keyword search reaches supp even
        // though the plain list hides it.
        NewspaperFilter search = NewspaperFiltersKt.createAllFilter();
        search.setFilterKeyword("Sunday");
        assertEquals("[supp]", byCid(dao.queryList(search)).keySet().toString());
    }

    @Test
    public void aNewCatalogKeepsTheLaterStoredIssueDate() {
        AppContainer container = AppContainer.getInstance(RuntimeEnvironment.getApplication());
        NewspaperDao dao = container.getCatalogMetaProvider();
        // Stored state for late: issue date 2,000,000,000,000 ms, plus an activated date and issue
        // version 3 that the newer catalog is expected not to overwrite.
        Publication stored = title("late", "late", "Late Edition", 0);
        stored.issueDate = new Date(2_000_000_000_000L);
        stored.activatedDate = new Date(1_000_000_000_000L);
        stored.issueVersion = 3;
        // keep is stored with an issue date of 1,000,000,000,000 ms, earlier than what the new
        // catalog brings for it.
        Publication kept = title("keep", "keep", "Kept", 0);
        kept.issueDate = new Date(1_000_000_000_000L);
        kept.activatedDate = new Date(1_000_000_000_000L);
        dao.insertAll(container.getConfigHolder().getDatabase(), Arrays.asList(stored, kept));

        Publication late = title("late", "late", "Late Edition", 0);
        late.issueDate = new Date(1_500_000_000_000L);
        Publication newer = title("keep", "keep", "Kept", 0);
        newer.issueDate = new Date(1_700_000_000_000L);
        // refreshVersions changes the incoming objects in place: late brings 1.5e12 ms, earlier
        // than the stored 2e12, so it takes the stored date, activated date and version; keep
        // brings 1.7e12, later than the stored 1e12, so its own date stays.
        dao.refreshVersions(SERVICE, Arrays.asList(late, newer));

        assertEquals(stored.issueDate, late.issueDate);
        assertEquals(stored.activatedDate, late.activatedDate);
        assertEquals(3, late.issueVersion);
        assertEquals(new Date(1_700_000_000_000L), newer.issueDate);
        // The upper-case cid still finds the stored late title, so findByCid ignores case.
        assertNotNull(dao.findByCid("LATE"));
    }

    @Test
    public void aTitleWithNoIssueYetIsListedUnderItsRegionalParent() {
        AppContainer container = AppContainer.peekInstance();
        NewspaperDao dao = container.getCatalogMetaProvider();
        // Only night has an issue date; day, built by title, has none.
        Publication night = title("night", "night", "Night Edition", 1);
        night.issueDate = new Date(1_700_000_000_000L);
        dao.insertAll(container.getConfigHolder().getDatabase(), Arrays.asList(title("day", "day", "Day Edition", 1), night));
        // Posting the loaded custom catalog on the bus is what applies it: its entry for day names
        // night as its last argument, and the list then places day under night.
        RxBus.getInstance().post(new CustomCatalogXmlLoader.CatalogLoadedEvent(CatalogRegistry.getCatalog(app.service),
                Collections.singletonList(new CustomCatalogXmlLoader.Publication("day", "", Collections.emptyList(),
                        Collections.emptyList(), Collections.emptyList(), "night"))));

        Map<String, Publication> listed = byCid(dao.queryList(NewspaperFiltersKt.createAllFilter()));
        assertTrue(listed.containsKey("day") && listed.containsKey("night"));
        assertEquals("night", listed.get("day").parent.getCid());
    }

    /**
     * Builds an English title with no issue date under SERVICE; the language is set both as a
     * LanguageInfo and as its iso code.
     */
    private static Publication title(String cid, String parentCid, String name, int rate) {
        Publication p = new Publication();
        p.setId(SERVICE);
        p.setCid(cid);
        p.setParentCid(parentCid);
        p.setTitle(name);
        p.setRate(rate);
        p.setLanguage(new LanguageInfo("English", "en"));
        p.setLanguageIsoCode("en");
        return p;
    }

    /**
     * TreeMap keys print in sorted cid order; a repeated cid keeps only the last publication.
     */
    private static Map<String, Publication> byCid(List<Publication> publications) {
        Map<String, Publication> map = new TreeMap<>();
        for (Publication p : publications) map.put(p.getCid(), p);
        return map;
    }

    @Test
    public void countryLanguageAndCategoryChoicesNarrowTheTitles() throws Exception {
        NewspaperDao dao = AppContainer.peekInstance().getCatalogMetaProvider();
        // The four titles arrive asynchronously from the service's sync; every assertion below
        // assumes the full set, so the test waits for it first.
        assertTrue(app.waitFor(() -> dao.queryList(all(app)).size() == 4));

        NewspaperFilter byCountry = all(app);
        byCountry.setCountry(new CountryInfo("ca", "Canada", 0));
        assertEquals("[Daily Ledger, Sport Weekly]", titles(dao.queryList(byCountry)));

        NewspaperFilter byLanguage = all(app);
        byLanguage.setLanguage(new LanguageInfo("French", "fr"));
        assertEquals("[Courrier du Nord]", titles(dao.queryList(byLanguage)));

        NewspaperFilter byCategory = all(app);
        byCategory.setCategory(new Category("12", "Business"));
        assertEquals("[Daily Ledger, Weekend Review]", titles(dao.queryList(byCategory)));

        NewspaperFilter byCountryAndCategory = all(app);
        byCountryAndCategory.setCountry(new CountryInfo("ca", "Canada", 0));
        byCountryAndCategory.setCategory(new Category("13", "Sport"));
        // Choices combine: of the two Canadian titles only Sport Weekly is in Sport.
        assertEquals("[Sport Weekly]", titles(dao.queryList(byCountryAndCategory)));
    }

    @Test
    public void filterPanelCountsTheTitlesOfEachChoice() throws Exception {
        NewspaperDao dao = AppContainer.peekInstance().getCatalogMetaProvider();
        assertTrue(app.waitFor(() -> dao.queryList(all(app)).size() == 4));

        List<String> countries = new ArrayList<>();
        // Counts per country over all four titles: 2 + 1 + 1 = 4.
        for (CountryInfo c : dao.getCountryCountsByLink(all(app))) countries.add(c.getName() + " " + c.getNewsCount());
        assertEquals("[Canada 2, France 1, United Kingdom 1]", countries.toString());

        NewspaperFilter inCanada = all(app);
        inCanada.setCountry(new CountryInfo("ca", "Canada", 0));
        List<String> languages = new ArrayList<>();
        // Language counts come back in the id field; the first loop uses the unfiltered filter,
        // the second the Canada filter.
        for (LanguageInfo l : dao.getLanguageCounts(all(app))) languages.add(l.getIsoCode() + " " + l.getId());
        for (LanguageInfo l : dao.getLanguageCounts(inCanada)) languages.add("ca:" + l.getIsoCode() + " " + l.getId());
        // English and French give 3 + 1 = 4 overall, while Canada's two titles are both English.
        assertEquals("[en 3, fr 1, ca:en 2]", languages.toString());

        List<String> categories = new ArrayList<>();
        // Canada has two titles but three categories of one each, so one title sits in two
        // categories; each count is read from index.
        for (Category c : dao.getCategories(inCanada)) categories.add(c.getName() + " " + c.getIndex());
        assertEquals("[Business 1, News 1, Sport 1]", categories.toString());
    }

    @Test
    public void featuredRowFollowsTheOrderOfTheFeaturedList() throws Exception {
        NewspaperDao dao = AppContainer.peekInstance().getCatalogMetaProvider();
        NewspaperFilter featured = NewspaperFiltersKt.createRecommendedFilter();
        featured.setService(app.service);
        // the hub has stored the server's featured titles
        assertTrue(app.waitFor(() -> dao.queryList(featured).size() == 2));

        // Replaces the two featured titles the hub stored with three in a new order; the call
        // reports success.
        assertTrue(dao.setFeatured(Arrays.asList("wkrv", "cnpo", "dled"), app.service));
        List<String> cids = new ArrayList<>();
        // No cid list is passed, so the expected order can only come from what setFeatured stored,
        // read with the featured filter's own sort.
        for (Publication p : NewspaperFiltersKt.sortPublications(dao.queryList(featured), featured.getSort(), null)) cids.add(p.getCid());
        assertEquals("[wkrv, cnpo, dled]", cids.toString());
    }

    /**
     * A new filter per call, since tests change filters with setCountry, setLanguage and
     * setCategory.
     */
    private static NewspaperFilter all(ReaderApp app) {
        NewspaperFilter filter = NewspaperFiltersKt.createAllFilter();
        filter.setService(app.service);
        return filter;
    }

    /**
     * TreeSet sorts names and drops duplicates, so comparisons ignore query order.
     */
    private static String titles(List<Publication> publications) {
        Set<String> titles = new TreeSet<>();
        for (Publication p : publications) titles.add(p.getTitle());
        return titles.toString();
    }
}
