package com.evsanor.pressreader.android.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J27: the nav bar's Home opens the newsfeed, which lists the server's top news. */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void homeOpensTheTopNewsOfTheServer() throws Exception {
        List<Article> articles = app.openHomeFeed();

        assertEquals(NewsfeedController.class, ReaderApp.topOf(app.router()).getClass());
        assertEquals(7, articles.size());
        assertEquals("dled2024050301", articles.get(0).getTitle());

        // No bar lies over the first card's headline: a tap there reaches the card.
        RecyclerView list = app.reader.findViewById(R.id.recycler_view);
        assertTrue(app.waitFor(() -> list.getChildCount() > 0));
        View headline = list.getChildAt(0).findViewById(R.id.title);
        int[] at = new int[2];
        headline.getLocationOnScreen(at);
        View hit = clickableAt(app.reader.getWindow().getDecorView(), at[0] + headline.getWidth() / 2, at[1] + headline.getHeight() / 2);
        boolean onCard = false;
        for (View v = hit; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) onCard |= v == list;
        assertTrue(onCard);
    }

    /** The last drawn shown clickable view under view that holds the point: the one a tap there reaches. */
    private static View clickableAt(View view, int x, int y) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        if (!view.isShown() || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) return null;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = clickableAt(((ViewGroup) view).getChildAt(i), x, y);
                if (found != null) return found;
            }
        }
        return view.isClickable() ? view : null;
    }
}
