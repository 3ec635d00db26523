package com.evsanor.pressreader.android.reading.nativeflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesView;
import com.evsanor.pressreader.android.reading.nativeflow.flows.DataProviderView;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowBlockListView;
import com.evsanor.pressreader.android.reading.nativeflow.flows.HomeFeedView;
import com.evsanor.pressreader.android.reading.nativeflow.flows.SearchResultsView;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J25 and J29 from the home feed's first card: its text view, and its similar stories; J14 the home feed's search box. */
@RunWith(RobolectricTestRunner.class)
public class NativeSmartFlowTest {
    @Rule
    public final ReaderApp app = new ReaderApp();
    private NativeSmartFlow flow;

    /** The home feed's first card, made and bound by the feed list's own adapter. */
    private View firstCard() throws Exception {
        app.openHomeFeed();
        flow = app.reader.findViewById(R.id.smart_flow_native);
        return app.feedCard(0);
    }

    private View top() {
        return flow.getChildAt(flow.getChildCount() - 1);
    }

    @Test
    public void tappingAFeedArticleShowsItsText() throws Exception {
        firstCard().performClick();

        assertTrue(app.waitFor(() -> top() instanceof ArticlesView));
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("Harbour bridge reopens after two years of repairs")));
    }

    @Test
    public void theSimilarStoriesCountListsTheServersSimilarArticles() throws Exception {
        View card = firstCard();
        TextView count = card.findViewById(R.id.like_count);
        assertTrue(count.getText().toString().startsWith("2"));
        count.performClick();

        assertTrue(app.waitFor(() -> top() instanceof DataProviderView));
        DataProviderView similar = (DataProviderView) top();
        assertEquals(ArticleHtmlController.ViewMode.Similar, similar.getMode());
        // The tapped article as header, then the two of its section that the server counts as similar.
        assertEquals(3, app.feedArticles(similar).size());
    }

    @Test
    public void theSearchKeyListsTheArticlesThatHoldTheTypedWord() throws Exception {
        firstCard();
        TextView field = ((FlowBlockListView) top()).getSearchView().getTextView();
        field.setText("harbour");
        app.settle(300);
        assertTrue(top() instanceof HomeFeedView);

        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(app.waitFor(() -> top() instanceof SearchResultsView));
        List<Article> found = app.feedArticles(top());
        assertEquals(1, found.size());
        // "Harbour bridge reopens after two years of repairs", the only article that holds the word
        assertEquals("dled2024050301", found.get(0).getTitle());
    }
}
