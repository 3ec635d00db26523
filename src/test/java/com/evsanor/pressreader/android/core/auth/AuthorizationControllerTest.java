package com.evsanor.pressreader.android.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.StringIds;
import org.robolectric.shadows.ShadowDialog;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;

/**
 * The SDK's auth client signs the device in at the server the app is configured with.
 * An account already signed in on as many devices as it may have is refused on one more,
 * and the app offers to manage its devices.
 * An account that can sign in to several services is asked which one, and is signed in to
 * the one chosen, with its own account.
 * A wrong password at the chosen service gets the sign-in failed message.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationControllerTest {
    private static final String USER = "reader@example.org";

    @Rule
    public final ReaderApp app = new ReaderApp().signedOut();

    /**
     * With no local_server_url, startAuthClient activates the device at the app's own server
     * (productive_server_url), so the server runs on the port that setting names; the device's
     * account is an online one.
     */
    @Test
    public void theAuthClientAuthorizesTheDeviceAtTheConfiguredServer() throws Exception {
        String configured = app.host.getString(StringIds.productive_server_url);
        StubServer local = StubServer.start(android.net.Uri.parse(configured).getPort());
        try {
            com.evsanor.sdk.PressReader reader = com.evsanor.sdk.PressReader.get(app.app);
            reader.startAuthClient();
            assertTrue(app.waitFor(() -> AppContainer.peekInstance().getAccount().getCurrentService() != null));
            Service device = AppContainer.peekInstance().getAccount().getCurrentService();
            assertTrue(device.isDeviceAccount());
            assertFalse(device.isOffline());
            assertTrue(app.waitFor(reader::isSignedIn));
        } finally {
            local.stop();
        }
    }

    @Test
    public void aSignInBeyondTheDeviceLimitOffersToManageDevices() throws Exception {
        registerAccount(app);
        String limit = "";
        for (int device = 1; !limit.contains("<error-code>201"); device++) {
            assertTrue(device < 50);
            limit = app.dq("<request type='universal-register'><service-name>PressReader</service-name><authentication><user-name>"
                    + USER + "</user-name><user-password>secret1</user-password><client-number>" + device
                    + "</client-number></authentication><client-name>Tablet " + device + "</client-name></request>");
        }

        Service[] result = signIn(app);
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        String shown = ReaderApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains(app.host.getString(StringIds.device_limit_title)));
        assertTrue(shown, shown.contains(app.host.getString(StringIds.btn_manage_devices)));
        assertEquals(null, result[0]);
    }

    @Test
    public void anAccountWithSeveralServicesSignsInToTheOneChosen() throws Exception {
        registerAccount(app);
        // Signed in to a second service on another device.
        assertTrue(app.dq("<request type='universal-register'><service-name>CityLibrary</service-name><authentication><user-name>"
                + USER + "</user-name><user-password>secret1</user-password><client-number>99</client-number>"
                + "</authentication><client-name>Tablet</client-name></request>").contains("<activation-number>"));

        Service[] result = signIn(app);
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        androidx.appcompat.app.AlertDialog chooser = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView list = chooser.getListView();
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("CityLibrary".equals(String.valueOf(list.getAdapter().getItem(i)))) position = i;
        }
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertTrue(app.waitFor(() -> result[0] != null));
        assertEquals("CityLibrary", result[0].getName());
        assertTrue(result[0].isRegisteredUser());
        // Its profile is its own account's, not the device account's.
        assertEquals(result[0].getInternalRefNumber(), result[0].getUserName());
        // Signed in to the other service too, each keeps an activation of its own.
        Service[] other = signIn(app);
        assertTrue(app.waitFor(() -> other[0] != null));
        assertFalse(result[0].getActivationNumber().equals(other[0].getActivationNumber()));
    }

    /**
     * A wrong password at the chosen service's sign-in tells so (code 200) and signs nobody in;
     * the device keeps an account.
     */
    @Test
    public void aWrongPasswordShowsTheSignInFailedMessage() throws Exception {
        registerAccount(app);

        Service[] result = new Service[1];
        AuthorizationController auth = AppContainer.peekInstance().getThemeHolder().createAuthorization(app.host);
        auth.withResultListener((registered, s) -> result[0] = s);
        auth.setServerUrl(app.dqUrl());
        auth.authorizeServiceById(USER, "wrong", "phone", "PressReader");
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        String shown = ReaderApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains(app.host.getString(StringIds.error_auth_failed)));
        assertEquals(null, result[0]);
        // With no account left, the device is registered again so that the app goes on working.
        Service device = AppContainer.peekInstance().getAccount().findByName("PressReader");
        assertTrue(device.isDeviceAccount());
        assertEquals(app.dqUrl(), device.getUrl());
    }

    /**
     * Asked again on a device already authorized at the server, the auth client reports the
     * service the device has as authorized.
     */
    @Test
    public void theAuthClientReportsTheServiceTheDeviceAlreadyHas() throws Exception {
        AppContainer container = AppContainer.peekInstance();
        Service device = container.getAuthenticator().registerDevice(app.dqUrl(), container.getSettings().getServiceName());

        boolean[] authorized = new boolean[1];
        Service[] reported = new Service[1];
        AuthorizationController auth = AppContainer.peekInstance().getThemeHolder().createAuthorization(app.host);
        auth.withResultListener((registered, s) -> {
            authorized[0] = registered;
            reported[0] = s;
        });
        auth.setServerUrl(app.dqUrl());
        auth.execute();
        // No writable card here: the app asks once whether to keep issues in the phone memory.
        assertTrue(app.waitFor(() -> reported[0] != null
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        if (reported[0] == null) ReaderApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes");
        assertTrue(app.waitFor(() -> reported[0] != null));
        assertTrue(authorized[0]);
        assertEquals(device.getName(), reported[0].getName());
    }

    /** The user's account, registered at the server. */
    public static void registerAccount(ReaderApp app) throws Exception {
        assertTrue(app.dq("<request type='register-account'><authentication><email>" + USER
                + "</email><password>secret1</password></authentication></request>").contains("<status>ok"));
    }

    /** Signs the user in as the sign-in screen does; the service it ends with comes in the array. */
    public static Service[] signIn(ReaderApp app) {
        Service[] result = new Service[1];
        AuthorizationController auth = AppContainer.peekInstance().getThemeHolder().createAuthorization(app.host);
        auth.withResultListener((registered, s) -> result[0] = s);
        auth.setServerUrl(app.dqUrl());
        auth.authorizeWithServices(USER, "secret1", "phone");
        return result;
    }
}
