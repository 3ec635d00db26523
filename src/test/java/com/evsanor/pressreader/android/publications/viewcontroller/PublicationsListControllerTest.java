/*
 * Each test waits for the hub to show a catalog title, taps a label by its text, and then waits
 * until the "Top newspapers" heading is gone, which marks that a list has replaced the hub. Which
 * titles appear in or are missing from the screen's texts decides the result. openTheToolsMenu is
 * shared by the two tools tests: it opens the Newspapers list, clicks its tools icon and returns
 * the popup's content, so that entries can be tapped inside it.
 */
package com.evsanor.pressreader.android.publications.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.publications.view.PublicationsListView;

import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The hub's "Newspapers" filter opens the filtered list of the catalog's newspapers, without its
 * magazines; its countries picker lists the countries, and a pick lists that country's titles;
 * Back returns to the hub, and Back again leaves the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationsListControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void newspapersFilterListsOnlyNewspapers() throws Exception {
        // Waiting for a catalog title first means the hub has loaded before its filter label is
        // tapped.
        assertTrue(app.waitFor(() -> app.texts().contains("Daily Ledger")));

        app.tap("Newspapers");
        // The hub already shows this title, so the wait also needs the hub heading to be gone.
        assertTrue(app.waitFor(() -> !app.texts().contains("Top newspapers") && app.texts().contains("Courrier du Nord")));
        assertTrue(app.texts().contains("Daily Ledger"));
        // These two titles must be missing: the filter leaves out everything that is not a
        // newspaper.
        assertFalse(app.texts().contains("Weekend Review"));
        assertFalse(app.texts().contains("Sport Weekly"));
    }

    /** The list's tools icon shows (it was always hidden) and opens the sort and view menu. */
    @Test
    public void theToolsIconOpensTheSortAndViewMenu() throws Exception {
        View menu = openTheToolsMenu();
        assertTrue(ReaderApp.texts(menu).containsAll(Arrays.asList("Sort by", "Title", "View as list")));
    }

    /** Sorted by title, the list keeps each title once (the sorted list was added after the shown one). */
    @Test
    public void sortingByTitleShowsEachTitleOnce() throws Exception {
        View menu = openTheToolsMenu();
        RecyclerView list = ((PublicationsListView) ReaderApp.topOf(app.router()).getView()
                .findViewById(R.id.publications_view)).getItemsRecycler();
        // The count taken before sorting must still hold afterwards, which shows the sorted list
        // replaced the shown one and was not added to it.
        int titles = list.getAdapter().getItemCount();
        ReaderApp.tap(menu, "Title");
        // The sort is given two seconds of settling before the list is counted again.
        app.settle(2000);
        assertEquals(titles, list.getAdapter().getItemCount());
    }

    private View openTheToolsMenu() {
        assertTrue(app.waitFor(() -> app.texts().contains("Daily Ledger")));
        app.tap("Newspapers");
        assertTrue(app.waitFor(() -> !app.texts().contains("Top newspapers") && app.texts().contains("Courrier du Nord")));
        // The icon is looked up on the top controller's view, which is the list at this point and
        // not the hub.
        View tools = ReaderApp.topOf(app.router()).getView().findViewById(R.id.icon_tools);
        assertEquals(View.VISIBLE, tools.getVisibility());
        tools.performClick();
        app.settle(300);
        // The popup just opened by the click is the latest one, and its content view holds the
        // menu's texts.
        return shadowOf(app.app).getLatestPopupWindow().getContentView();
    }

    @Test
    public void backReturnsToTheHubAndBackAgainLeavesIt() throws Exception {
        assertTrue(app.waitFor(() -> app.texts().contains("Daily Ledger")));
        app.tap("Newspapers");
        assertTrue(app.waitFor(() -> !app.texts().contains("Top newspapers")));

        // The first Back pops the list, and the settle lets the hub draw its heading again.
        app.reader.onBackPressed();
        app.settle(1000);
        assertTrue(app.texts().contains("Top newspapers"));
        // With only the hub left, Back finishes the activity instead of popping a screen.
        app.reader.onBackPressed();
        assertTrue(app.reader.isFinishing());
    }

    @Test
    public void theCountriesPickerListsTheCountriesAndAPickFiltersTheList() throws Exception {
        assertTrue(app.waitFor(() -> app.texts().contains("Daily Ledger")));

        app.tap("Countries");
        // The wait holds until all three countries are shown together.
        assertTrue(app.waitFor(() -> app.texts().containsAll(Arrays.asList("Canada", "France", "United Kingdom"))));
        app.tap("Canada");
        // The pick counts as done only when the hub heading is gone and a title from the picked
        // country appears; the next checks then show that titles from other countries are left
        // out.
        assertTrue(app.waitFor(() -> !app.texts().contains("Top newspapers") && app.texts().contains("Sport Weekly")));
        assertTrue(app.texts().contains("Daily Ledger"));
        assertFalse(app.texts().contains("Courrier du Nord"));
    }
}
