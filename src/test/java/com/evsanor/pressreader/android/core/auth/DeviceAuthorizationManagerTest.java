package com.evsanor.pressreader.android.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.AccountApiTest;
import com.evsanor.pressreader.android.core.net.exception.DeviceLimitException;
import com.evsanor.pressreader.android.devicemanagement.model.AccountDevice;
import com.evsanor.pressreader.android.di.AppContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import stub.server.StubServer;

/**
 * J47: a device removed from the manage-devices list (as the page asks, with the account's user
 * name from the refused sign-in) frees its place, and the sign-in then goes through.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAuthorizationManagerTest {
    private static final String USER = "reader@example.org";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void removingAListedDeviceLetsTheSignInThrough() throws Exception {
        AccountApiTest.startApp();
        DeviceAuthorizationManager auth = AppContainer.peekInstance().getAuthenticator();
        assertTrue(dq("<request type='register-account'><authentication><email>" + USER
                + "</email><password>secret1</password></authentication></request>").contains("<status>ok"));
        for (int device = 1; device <= 5; device++) {
            assertTrue(dq("<request type='universal-register'><service-name>PressReader</service-name><authentication><user-name>"
                    + USER + "</user-name><user-password>secret1</user-password><client-number>" + device
                    + "</client-number></authentication><client-name>Tablet " + device + "</client-name></request>")
                    .contains("<activation-number>"));
        }
        // The device account the app holds while nobody is signed in; the page's requests go out under it.
        Service device = auth.registerDevice(dqUrl(), "PressReader");
        DeviceLimitException refused = null;
        try {
            auth.registerUniversal(dqUrl(), "Library", USER, "secret1", "phone", null, null, null, null);
            fail("signed in on one device more than the limit");
        } catch (DeviceLimitException e) {
            refused = e;
        }
        ArrayList<AccountDevice> listed = refused.getExtras().getParcelableArrayList("devices");
        AccountDevice oldest = listed.get(0);

        auth.unregister(device, oldest.getActivationNumber(), oldest.getClientNumber(), refused.getExtras().getString("username"));

        Service signedIn = auth.registerUniversal(dqUrl(), "Library", USER, "secret1", "phone", null, null, null, null);
        assertTrue(signedIn.isRegisteredUser());
        assertEquals(USER, signedIn.getSubscriberId());
        assertTrue(dq("<request type='get-activations'><authentication><activation-number>" + signedIn.getActivationNumber()
                + "</activation-number></authentication></request>").indexOf(oldest.getActivationNumber()) < 0);
    }

    private String dqUrl() {
        return "http://127.0.0.1:" + server.port() + "/services/DeliveryQueue.ashx";
    }

    private String dq(String request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(dqUrl()).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("<nd>" + request + "</nd>").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
