package com.evsanor.pressreader.android.newspaperview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelperTest;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesView;
import com.evsanor.pressreader.android.reading.nativeflow.flows.SearchResultsView;
import com.evsanor.pressreader.android.search.SearchView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Once the issue's word index is in, the page reader's search finds a word on the page it is printed on,
 * and its search box lists the hit readably; its search key lists the article that holds the word.
 */
@RunWith(RobolectricTestRunner.class)
public class WordSearchCacheTest {
    @Rule
    public final ReaderApp app = new ReaderApp().onWifi();

    @Test
    public void aWordOnThePageIsFoundThere() throws Exception {
        Activity reader = app.launch(OpenNewspaperHelperTest.openIssue(app, "dled"));
        BaseRenderView[] view = new BaseRenderView[1];
        assertTrue("pages shown", app.waitFor(() -> {
            view[0] = ReaderApp.find(reader.getWindow().getDecorView(), BaseRenderView.class);
            return view[0] != null && view[0].getCurrentPage() != null;
        }));
        Page page = view[0].getCurrentPage();
        MyLibraryItem item = page.getIssueLayout().getLibraryItem();
        assertTrue("word index", app.waitFor(() -> (item.getFlags() & 0x200) != 0));

        WordSearchCache search = new WordSearchCache();
        assertTrue(app.waitFor(() -> {
            List<?> found = search.findMatches(null, page, "bridge");
            return found != null && !found.isEmpty();
        }));
        // Typed after a space (or with two in a row), the word is still found and the search ends.
        WordSearchCache spaced = new WordSearchCache();
        assertTrue(app.waitFor(() -> {
            List<?> found = spaced.findMatches(null, page, " bridge");
            return found != null && !found.isEmpty();
        }));

        // Typed into the reader's search box, the word's hit is listed across the screen, not in the box's width.
        SearchView box = ReaderApp.find(reader.getWindow().getDecorView(), SearchView.class);
        box.getTextView().requestFocus();
        box.getTextView().setText("bridge");
        assertTrue("hits readable", app.waitFor(() -> {
            PopupWindow hits = shadowOf(app.app).getLatestPopupWindow();
            return hits != null && hits.isShowing() && ReaderApp.texts(hits.getContentView()).contains("bridge")
                    && hits.getContentView().getWidth() > reader.getWindow().getDecorView().getWidth() / 2;
        }));

        // Its search key lists the page's article that holds the word in the reader's search flow, and the hit opens it.
        box.getTextView().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchResultsView[] found = new SearchResultsView[1];
        assertTrue("hits listed", app.waitFor(() -> (found[0] = ReaderApp.find(reader.getWindow().getDecorView(), SearchResultsView.class)) != null
                && ReaderApp.texts(found[0]).contains("Harbour bridge reopens after two years of repairs")));
        ((RecyclerView) found[0].findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        assertTrue("hit opened", app.waitFor(() -> ReaderApp.find(reader.getWindow().getDecorView(), ArticlesView.class) != null));
    }
}
