package com.evsanor.pressreader.android.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bluelinelabs.conductor.Controller;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A home feed card's section label (an interest's tag, type 6) opens that section, which lists the server's
 * articles of that category below its header.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryFeedFragmentTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void theSectionListsTheArticlesOfItsCategory() throws Exception {
        app.openHomeFeed();
        // Courrier du Nord is filed under Sport: its cards carry the label, further down the feed.
        RecyclerView feed = app.router().getActivity().findViewById(ViewIds.recycler_view);
        View sport = null;
        for (int i = 0; sport == null && i < feed.getAdapter().getItemCount(); i++) {
            feed.scrollToPosition(i);
            app.settle(100);
            sport = ReaderApp.find(feed, "· Sport");
        }
        assertNotNull(sport);
        ReaderApp.touchLink(sport);

        Controller top = ReaderApp.topOf(app.router());
        assertEquals(CategoryFeedFragment.class, top.getClass());
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("Sport")));
        // The free titles' articles whose title is filed under Sport: both of Courrier du Nord's.
        List<Article> articles = app.feedArticles();
        assertEquals(2, articles.size());
        assertTrue(articles.get(0).getRootArticleId(), articles.get(0).getRootArticleId().startsWith("cnpo"));
        // The section's title is a row above the list, not over its first card.
        int[] title = new int[2];
        int[] list = new int[2];
        top.getView().findViewById(ViewIds.tv_title).getLocationInWindow(title);
        top.getView().findViewById(ViewIds.recycler_view).getLocationInWindow(list);
        assertTrue(title[1] + " " + list[1], title[1] + top.getView().findViewById(ViewIds.tv_title).getHeight() <= list[1]);
    }
}
