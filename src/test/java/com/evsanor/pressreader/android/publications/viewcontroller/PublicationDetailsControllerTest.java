package com.evsanor.pressreader.android.publications.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.article.SettingsHostFragment;
import com.evsanor.pressreader.android.catalog.calendar.popup.CalendarPopup;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.publications.view.PublicationDetailsView;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.resources.ViewIds;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A title's details screen, opened through the app's navigator, shows the title from the local
 * catalog with its favourite button, over the screen below, with room for its issues pager, and
 * lists its issues; a picked issue opens on its own date.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationDetailsControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp().onWifi();

    @Test
    public void detailsListTheIssuesAndAPickedDateOpensThatIssue() {
        openDailyLedger(app);
        assertTrue(app.texts().contains("Daily Ledger"));
        // Its publisher's latest news get a tab of their own (where a story is quickly bookmarked).
        assertTrue(app.waitFor(() -> app.texts().contains("Online stories")));

        // The page hides the one below it and gives the issues pager its room.
        View page = ReaderApp.topOf(app.router()).getView();
        assertNotNull(page.getBackground());
        View pager = page.findViewById(R.id.view_pager);
        assertTrue(app.waitFor(() -> pager.getHeight() > page.getHeight() / 2));

        List<View> cells = new ArrayList<>();
        assertTrue("the issues grid fills", app.waitFor(() -> issueCells(cells).size() == 2));
        assertEquals("[Fri, May 3, 2024, FREE]", ReaderApp.texts(cells.get(0)).toString());

        cells.get(1).performClick();
        Intent[] reader = new Intent[1];
        assertTrue("the reader opens", app.waitFor(() -> {
            for (Dialog prompt : ShadowDialog.getShownDialogs()) {
                if (prompt instanceof AlertDialog && prompt.isShowing()) {
                    // "Not now" to the auto-delivery offer, then confirm the downloads.
                    Object notNow = ReaderApp.find(prompt.getWindow().getDecorView(), "Not now");
                    ((AlertDialog) prompt).getButton(notNow != null ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE).performClick();
                }
            }
            Intent next = app.nextStarted(app.reader);
            if (next != null && next.getComponent() != null && NewspaperView.class.getName().equals(next.getComponent().getClassName())) {
                reader[0] = next;
            }
            return reader[0] != null;
        }));
        assertEquals("2024-05-02", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(
                AppContainer.peekInstance().getLibrary().findByKeyIgnoreCase(reader[0].getStringExtra("issue_id")).getIssueDate()));
    }

    /** The date menu shows at its own width (16 px before, unreadable), and its Select date opens the calendar. */
    @Test
    public void theDateMenuIsReadableAndOpensTheCalendar() {
        openDailyLedger(app);
        ReaderApp.topOf(app.router()).getView().findViewById(ViewIds.date_menu_button).performClick();
        app.settle(300);
        PopupWindow menu = shadowOf(app.app).getLatestPopupWindow();
        assertEquals(Math.min(app.reader.getResources().getDisplayMetrics().widthPixels, DisplayUtils.dpToPx(320)), menu.getWidth());
        ReaderApp.tap(menu.getContentView(), "Select date");
        app.settle(300);
        assertTrue(shadowOf(app.app).getLatestPopupWindow() instanceof CalendarPopup);
    }

    /** A title page opened from My Library (on the first router, with a date) stays under the issue it opens, with its Online stories. */
    @Test
    public void aTitlePageFromTheLibraryStays() {
        openFromTheLibrary();
        assertTrue(app.waitFor(() -> app.texts().contains("Online stories")));
        assertTrue(ReaderApp.topOf(app.firstRouter()) instanceof PublicationDetailsController);
    }

    /** A tab asked for (Library) comes in front of a title page opened from My Library: the title page closes. */
    @Test
    public void aTabAskedForClosesTheTitlePage() {
        openFromTheLibrary();
        app.tap("Library");
        assertEquals(1, app.firstRouter().getBackstackSize());
    }

    /** Settings from the nav bar's More menu comes in front of a title page opened from My Library: it closes. */
    @Test
    public void settingsAskedForClosesTheTitlePage() {
        openFromTheLibrary();
        app.tap("More");
        app.settle(300);
        ReaderApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Settings");
        assertEquals(1, app.firstRouter().getBackstackSize());
        assertTrue(ReaderApp.topOf(app.router()) instanceof SettingsHostFragment);
    }

    /** Daily Ledger's title page as My Library opens it: on the first router, with a date. */
    private void openFromTheLibrary() {
        assertTrue(app.waitFor(() -> app.texts().contains("Daily Ledger")));
        AppContainer.peekInstance().getThemeHolder().openIssueDetails(app.firstRouter(), "Daily Ledger", "dled", "20240503",
                app.service.getName(), false, -1);
    }

    /** The issue cells of the shown issues grid, made and bound by its own adapter. */
    private List<View> issueCells(List<View> cells) {
        cells.clear();
        PublicationDetailsView details = ReaderApp.find(app.reader.getWindow().getDecorView(), PublicationDetailsView.class);
        RecyclerView grid = details == null ? null : details.findViewById(ViewIds.publications_detailed_items_view);
        RecyclerView.Adapter adapter = grid == null ? null : grid.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) != 4) continue;
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, 4);
            adapter.bindViewHolder(holder, i);
            cells.add(holder.itemView);
        }
        return cells;
    }

    /** Opens Daily Ledger's details from the catalog, through the navigator, once they show its favourite button. */
    public static void openDailyLedger(ReaderApp app) {
        assertTrue(app.waitFor(() -> app.texts().contains("Daily Ledger")));
        AppContainer.peekInstance().getThemeHolder().openIssueDetails(app.router(), "Daily Ledger", "dled", null,
                app.service.getName(), false, -1);
        assertTrue(app.waitFor(() -> app.texts().contains("Add to favorites")));
    }
}
