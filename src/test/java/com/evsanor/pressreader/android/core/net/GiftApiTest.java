package com.evsanor.pressreader.android.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.sdk.PressReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * A command carrying a gift token grants the access it stands for (here the gift campaign's
 * issue, which otherwise asks to be paid); a token the server cannot verify grants nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftApiTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void aGiftTokenGrantsItsIssueAndAnUnknownOneNothing() throws Exception {
        Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2024-05-04");
        assertEquals("3", IssueApi.getIssues("wkrv", date, false, app.service, null, false).getMetadata().get("result"));

        send("forged");
        assertEquals("3", IssueApi.getIssues("wkrv", date, false, app.service, null, false).getMetadata().get("result"));

        send("7001");
        assertEquals("0", IssueApi.getIssues("wkrv", date, false, app.service, null, false).getMetadata().get("result"));
    }

    /** The host's command with a token, as PressReader.sendCommand takes it; waits for its answer. */
    private void send(String token) {
        boolean[] answered = new boolean[1];
        Throwable[] error = new Throwable[1];
        PressReader.get(app.app).sendCommand("gift", Collections.singletonMap("token", token), e -> {
            error[0] = e;
            answered[0] = true;
        });
        assertTrue("no answer", app.waitFor(() -> answered[0]));
        assertEquals(null, error[0]);
    }
}
