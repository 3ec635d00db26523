package com.evsanor.pressreader.android.search;

import static org.junit.Assert.assertEquals;

import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The search box's history: a searched text is kept in the app's full-text search store and offered
 * again for what the user starts typing, newest first, once per text.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchDatabaseTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void searchedTextsComeBackAsHistoryForTheirPrefix() throws Exception {
        SearchDatabase search = AppContainer.peekInstance().getSearchProvider();
        search.saveHistory("grain exports");
        Thread.sleep(5);
        search.saveHistory("harbour bridge");
        Thread.sleep(5);
        search.saveHistory("harbour bridge");

        assertEquals("[harbour bridge]", texts(search.historyObservable("harb", 5).blockingGet()));
        assertEquals("[harbour bridge, grain exports]", texts(search.historyObservable("", 5).blockingGet()));
    }

    private static String texts(List<HistoryEntry> entries) {
        List<String> texts = new ArrayList<>();
        for (HistoryEntry entry : entries) texts.add(entry.text);
        return texts.toString();
    }
}
