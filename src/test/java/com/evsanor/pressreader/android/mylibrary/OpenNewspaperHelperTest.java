package com.evsanor.pressreader.android.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.NotificationHelper;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.di.AppContainerSetters;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Date;

/** An issue opened from the catalog is ordered, activated, downloaded and opened in the reader. */
@RunWith(RobolectricTestRunner.class)
public class OpenNewspaperHelperTest {
    @Rule
    public final ReaderApp app = new ReaderApp().onWifi();

    @Test
    public void aFreeIssueIsActivatedDownloadedAndOpensInTheReader() {
        Intent reader = openIssue(app, "dled");

        MyLibraryItem item = AppContainer.peekInstance().getLibrary().findByKeyIgnoreCase(reader.getStringExtra("issue_id"));
        assertNotNull(item);
        assertEquals("dled", item.getCid());
        assertTrue("downloaded", item.isDownloaded());
    }

    /**
     * "Don't ask again" with Confirm on mobile data turns the prompt off, leaves the Wi-Fi-only
     * setting as it was, and the next title downloads with no prompt.
     */
    @Test
    public void afterDontAskAgainTheNextTitleDownloadsOnMobileData() {
        cleanStart(true);
        AlertDialog prompt = downloadPrompt("cnpo");
        ((CheckBox) prompt.findViewById(com.rani.android.R.id.DOWNLOAD_PROMPT_CHECKBOX)).setChecked(true);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the reader opens", app.waitFor(() -> app.nextStarted(app.reader) != null));
        assertFalse("no prompt", AppContainer.peekInstance().getUserProvider().isDownloadPromptEnabled());
        assertTrue("Wi-Fi only stays", AppContainer.peekInstance().getUserProvider().isDataAccessWifi());

        open(app, "dled");
        assertTrue("the next title downloads", app.waitFor(() -> AppContainer.peekInstance().getLibrary().getItemsCopy()
                .stream().anyMatch(item -> "dled".equals(item.getCid()) && item.isDownloaded())));
    }

    /**
     * On mobile data, the issue finishes downloading while "Opening issue..." is being built (a
     * slow build here): the reader still opens, and the progress goes.
     */
    @Test
    public void anIssueDoneWhileTheProgressIsBuiltOpensTheReader() {
        cleanStart(true);
        AppContainer container = AppContainer.peekInstance();
        NotificationHelper helper = container.getCacheProvider();
        ProgressDialog[] progress = new ProgressDialog[1];
        AppContainerSetters.injectNotificationHelper(container, () -> new NotificationHelper() {
            @Override
            public ProgressDialog createProgressDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener listener) {
                if (!message.equals(context.getText(StringIds.openingIssue))) {
                    return super.createProgressDialog(context, title, message, indeterminate, cancelable, listener);
                }
                long end = System.currentTimeMillis() + 10_000;
                while (container.getLibrary().getItemsCopy().stream().noneMatch(MyLibraryItem::isDownloaded) && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                return progress[0] = super.createProgressDialog(context, title, message, indeterminate, cancelable, listener);
            }
        });
        try {
            openIssue(app, "cnpo");
        } finally {
            AppContainerSetters.injectNotificationHelper(container, () -> helper);
        }
        assertFalse("the progress goes", progress[0].isShowing());
    }

    /**
     * Cancel at the download prompt on mobile data leaves the issue not downloaded; then the
     * issue from the Library and Confirm: it downloads.
     */
    @Test
    public void confirmInTheReaderAfterCancelDownloadsTheIssue() {
        MyLibraryItem item = cancelledOnMobileData();

        app.launch(AppContainer.peekInstance().getThemeHolder().createItemIntent(item));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("downloaded", app.waitFor(item::isDownloaded));
    }

    /** The reader of an issue not downloaded yet stays open when the network comes back: no "unavailable" dialog. */
    @Test
    public void aReturningNetworkLeavesTheReaderOfAnUndownloadedIssueAlone() {
        MyLibraryItem item = cancelledOnMobileData();

        Activity reader = app.launch(AppContainer.peekInstance().getThemeHolder().createItemIntent(item));
        Dialog shown = ShadowDialog.getLatestDialog();
        NetworkMonitor.getConnectionSubject().onNext(true);
        app.settle(500);
        assertSame("no unavailable dialog", shown, ShadowDialog.getLatestDialog());
        assertFalse(reader.isFinishing());
    }

    /** The download prompt on and an empty library (the container outlives a test), on mobile data if asked. */
    private void cleanStart(boolean mobileData) {
        if (mobileData) {
            shadowOf(app.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        }
        AppContainer.peekInstance().getUserProvider().setDownloadPromptOptionChecked(false);
        AppContainer.peekInstance().getLibrary().getItemsCopy().forEach(MyLibraryItem::deleteIssue);
    }

    /** On mobile data, Cancel at the download prompt of Courrier du Nord: its issue is in the library, not downloaded. */
    private MyLibraryItem cancelledOnMobileData() {
        cleanStart(true);
        downloadPrompt("cnpo").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle(2000);
        MyLibraryItem item = AppContainer.peekInstance().getLibrary().getItemsCopy().get(0);
        assertFalse("not downloaded", item.isDownloaded() || item.isDownloading());
        return item;
    }

    /** Opens the latest issue of the title as the publication screen does, up to the download prompt. */
    private AlertDialog downloadPrompt(String cid) {
        open(app, cid);
        assertTrue("the prompt", app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Opens the latest issue of the title as the publication screen does, confirms the download
     * prompt as the user would, and returns the reader's intent once the issue is downloaded.
     */
    public static Intent openIssue(ReaderApp app, String cid) {
        return openIssue(app, cid, null);
    }

    /** As {@link #openIssue(ReaderApp, String)}, for the issue of the given date (null: the latest). */
    public static Intent openIssue(ReaderApp app, String cid, Date date) {
        open(app, cid, date);

        Intent[] reader = new Intent[1];
        assertTrue("the reader opens", app.waitFor(() -> {
            Dialog prompt = ShadowDialog.getLatestDialog();
            if (prompt instanceof AlertDialog && prompt.isShowing()) {
                ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            Intent next = app.nextStarted(app.reader);
            if (next != null && next.getComponent() != null
                    && NewspaperView.class.getName().equals(next.getComponent().getClassName())) {
                reader[0] = next;
            }
            return reader[0] != null;
        }));
        return reader[0];
    }

    /** Opens the latest issue of the title as the publication screen does. */
    private static void open(ReaderApp app, String cid) {
        open(app, cid, null);
    }

    private static void open(ReaderApp app, String cid, Date date) {
        NewspaperInfo paper = new NewspaperInfo();
        paper.cid = cid;
        paper.date = date;
        OpenNewspaperHelper.openWithRequest((BaseActivity) app.reader,
                new IssueOpenRequest.Builder(paper).setInteractive(true).setFullscreen(true));
    }
}
