package com.evsanor.pressreader.android.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryStatsDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.document.DocumentLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.sdk.PressReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;

/**
 * The host's command open?document-id=5001 fetches the document from the catalog, opens it in
 * the document reader, downloads its PDF and shows its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentReaderActivityTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void theOpenCommandDownloadsTheDocumentAndShowsItsPages() {
        PressReader.Companion.storeContextReference(new WeakReference<>(app.reader));
        PressReader.get(app.app).sendCommand("open", Collections.singletonMap("document-id", "5001"), null);

        assertTrue(app.waitFor(() -> app.follow() instanceof DocumentReaderActivity
                && ShadowDialog.getLatestDialog() instanceof AlertDialog));
        // The reader asks before it downloads on a phone with mobile data: confirm.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        DocumentLibraryItem item = (DocumentLibraryItem) AppContainer.peekInstance().getLibrary().findByKeyIgnoreCase("doc_id_5001");
        assertTrue("PDF downloaded", app.waitFor(item::hasPdfFile));
        View document = app.follow().getWindow().getDecorView();
        BaseRenderView pages = ReaderApp.find(document, BaseRenderView.class);
        assertEquals(1, pages.getCurrentPage().getNumber());
        assertTrue(ReaderApp.texts(document).containsAll(Arrays.asList("Harbour Visitor Guide", "Page 1 of 2")));
        // The strip names each page by its number, apart from its "Pages" toggle.
        assertTrue(ReaderApp.texts(document).toString(), ReaderApp.texts(document).containsAll(Arrays.asList("1 Page", "2 Page")));
        // The page fills the screen above the strip, the page toolbar over its top: no band above it.
        View root = ((ViewGroup) document.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(root.getHeight() - document.findViewById(R.id.page_slider_compact).getHeight(),
                document.findViewById(R.id.page_view_switcher).getHeight());

        assertTrue(pages.scrollToNext());
        assertTrue("next page", app.waitFor(() -> pages.getCurrentPage().getNumber() == 2));
        // The turn records when the document was first read, under its id.
        assertTrue(app.waitFor(() -> MyLibraryStatsDbAdapter.getOpenTime("doc_id_5001") != null));
    }

    @Test
    public void aDocumentNoLongerInTheLibraryClosesTheReaderWithAnError() {
        // As the system starts it: the activity finishes in onCreate, so nothing after onCreate runs.
        Intent open = new Intent(app.app, DocumentReaderActivity.class).putExtra("issue_id", "doc_id_removed");
        DocumentReaderActivity reader = Robolectric.buildActivity(DocumentReaderActivity.class, open).create().get();
        assertTrue(reader.isFinishing());
        assertEquals("The document could not be opened.", ShadowToast.getTextOfLatestToast());
    }
}
