package com.evsanor.pressreader.android.core.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The interests the personalization screens show, as the search view model builds them for the service. */
@RunWith(RobolectricTestRunner.class)
public class InterestsManagerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void userInterestsAreJoinedWithRecommendationsAndSearchPagesOnlyNewOnes() throws Exception {
        InterestsManager interests = new InterestsManager(app.service);
        // No favourites yet: the user's own list is empty, the recommendations fill it.
        List<?> loaded = interests.loadUserInterests().blockingGet();
        assertFalse(loaded.isEmpty());
        assertEquals(loaded.size(), interests.getInterests().size());

        assertFalse(interests.search("sport").blockingGet().isEmpty());
        int offset = interests.getSearchInterestsOffset();
        assertEquals(interests.getSearchInterests().size(), offset);
        // The same page again adds nothing new: the offset stays.
        interests.searchNext().blockingGet();
        assertEquals(offset, interests.getSearchInterestsOffset());
        // An empty query asks nothing.
        assertTrue(interests.search("").blockingGet().isEmpty());
        assertEquals(0, interests.getSearchInterestsOffset());
    }
}
