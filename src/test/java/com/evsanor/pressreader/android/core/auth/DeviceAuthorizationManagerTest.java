/*
 * Fills the account's device slots at the test server by registering five client numbers directly.
 * It then registers the app's own device account and expects registerUniversal to throw
 * DeviceLimitException. The exception's extras carry the listed devices and the user name.
 * Unregistering the first listed device under the device account frees a slot. The same
 * registerUniversal call then returns a registered service, and the server's activation list no
 * longer holds the removed device.
 */
package com.evsanor.pressreader.android.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.exception.DeviceLimitException;
import com.evsanor.pressreader.android.devicemanagement.model.AccountDevice;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * A device removed from the manage-devices list (as the page asks, with the account's user
 * name from the refused sign-in) frees its place, and the sign-in then goes through.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAuthorizationManagerTest {
    private static final String USER = "reader@example.org";

    @Rule
    public final ReaderApp app = new ReaderApp().signedOut();

    @Test
    public void removingAListedDeviceLetsTheSignInThrough() throws Exception {
        DeviceAuthorizationManager auth = AppContainer.peekInstance().getAuthenticator();
        AuthorizationControllerTest.registerAccount(app);
        // Five sign-ins from other client numbers; the next one is expected to exceed the
        // account's limit, which the catch below confirms.
        for (int device = 1; device <= 5; device++) {
            assertTrue(app.dq("<request type='universal-register'><service-name>PressReader</service-name><authentication><user-name>"
                    + USER + "</user-name><user-password>secret1</user-password><client-number>" + device
                    + "</client-number></authentication><client-name>Tablet " + device + "</client-name></request>")
                    .contains("<activation-number>"));
        }
        // The device account the app holds while nobody is signed in; the page's requests go out under it.
        Service device = auth.registerDevice(app.dqUrl(), "PressReader");
        DeviceLimitException refused = null;
        try {
            auth.registerUniversal(app.dqUrl(), "Library", USER, "secret1", "phone", null, null, null, null);
            // Reaching this line means the limit was not hit, so the test fails here.
            fail("signed in on one device more than the limit");
        } catch (DeviceLimitException e) {
            refused = e;
        }
        // refused is never null here, because fail throws an AssertionError that the catch does
        // not take; the first listed device is the one removed.
        ArrayList<AccountDevice> listed = refused.getExtras().getParcelableArrayList("devices");
        AccountDevice oldest = listed.get(0);

        auth.unregister(device, oldest.getActivationNumber(), oldest.getClientNumber(), refused.getExtras().getString("username"));

        Service signedIn = auth.registerUniversal(app.dqUrl(), "Library", USER, "secret1", "phone", null, null, null, null);
        assertTrue(signedIn.isRegisteredUser());
        assertEquals(USER, signedIn.getSubscriberId());
        // indexOf below 0 means the removed device's activation number appears nowhere in the
        // activations the signed-in service gets back.
        assertTrue(app.dq("<request type='get-activations'><authentication><activation-number>" + signedIn.getActivationNumber()
                + "</activation-number></authentication></request>").indexOf(oldest.getActivationNumber()) < 0);
    }

}
