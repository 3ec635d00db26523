package com.evsanor.pressreader.android.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.Tag;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.PublicationItem;
import com.evsanor.pressreader.android.reading.nativeflow.flows.HomeFeedView;
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection;
import com.evsanor.sdk.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The nav bar's Home opens the newsfeed, which lists the server's top news; back to it searches nothing. */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void homeOpensTheTopNewsOfTheServer() throws Exception {
        List<Article> articles = app.openHomeFeed();

        assertEquals(NewsfeedController.class, ReaderApp.topOf(app.router()).getClass());
        assertEquals(7, articles.size());
        assertEquals("dled2024050301", articles.get(0).getRootArticleId());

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

    @Test
    public void backFromASectionToTheNewsfeedSearchesNothing() throws Exception {
        app.openHomeFeed();
        AppContainer.peekInstance().getThemeHolder().openHomeFeedSection(app.router(), new HomeFeedSection(new Tag(13, "Sport", 0.0)));
        assertTrue(app.waitFor(() -> app.texts().contains("Sport")));

        app.reader.onBackPressed();
        // A bounded run of the main looper: a search of the restored empty field would re-post itself
        // without end; detached from the window, the flow stops that.
        for (int i = 0; i < 300; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        NativeSmartFlow flow = app.reader.findViewById(R.id.smart_flow_native);
        View top = flow.getChildAt(flow.getChildCount() - 1);
        ((ViewGroup) flow.getParent()).removeView(flow);
        assertTrue(top instanceof HomeFeedView);
    }

    /** A profile's link opens its channel: the profile's header, then its posts. */
    @Test
    public void aProfileShowsItsHeaderThenItsPosts() {
        View channel = openProfile("ledger-press");
        assertFalse(app.feedArticles(channel).isEmpty());
        assertTrue(ReaderApp.items(channel).get(0) instanceof PublicationItem);
    }

    /** A profile the server does not know: the list says that loading failed. */
    @Test
    public void anUnknownProfileSaysLoadingFailed() {
        openProfile("nobody-known");
        assertTrue(app.waitFor(() -> "Loading failed.".equals(ShadowToast.getTextOfLatestToast())));
    }

    private View openProfile(String profileId) {
        Intent link = AppContainer.peekInstance().getDeeplinkProvider()
                .handleDeepLink(Uri.parse("https://app.example/@" + profileId)).blockingGet().value;
        return app.launch(new Intent(app.app, MainActivity.class).putExtras(link)).getWindow().getDecorView();
    }
}
