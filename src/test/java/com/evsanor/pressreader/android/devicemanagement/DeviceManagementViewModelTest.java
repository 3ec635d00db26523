/*
 * Fills an account up to its device limit through raw requests to the stub server, then signs in
 * through an AuthorizationController, follows the refusal dialog's manage-devices button to the
 * device list, signs one device out there and signs in again. The helpers read the top controller
 * of the first router, the latest dialog while it shows, and the list adapter's current items.
 * Each check on them is polled through waitFor until it holds or times out.
 */
package com.evsanor.pressreader.android.devicemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bluelinelabs.conductor.Controller;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.auth.AuthorizationController;
import com.evsanor.pressreader.android.devicemanagement.model.DeviceItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * A sign-in refused at the device limit offers to manage the account's devices; the list shows
 * the devices the refusal named, and a device signed out there leaves the list and frees a place,
 * so the sign-in then succeeds.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagementViewModelTest {
    private static final String USER = "limit.devices@example.org";
    @Rule
    public final ReaderApp app = new ReaderApp();

    private Controller top() {
        return ReaderApp.topOf(app.firstRouter());
    }

    private View shownDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null until the latest dialog is showing, so a waitFor loop keeps polling instead
        // of searching a dismissed dialog.
        if (dialog == null || !dialog.isShowing()) return null;
        return ReaderApp.find(dialog.getWindow().getDecorView(), text);
    }

    private List<DeviceItem> listed() {
        RecyclerView list = top().getView().findViewById(ViewIds.recycler_view);
        // Items come from the adapter's current list, not from laid-out rows, so the size counts
        // every device, including those off screen.
        return ((DeviceListAdapter) list.getAdapter()).getCurrentList();
    }

    @Test
    public void aDeviceSignedOutFromTheListFreesAPlace() throws Exception {
        assertTrue(app.dq("<request type='register-account'><authentication><email>" + USER
                + "</email><password>secret1</password></authentication></request>").contains("<status>ok"));
        // Starts empty so the loop below runs at least once.
        String limit = "";
        // Each pass registers another client number until the answer carries error-code 201; the
        // bound of 50 makes a server that never answers so fail the test instead of looping for
        // ever.
        for (int device = 1; !limit.contains("<error-code>201"); device++) {
            assertTrue(device < 50);
            limit = app.dq("<request type='universal-register'><service-name>PressReader</service-name><authentication><user-name>"
                    + USER + "</user-name><user-password>secret1</user-password><client-number>" + device
                    + "</client-number></authentication><client-name>Tablet " + device + "</client-name></request>");
        }

        Service[] result = new Service[1];
        AuthorizationController auth = AppContainer.peekInstance().getThemeHolder().createAuthorization(app.reader);
        // The listener stores the service it is given in the one-element array, which the last
        // waitFor polls; it stays null until the listener is called.
        auth.withResultListener((registered, s) -> result[0] = s);
        auth.setServerUrl(app.dqUrl());
        // This sign-in runs against the account the loop filled, which the test expects to bring
        // up the dialog with the manage-devices button.
        auth.authorizeWithServices(USER, "secret1", "phone");
        String manage = app.app.getString(StringIds.btn_manage_devices);
        assertTrue(app.waitFor(() -> shownDialog(manage) != null));
        ReaderApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), manage);

        assertTrue(app.waitFor(() -> top() instanceof DeviceManagementFragment && !listed().isEmpty()));
        // The count is taken once the list has loaded, so the later check compares against the
        // full list.
        int before = listed().size();
        assertTrue(before >= 2);
        RecyclerView list = top().getView().findViewById(ViewIds.recycler_view);
        assertTrue(app.waitFor(() -> list.getChildCount() > 0));
        View row = list.getChildAt(0);
        String name = ((TextView) row.findViewById(ViewIds.name)).getText().toString();
        // Deauthorizing asks for confirmation first; the device leaves the list only after the
        // positive button of the AppCompat alert is pressed.
        row.findViewById(ViewIds.deauthorize).performClick();
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        // The list must shrink by exactly one, and no remaining row may carry the removed device's
        // name.
        assertTrue(app.waitFor(() -> listed().size() == before - 1));
        for (DeviceItem item : listed()) {
            assertTrue(!item.getClientName().equals(name));
        }

        // The same credentials must now succeed since a place was freed; the listener registered
        // above sets result[0].
        auth.authorizeWithServices(USER, "secret1", "phone");
        assertTrue(app.waitFor(() -> result[0] != null));
        assertTrue(result[0].isRegisteredUser());
        assertEquals(USER, result[0].getSubscriberId());
    }
}
