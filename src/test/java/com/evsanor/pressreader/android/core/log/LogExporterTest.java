/*
 * The first half exports the logs and checks that a non-empty file results; the second opens the
 * feedback dialog on the reader, taps Send without logs and inspects the next intent the reader
 * started.
 */
package com.evsanor.pressreader.android.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evsanor.pressreader.android.settings.FeedbackSender;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Feedback: the logs exported for it, and the mail it opens when the logs are skipped. */
@RunWith(RobolectricTestRunner.class)
public class LogExporterTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void logsAreExportedAndTheFeedbackMailNamesTheActivation() throws Exception {
        File logs = LogExporter.exportLogs().blockingGet();
        assertTrue(logs.isFile());
        assertTrue(logs.length() > 0);

        FeedbackSender.INSTANCE.showFeedbackDialog(app.reader);
        ReaderApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Send without logs");
        // Lets the click's work run before the started intent is read.
        app.settle(300);
        Intent mail = app.nextStarted(app.reader);
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // A mailto: selector limits the chooser to mail apps while ACTION_SEND carries the subject
        // and body.
        assertEquals("mailto:", mail.getSelector().getData().toString());
        // The subject carries the service's activation id, the body a no-logs note.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(app.service.getActivationId()));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("No logs provided"));
    }
}
