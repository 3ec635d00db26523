package com.evsanor.pressreader.android.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evsanor.pressreader.android.settings.FeedbackSender;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Feedback: the logs exported for it, and the mail it opens when the logs are skipped. */
@RunWith(RobolectricTestRunner.class)
public class LogExporterTest {
    private ReaderApp app;

    @Before
    public void start() throws Exception {
        app = new ReaderApp();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void logsAreExportedAndTheFeedbackMailNamesTheActivation() throws Exception {
        File logs = LogExporter.exportLogs().blockingGet();
        assertTrue(logs.isFile());
        assertTrue(logs.length() > 0);

        FeedbackSender.INSTANCE.showFeedbackDialog(app.reader);
        ReaderApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Feedback skip logs");
        app.settle(300);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (mail == null) mail = shadowOf(app.reader).getNextStartedActivity();
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("mailto:", mail.getSelector().getData().toString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(app.service.getActivationId()));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("No logs provided"));
    }
}
