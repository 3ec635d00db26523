/*
 * Robolectric tests that drive My Library through the reader's nav bar and through a download deep
 * link. Issues get into the library through OpenNewspaperHelperTest's helpers, which confirm any
 * download prompt and wait for the reader's intent. Screens are reached as the top controller of
 * the app's router, and every change on screen is polled with waitFor rather than expected at
 * once. The library lives in the shared AppContainer, so a test that needs a known state clears it
 * or checks it before adding issues.
 */
package com.evsanor.pressreader.android.mylibrary;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import android.content.DialogInterface;
import android.graphics.Rect;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.article.MyLibraryController;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.mylibrary.filter.MyLibraryViewModel;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The nav bar's Library button shows My Library with the downloaded issue, which opens from there. */
@RunWith(RobolectricTestRunner.class)
public class MyLibraryTest {
    @Rule
    public final ReaderApp app = new ReaderApp().onWifi();

    @Test
    public void theLibraryButtonShowsTheDownloadedIssue() throws Exception {
        // Only the side effect is used here, a downloaded dled issue in the library; the returned
        // reader intent is ignored.
        OpenNewspaperHelperTest.openIssue(app, "dled");

        View button = app.reader.findViewById(com.rani.android.R.id.navigation_button_library);
        // The button takes its clicks on its inner container.
        button.findViewById(com.rani.android.R.id.container).performClick();
        boolean shown = app.waitFor(() -> ReaderApp.topOf(app.router()) instanceof MyLibraryController);
        assertTrue("my library", shown);
        View screen = ReaderApp.topOf(app.router()).getView();
        DownloadedView downloads = screen.findViewById(com.rani.android.R.id.downloadsView);
        // count sums the item counts of every RecyclerView under the downloads view, so 1 means
        // one item across all its lists.
        assertTrue("the issue is listed", app.waitFor(() -> count(downloads) == 1));

        RecyclerView list = downloads.findViewById(com.rani.android.R.id.itemsList);
        // A thumbnail height above zero shows the row was laid out with its cover, not merely
        // bound to the adapter.
        assertTrue("its cover shows", app.waitFor(() -> list.getChildCount() == 1
                && list.getChildAt(0).findViewById(com.rani.android.R.id.thumbnail).getHeight() > 0));
        list.getChildAt(0).performClick();
        assertTrue("it opens in the reader", app.waitFor(() -> app.follow() instanceof NewspaperView));
    }

    /**
     * The download command for the older issue of a title when the library holds only that one (the
     * list then starts with the title's newer issue from the catalog): that issue opens in the reader.
     */
    @Test
    public void theDownloadCommandOpensAnOlderIssueOfTheLibrary() throws Exception {
        AppContainer container = AppContainer.peekInstance();
        // Emptying the library first makes the May 2 issue the only one held for this title.
        container.getLibrary().getItemsCopy().forEach(MyLibraryItem::deleteIssue);
        Date may2 = new SimpleDateFormat("yyyyMMdd", Locale.US).parse("20240502");
        OpenNewspaperHelperTest.openIssue(app, "dled", may2);
        MyLibraryItem item = container.getLibrary().findByCidAndDate("dled", may2);

        // blockingGet waits for the deep link to resolve; its intent's extras are then added to
        // the theme holder's launch intent, so the library activity starts as the link would start
        // it.
        Intent command = container.getDeeplinkProvider()
                .handleDeepLink(Uri.parse("http:/download?cid=dled&date=" + item.getIssueDateString())).blockingGet().value;
        Activity library = app.launch(container.getThemeHolder().getIntent().putExtras(command));
        assertTrue("it opens in the reader", app.waitFor(() -> {
            // The reader is recognised by the issue_id extra of the next activity the library
            // starts, matched against the stored item's id.
            Intent next = app.nextStarted(library);
            return next != null && item.getIssueId().equals(next.getStringExtra("issue_id"));
        }));
    }

    /** Apply > Yes deletes the two picked issues: they leave the list and the library. */
    @Test
    public void applyDeletesThePickedIssues() throws Exception {
        // Each title is opened only when the library lacks it, since an issue left by an earlier
        // test would otherwise be added again.
        for (String cid : new String[] {"dled", "cnpo"}) {
            if (AppContainer.peekInstance().getLibrary().getItemsCopy().stream().noneMatch(i -> cid.equals(i.getCid()))) {
                OpenNewspaperHelperTest.openIssue(app, cid);
            }
        }
        View screen = selectMode();
        RecyclerView list = screen.findViewById(com.rani.android.R.id.itemsList);
        assertTrue(app.waitFor(() -> ReaderApp.find(list, "Courrier du Nord") != null && ReaderApp.find(list, "Daily Ledger") != null));
        ReaderApp.tap(list, "Courrier du Nord");
        ReaderApp.tap(list, "Daily Ledger");
        screen.findViewById(com.rani.android.R.id.confirmActionButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With every item deleted the list is no longer shown, which is the signal that the
        // deletion reached the screen.
        assertTrue("the list lost them", app.waitFor(() -> !list.isShown()));
        // An empty library confirms both picked issues were removed and that nothing else was left
        // in it.
        assertTrue("the library lost them", AppContainer.peekInstance().getLibrary().getItemsCopy().isEmpty());
    }

    /** The select toolbar shows Close, Select all and Clear selection (they were laid out below its bar). */
    @Test
    public void theSelectToolbarShowsItsButtons() throws Exception {
        View screen = selectMode();
        // Pending layout and posted work get 300 ms to run before the buttons' positions are read.
        app.settle(300);
        for (int id : new int[] {com.rani.android.R.id.closeButton, com.rani.android.R.id.selectAllButton, com.rani.android.R.id.clearSelectionButton}) {
            // getGlobalVisibleRect is false when a view has no visible area on screen; the failure
            // message names the button's resource entry.
            assertTrue(screen.getResources().getResourceEntryName(id), screen.findViewById(id).getGlobalVisibleRect(new Rect()));
        }
    }

    /** Opens My Library from the nav bar and turns on select mode, as its menu's Select items does. */
    private View selectMode() {
        MyLibraryController screen = openLibrary();
        // The view model comes from the controller's own store and factory, so it is the instance
        // the screen observes; setLoading(true) on it is what switches the screen into select
        // mode.
        new ViewModelProvider(screen.getViewModelStore(), screen.viewModelProvider).get(MyLibraryViewModel.class).setLoading(true);
        return screen.getView();
    }

    private MyLibraryController openLibrary() {
        View button = app.reader.findViewById(com.rani.android.R.id.navigation_button_library);
        button.findViewById(com.rani.android.R.id.container).performClick();
        assertTrue("my library", app.waitFor(() -> ReaderApp.topOf(app.router()) instanceof MyLibraryController));
        return (MyLibraryController) ReaderApp.topOf(app.router());
    }

    /**
     * A RecyclerView counts its adapter's items (0 without an adapter) and is not descended into;
     * another group sums its children, and a plain view counts 0. For example, a group holding
     * lists of 1 and 2 items gives 3.
     */
    private static int count(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) view).getAdapter();
            return adapter == null ? 0 : adapter.getItemCount();
        }
        int found = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found += count(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }
}
