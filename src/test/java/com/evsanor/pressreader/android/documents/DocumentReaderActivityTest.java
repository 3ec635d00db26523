package com.evsanor.pressreader.android.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.core.mylibrary.document.DocumentLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.sdk.PressReader;
import com.ralnevan.hocalwire.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;

import stub.server.StubServer;

/**
 * J55: the host's command open?document-id=5001 fetches the document from the catalog, opens it in
 * the document reader, downloads its PDF and shows its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentReaderActivityTest {
    private StubServer server;
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        server = StubServer.start(0);
        driver = new AppDriver();
        driver.start();
        AppContainer container = AppContainer.peekInstance();
        String name = container.getSettings().getServiceName();
        container.getAccount().removeService(name, false);
        container.getAuthenticator().registerDevice("http://127.0.0.1:" + server.port() + "/services/DeliveryQueue.ashx", name);
    }

    @After
    public void stop() throws Exception {
        driver.settle(500);
        server.stop();
    }

    @Test
    public void theOpenCommandDownloadsTheDocumentAndShowsItsPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PressReader.Companion.storeContextReference(new WeakReference<>(driver.top()));
        PressReader.get(app).sendCommand("open", Collections.singletonMap("document-id", "5001"), null);

        assertTrue(driver.settleUntil(() -> driver.top() instanceof DocumentReaderActivity
                && ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000));
        // The reader asks before it downloads on a phone with mobile data: confirm.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        DocumentLibraryItem item = (DocumentLibraryItem) AppContainer.peekInstance().getLibrary().findByKeyIgnoreCase("doc_id_5001");
        assertTrue("PDF downloaded", driver.settleUntil(item::hasPdfFile, 20000));
        BaseRenderView pages = find(driver.top().getWindow().getDecorView());
        assertEquals(1, pages.getCurrentPage().getNumber());
        assertTrue(driver.visibleTexts().containsAll(Arrays.asList("Harbour Visitor Guide", "Page 1 of 2")));

        assertTrue(pages.scrollToNext());
        assertTrue("next page", driver.settleUntil(() -> pages.getCurrentPage().getNumber() == 2, 5000));
    }

    private static BaseRenderView find(View view) {
        if (view instanceof BaseRenderView && view.isShown()) return (BaseRenderView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BaseRenderView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
