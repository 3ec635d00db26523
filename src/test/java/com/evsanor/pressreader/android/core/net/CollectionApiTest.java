/*
 * Drives CollectionApi and the collections dialog against the test server ReaderApp runs, using a
 * signed-in service and a home feed to pick articles from. Each test takes an article from
 * openHomeFeed and changes its collections in one of three ways: through direct API calls, through
 * the buttons of CollectionEditDialog, or through the quick bookmark toggle. It then reads the
 * collections back from the server and searches the JSON text for the expected id or name. The
 * dialog fills its lists asynchronously, so the dialog test waits with waitFor before each lookup.
 */
package com.evsanor.pressreader.android.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.CollectionEditDialog;
import com.evsanor.pressreader.android.reading.nativeflow.model.BookmarkActionsKt;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * A new collection, a feed article bookmarked into it, and the user's collections
 * listing it; the same made, renamed and ticked for the article in its collections dialog; the quick
 * bookmark puts an article into Read later, which the Bookmarks screen then lists.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionApiTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void aBookmarkedArticleIsInTheNewCollection() throws Exception {
        // Collection membership is keyed on the article's root article id, not the feed entry.
        Article article = app.openHomeFeed().get(0);
        JsonElement created = CollectionApi.createCollection(app.service, "Saved for later", false).blockingGet();
        String id = created.getAsJsonObject().get("id").getAsString();

        // Replaces the article's collections with just the new one.
        CollectionApi.setArticleCollections(app.service, article.getRootArticleId(), Collections.singleton(id)).blockingAwait();

        String ofArticle = CollectionApi.getArticleCollections(app.service, article.getRootArticleId()).blockingGet().toString();
        String all = CollectionApi.getCollections(app.service).blockingGet().toString();
        // The JSON text is passed as the message, so a failure shows what the server returned.
        assertTrue(ofArticle, ofArticle.contains(id));
        assertTrue(all, all.contains("Saved for later"));
    }

    @Test
    public void theArticlesCollectionsDialogMakesRenamesAndTicksACollection() throws Exception {
        Article article = app.openHomeFeed().get(0);
        // As the article's bookmark tool opens it.
        CollectionEditDialog dialog = new CollectionEditDialog(app.reader, app.service, null, article.getIds(), article);
        dialog.show();
        View root = dialog.getWindow().getDecorView();
        String header = app.app.getString(R.string.collections_header);
        // The header shows once the dialog has loaded; the test taps it before reaching the name
        // input.
        assertTrue(app.waitFor(() -> ReaderApp.find(root, header) != null));

        ReaderApp.tap(root, header);
        TextInputLayout name = root.findViewById(R.id.nameInput);
        // Saving with an empty name must be refused, with the required-name error shown on the
        // field.
        ReaderApp.tap(root, "SAVE");
        assertEquals(app.app.getString(R.string.collectionNameRequired), name.getError());
        name.getEditText().setText("Bridges");
        ReaderApp.tap(root, "SAVE");

        // Pressing the row's group button and saving a new name is expected to rename the
        // collection, since the next row lookup finds the new name.
        row(root, "Bridges").findViewById(R.id.group_button).performClick();
        name.getEditText().setText("Bridges and roads");
        ReaderApp.tap(root, "SAVE");
        row(root, "Bridges and roads").findViewById(R.id.checkbox).performClick();
        // Ticking the row and pressing Save sends the choice and closes the dialog, which waitFor
        // checks.
        ReaderApp.tap(root, app.app.getString(R.string.save));
        assertTrue(app.waitFor(() -> !dialog.isShowing()));

        // Stays null if no collection carries the new name, which makes the final assertion fail.
        String id = null;
        for (JsonElement c : CollectionApi.getCollections(app.service).blockingGet().getAsJsonArray()) {
            if ("Bridges and roads".equals(c.getAsJsonObject().get("name").getAsString())) id = c.getAsJsonObject().get("id").getAsString();
        }
        String ofArticle = CollectionApi.getArticleCollections(app.service, article.getRootArticleId()).blockingGet().toString();
        // Quoting the id makes it match a whole JSON string, not part of a longer id.
        assertTrue(ofArticle, id != null && ofArticle.contains("\"" + id + "\""));
    }

    /** The dialog's list row that shows the name, once listed. */
    private View row(View root, String name) {
        assertTrue(app.waitFor(() -> ReaderApp.find(root, name) != null));
        // find returns the view holding the text; the loop climbs its parents until one contains a
        // group button, which is the whole list row.
        View row = ReaderApp.find(root, name);
        while (row.findViewById(R.id.group_button) == null) row = (View) row.getParent();
        return row;
    }

    @Test
    public void theQuickBookmarkPutsTheArticleInReadLater() throws Exception {
        Article article = app.openHomeFeed().get(1);
        boolean[] done = new boolean[1];
        // The subscription's completion sets done, which waitFor polls for.
        BookmarkActionsKt.toggleBookmark(app.service, article, () -> null).subscribe(() -> done[0] = true);
        assertTrue(app.waitFor(() -> done[0]));

        String ofArticle = CollectionApi.getArticleCollections(app.service, article.getRootArticleId()).blockingGet().toString();
        // The quoted "readlater" id shows the article went into Read later.
        assertTrue(ofArticle, ofArticle.contains("\"readlater\""));
        // The Bookmarks screen lists it: its first page of "all", asked as that screen asks.
        String shown = CollectionApi.getCollectionItems(app.service.getUserName(), "all", false, "").blockingGet().toString();
        // An "Id" key in the listing means at least one item is listed.
        assertTrue(shown, shown.contains("\"Id\""));
    }
}
