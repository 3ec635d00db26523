package com.evsanor.pressreader.android.core.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TreeSet;

/**
 * Once a service is activated, its catalog is synchronized from the server (get-titles) into the
 * local store: titles, their countries and categories.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogRegistryTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void activatedServiceGetsTheServersCatalog() throws Exception {
        NewspaperDao dao = AppContainer.peekInstance().getCatalogMetaProvider();
        NewspaperFilter filter = NewspaperFiltersKt.createAllFilter();
        filter.setService(app.service);
        assertTrue(app.waitFor(() -> dao.queryList(filter).size() == 4));

        Set<String> titles = new TreeSet<>();
        for (Publication p : dao.queryList(filter)) titles.add(p.getTitle());
        assertEquals("[Courrier du Nord, Daily Ledger, Sport Weekly, Weekend Review]", titles.toString());
        assertEquals("fr", dao.findByCid(app.service, "cnpo").getCountryIsoCode());
        Set<String> categories = new TreeSet<>();
        for (Category c : dao.getCategories(filter)) categories.add(c.getName());
        assertEquals("[Business, News, Science, Sport]", categories.toString());
    }

    /** A one-off title's schedule reads as one-off, not as every few months. */
    @Test
    public void aOneOffScheduleReadsAsOneOff() {
        assertEquals("One-off", Publication.parseFrequency("one-off").toString(RuntimeEnvironment.getApplication()));
    }

    /** The service's catalog is reset while an update runs: the update ends and the reset clears the titles then. */
    @Test
    public void aResetDuringAnUpdateRunsWhenTheUpdateEnds() throws Exception {
        NewspaperDao dao = AppContainer.peekInstance().getCatalogMetaProvider();
        NewspaperFilter filter = NewspaperFiltersKt.createAllFilter();
        filter.setService(app.service);
        assertTrue(app.waitFor(() -> dao.queryList(filter).size() == 4));
        CatalogUpdater catalog = CatalogRegistry.getCatalog(app.service);
        assertTrue(app.waitFor(() -> !catalog.isUpdating()));

        catalog.startUpdate();
        assertTrue(catalog.isUpdating());
        catalog.resetCatalog();

        assertTrue(app.waitFor(() -> !catalog.isUpdating()));
        assertTrue(app.waitFor(() -> dao.queryList(filter).isEmpty()));
    }
}
