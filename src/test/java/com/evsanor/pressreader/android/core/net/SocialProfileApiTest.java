package com.evsanor.pressreader.android.core.net;

import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.reading.ReaderApp;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J38: the own social profile of the registered device account. */
@RunWith(RobolectricTestRunner.class)
public class SocialProfileApiTest {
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
    public void theCurrentProfileIsTheRegisteredAccounts() {
        JsonElement profile = SocialProfileApi.getCurrentProfile().blockingGet();
        assertTrue(profile.toString(), profile.getAsJsonObject().get("IsCurrentUser").getAsBoolean());
    }
}
