/*
 * Checks sortPublications on four fixed titles without any store: title builds each Publication
 * from a cid, a name, a rate and a whole day count, and cids turns the sorted result back into a
 * bracketed cid string to compare.
 */
package com.evsanor.pressreader.android.core.catalog;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter.SortOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The publications list's sort choices (name, popularity, date) and the hot spot row's order, as
 * the catalog loader applies them to the titles the store returns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewspaperFiltersTest {

    /**
     * Rates 5, 9, 1, 7 and days 3, 1, 4, 2 are all distinct, so each sort order yields one
     * unambiguous sequence.
     */
    private final List<Publication> titles = Arrays.asList(
            title("tbay", "The Bay Times", 5, 3),
            title("dled", "Daily Ledger", 9, 1),
            title("wkrv", "Weekend Review", 1, 4),
            title("cnpo", "Courrier du Nord", 7, 2));

    @Test
    public void listSortsByNamePopularityOrDate() {
        // The expected order puts The Bay Times before Courrier du Nord, so the name sort sets a
        // leading The aside and files it as Bay Times.
        assertEquals("[tbay, cnpo, dled, wkrv]", cids(NewspaperFiltersKt.sortPublications(titles, SortOrder.Title, null)));
        // Highest rate first: 9, 7, 5, 1.
        assertEquals("[dled, cnpo, tbay, wkrv]", cids(NewspaperFiltersKt.sortPublications(titles, SortOrder.Rate, null)));
        // Latest issue first: days 4, 3, 2, 1.
        assertEquals("[wkrv, tbay, cnpo, dled]", cids(NewspaperFiltersKt.sortPublications(titles, SortOrder.Date, null)));
    }

    @Test
    public void hotSpotRowKeepsTheOrderOfItsCidList() {
        List<Publication> sorted = NewspaperFiltersKt.sortPublications(titles, SortOrder.FeaturedByHotSpotOrder,
                Arrays.asList("wkrv", "tbay", "dled", "cnpo"));
        assertEquals("[wkrv, tbay, dled, cnpo]", cids(sorted));
    }

    private static Publication title(String cid, String name, int rate, int day) {
        Publication p = new Publication();
        p.setCid(cid);
        p.setTitle(name);
        p.setRate(rate);
        // Days since the epoch in milliseconds; day 4 gives 345,600,000, and the long literal
        // keeps the product in long.
        p.issueDate = new Date(day * 86_400_000L);
        return p;
    }

    private static String cids(List<Publication> publications) {
        List<String> cids = new ArrayList<>();
        for (Publication p : publications) cids.add(p.getCid());
        return cids.toString();
    }
}
