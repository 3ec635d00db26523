/*
 * Tests the comments panel that opens from a comment shown on a feed card, with the ReaderApp
 * rule's home feed and stub server. A tap on the comment text opens a CommentsThreadView in a
 * PopupWindow; its thread field is set once loaded, and the tests wait on it. post, row and pick
 * drive the panel's editor, find a bound row and choose from its menu. Counts are checked both on
 * the feed's Article object and on the server's thread through CommentApi.
 */
package com.evsanor.pressreader.android.reading.nativeflow.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.net.CommentApi;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The comment another reader left shows on its feed card; a tap opens the article's comments
 * panel, where a comment is written, shown in the thread, edited through its menu and deleted; a
 * confirmed delete takes it out of the thread and the article's count.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsThreadViewTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void aCommentIsWrittenShownEditedAndDeleted() throws Exception {
        Article article = app.openHomeFeed().get(0);
        // The comment reaches the card after the feed loads, so it is waited for before the tap.
        assertTrue(app.waitFor(() -> ReaderApp.find(app.reader.getWindow().getDecorView(), "The cycle path alone was worth the wait.") != null));
        app.tap("The cycle path alone was worth the wait.");
        // The tap opens the panel as the latest PopupWindow, whose content view is the thread
        // view.
        PopupWindow panel = shadowOf(app.app).getLatestPopupWindow();
        CommentsThreadView view = (CommentsThreadView) panel.getContentView();
        assertTrue(app.waitFor(() -> view.thread != null));
        // The count before posting is the baseline for the later checks.
        int before = view.thread.getCommentCount();

        // The action button opens the editor, and post waits for its input to be shown.
        view.findViewById(R.id.action_button).performClick();
        post(view, "Long overdue");
        View row = row(view, "Long overdue");
        // The count is read from the feed's Article object, so the panel has to update it after
        // the post.
        assertTrue(app.waitFor(() -> article.getCommentCount() == before + 1));

        pick(row, R.string.commentEdit);
        post(view, "Long overdue, and well done");
        row = row(view, "Long overdue, and well done");
        // After the edit the server still counts before + 1, so an edit rewrites the comment and
        // adds none.
        assertEquals(before + 1, CommentApi.getArticleThread(app.service, article.getRootArticleId()).blockingGet().getCommentCount());

        pick(row, R.string.commentDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed delete must bring the article's count back to the baseline.
        assertTrue(app.waitFor(() -> article.getCommentCount() == before));
        assertTrue(app.waitFor(() -> ReaderApp.find(view, "Long overdue, and well done") == null));
        assertEquals(before, CommentApi.getArticleThread(app.service, article.getRootArticleId()).blockingGet().getCommentCount());
    }

    @Test
    public void editingACommentDropsAnOpinionPickedBefore() throws Exception {
        app.openHomeFeed();
        assertTrue(app.waitFor(() -> ReaderApp.find(app.reader.getWindow().getDecorView(), "The cycle path alone was worth the wait.") != null));
        app.tap("The cycle path alone was worth the wait.");
        CommentsThreadView view = (CommentsThreadView) shadowOf(app.app).getLatestPopupWindow().getContentView();
        assertTrue(app.waitFor(() -> view.thread != null));
        view.findViewById(R.id.action_button).performClick();
        post(view, "Long overdue");
        View row = row(view, "Long overdue");

        view.findViewById(R.id.action_button).performClick();
        view.findViewById(R.id.add_opinion_button).performClick();
        Opinion opinion = new Opinion();
        opinion.text = "More bridges";
        // The opinion is handed to the view as a message on its own handler; the settle below lets
        // the main looper deliver it.
        view.handler.sendMessage(view.handler.obtainMessage(100006, opinion));
        app.settle(100);
        // Back with the editor open brings up an AlertDialog, whose positive button is pressed
        // next.
        view.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(row, R.string.commentEdit);
        // After the edit opens the editor, the opinion container must be GONE, not carrying the
        // opinion picked earlier.
        assertEquals(View.GONE, view.findViewById(R.id.opinion_container).getVisibility());
    }

    /** Types the text into the open editor and posts it. */
    private void post(CommentsThreadView view, String text) {
        EditText input = view.findViewById(R.id.comment_input);
        assertTrue(app.waitFor(input::isShown));
        input.setText(text);
        // find matches the trimmed text exactly, so the label is upper-cased to match the button
        // as shown.
        ReaderApp.tap(view, app.app.getString(R.string.post).toUpperCase());
    }

    /** The thread's row that shows the text, once the list has bound it. */
    private View row(CommentsThreadView view, String text) {
        // The row is bound asynchronously, so the text is waited for before it is looked up.
        assertTrue(app.waitFor(() -> ReaderApp.find(view, text) != null));
        View row = ReaderApp.find(view, text);
        while (row.findViewById(R.id.menuButton) == null) row = (View) row.getParent();
        return row;
    }

    /** Picks an item of the row's menu. */
    private void pick(View row, int item) {
        // The menu button opens a dialog whose ListView holds the menu items as strings.
        row.findViewById(R.id.menuButton).performClick();
        ListView menu = ReaderApp.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < menu.getCount(); i++) {
            // The item is matched by its resource string and clicked with a null view, as a tap on
            // that position would be.
            if (app.app.getString(item).equals(menu.getItemAtPosition(i))) menu.performItemClick(null, i, i);
        }
        // The settle lets the picked action run on the main looper before the caller goes on.
        app.settle(100);
    }
}
