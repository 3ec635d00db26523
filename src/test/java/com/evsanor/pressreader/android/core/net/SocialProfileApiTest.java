package com.evsanor.pressreader.android.core.net;

import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.reading.ReaderApp;
import com.google.gson.JsonElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The own social profile of the registered device account. */
@RunWith(RobolectricTestRunner.class)
public class SocialProfileApiTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void theCurrentProfileIsTheRegisteredAccounts() {
        JsonElement profile = SocialProfileApi.getCurrentProfile().blockingGet();
        assertTrue(profile.toString(), profile.getAsJsonObject().get("IsCurrentUser").getAsBoolean());
    }
}
