package com.evsanor.pressreader.android.core.catalog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.CatalogItem;
import com.evsanor.pressreader.android.core.catalog.LanguageInfo;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.NewspaperFiltersKt;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.di.AppContainer;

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
import java.util.TreeMap;

/**
 * J09/J10/J15: the catalog lists read from the stored titles. The all-titles list shows main titles
 * only (a supplement is counted on its parent, and found by a keyword), a group of titles shows as
 * one entry under the group's name, and a new catalog never moves a title's latest issue back.
 */
@RunWith(RobolectricTestRunner.class)
public class NewspaperDaoTest {
    private static final long SERVICE = 901;

    @Test
    public void supplementsAndGroupsFoldIntoTheirMainEntry() {
        AppContainer container = AppContainer.getInstance(RuntimeEnvironment.getApplication());
        NewspaperDao dao = container.getCatalogMetaProvider();
        SQLiteDatabase db = container.getConfigHolder().getDatabase();
        dao.insertAll(db, Arrays.asList(
                title("main", "main", "Main Daily", 1),
                title("supp", "main", "Main Sunday Extra", 1),
                title("gra", "gra", "Group A", 5),
                title("grb", "grb", "Group B", 9)));
        NewspaperSupplementTable.insertAll(db, "supp", SERVICE, Collections.singletonList("main"));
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

        NewspaperFilter search = NewspaperFiltersKt.createAllFilter();
        search.setFilterKeyword("Sunday");
        assertEquals("[supp]", byCid(dao.queryList(search)).keySet().toString());
    }

    @Test
    public void aNewCatalogKeepsTheLaterStoredIssueDate() {
        AppContainer container = AppContainer.getInstance(RuntimeEnvironment.getApplication());
        NewspaperDao dao = container.getCatalogMetaProvider();
        Publication stored = title("late", "late", "Late Edition", 0);
        stored.issueDate = new Date(2_000_000_000_000L);
        stored.activatedDate = new Date(1_000_000_000_000L);
        stored.issueVersion = 3;
        Publication kept = title("keep", "keep", "Kept", 0);
        kept.issueDate = new Date(1_000_000_000_000L);
        kept.activatedDate = new Date(1_000_000_000_000L);
        dao.insertAll(container.getConfigHolder().getDatabase(), Arrays.asList(stored, kept));

        Publication late = title("late", "late", "Late Edition", 0);
        late.issueDate = new Date(1_500_000_000_000L);
        Publication newer = title("keep", "keep", "Kept", 0);
        newer.issueDate = new Date(1_700_000_000_000L);
        dao.refreshVersions(SERVICE, Arrays.asList(late, newer));

        assertEquals(stored.issueDate, late.issueDate);
        assertEquals(stored.activatedDate, late.activatedDate);
        assertEquals(3, late.issueVersion);
        assertEquals(new Date(1_700_000_000_000L), newer.issueDate);
        assertNotNull(dao.findByCid("LATE"));
    }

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

    private static Map<String, Publication> byCid(List<Publication> publications) {
        Map<String, Publication> map = new TreeMap<>();
        for (Publication p : publications) map.put(p.getCid(), p);
        return map;
    }
}
