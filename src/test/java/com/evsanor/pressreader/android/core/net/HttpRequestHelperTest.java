/*
 * Checks how HttpRequestHelper's handling of a DQ sign-in reply reaches callers of
 * DeviceAuthorizationManager.registerUniversal, and how the helper picks a server URL. setUp
 * registers the account on ReaderApp's test server, and the device starts signed out. Each sign-in
 * test then expects a specific exception type and status code. The device-limit test first fills
 * the account with five raw sign-ins from different client numbers, so the authenticator's own
 * sign-in is refused. The URL test changes a static server setting and restores it in a finally
 * block, so later tests see the productive URL again.
 */
package com.evsanor.pressreader.android.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.auth.AuthorizationControllerTest;
import com.evsanor.pressreader.android.core.auth.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.net.exception.DeviceLimitException;
import com.evsanor.pressreader.android.core.net.exception.ResponseException;
import com.evsanor.pressreader.android.devicemanagement.model.AccountDevice;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * How a DQ reply's error-code becomes what the sign-in screens handle: 200 a plain
 * ResponseException with the server's text, 201 a DeviceLimitException carrying the account's
 * devices for the manage-devices page; and which server a request goes to.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestHelperTest {
    private static final String USER = "reader@example.org";
    private DeviceAuthorizationManager auth;

    @Rule
    public final ReaderApp app = new ReaderApp().signedOut();

    @Before
    public void setUp() throws Exception {
        // The container's authenticator, whose sign-in runs the DQ request through
        // HttpRequestHelper.
        auth = AppContainer.peekInstance().getAuthenticator();
        AuthorizationControllerTest.registerAccount(app);
    }

    @Test
    public void aWrongPasswordIsAPlainResponseErrorWithTheServersText() throws Exception {
        try {
            auth.registerUniversal(app.dqUrl(), "PressReader", USER, "wrong", "phone", null, null, null, null);
            fail("signed in with a wrong password");
        } catch (ResponseException e) {
            // The catch takes any ResponseException, so this check is what rules out the
            // device-limit subtype.
            assertFalse(e instanceof DeviceLimitException);
            assertEquals(200, e.getStatusCode());
            assertEquals("The user name or password is not correct", e.getMessage());
        }
    }

    @Test
    public void aSignInBeyondTheDeviceLimitCarriesTheAccountsDevices() throws Exception {
        List<String> tablets = new ArrayList<>();
        // Client numbers 1 to 5, each named Tablet n; an activation number in each reply shows
        // that sign-in was accepted, and tablets records the order the page should list them in.
        for (int device = 1; device <= 5; device++) {
            tablets.add("Tablet " + device);
            assertTrue(app.dq("<request type='universal-register'><service-name>PressReader</service-name><authentication><user-name>"
                    + USER + "</user-name><user-password>secret1</user-password><client-number>" + device
                    + "</client-number></authentication><client-name>Tablet " + device + "</client-name></request>")
                    .contains("<activation-number>"));
        }
        try {
            // A sixth device goes past the limit the five tablets filled.
            auth.registerUniversal(app.dqUrl(), "PressReader", USER, "secret1", "phone", null, null, null, null);
            fail("signed in on one device more than the limit");
        } catch (DeviceLimitException e) {
            assertEquals(201, e.getStatusCode());
            // The extras carry what the manage-devices page needs: the user name and the account's
            // device list.
            Bundle page = e.getExtras();
            assertEquals(USER, page.getString("username"));
            List<String> names = new ArrayList<>();
            for (AccountDevice d : page.<AccountDevice>getParcelableArrayList("devices")) {
                names.add(d.getClientName());
                assertFalse(d.getActivationNumber().isEmpty());
                assertTrue(d.getLastActiveAt() > 0);
            }
            // The names must come back in registration order, Tablet 1 to Tablet 5.
            assertEquals(tablets, names);
        }
    }

    /**
     * A service's own URL wins; without one, the server mode chosen in the debug settings is
     * placed on the productive server's host.
     */
    @Test
    public void aRequestGoesToTheServicesUrlElseToTheChosenServerMode() {
        Service service = new Service();
        service.setName("PressReader");
        service.setUrl(app.dqUrl());
        // A service that has its own URL gets exactly that URL back.
        assertEquals(app.dqUrl(), HttpRequestHelper.getUrl(service));

        String productive = AppContainer.peekInstance().getAppContext().getString(com.evsanor.pressreader.android.StringIds.productive_server_url);
        // With no service and no server mode chosen, the productive URL comes back unchanged.
        assertEquals(productive, HttpRequestHelper.getUrl(null));
        HttpRequestHelper.setServer("test/qa");
        try {
            android.net.Uri p = android.net.Uri.parse(productive);
            assertEquals(p.getScheme() + "://" + p.getEncodedAuthority() + "/test/qa/services/DeliveryQueue.ashx",
                    HttpRequestHelper.getUrl(null));
        } finally {
            // The chosen mode is static, so it is reset even when the assertion fails.
            HttpRequestHelper.resetServer();
        }
    }

}
