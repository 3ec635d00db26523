package com.evsanor.pressreader.android.registration.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.SparseArray;

import com.evsanor.pressreader.android.accounts.registration.view.RegistrationFieldHelper;
import com.evsanor.pressreader.android.accounts.registration.view.RegistrationFormValidator;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.auth.AuthorizationController;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.net.AccountApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.onboarding.AuthViewIds;
import com.evsanor.pressreader.android.onboarding.AuthXmlIds;
import com.evsanor.pressreader.android.registration.fields.FormFieldReader;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The create-account screen's steps: its registration fields (from the app's registration
 * config) filled in, the account registered at the server, then signed in with it.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountControllerTest {
    /** The device account the app starts with, activated at the server (its URL pins the requests). */
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void registersAnAccountAndSignsInWithIt() throws Exception {
        AccountApi.registerAccount(fields("new@example.org", "pass1", "Ada")).blockingAwait();
        try {
            AccountApi.registerAccount(fields("new@example.org", "other", "Bob")).blockingAwait();
            fail("the same e-mail address was registered twice");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("email-exists"));
        }

        DeviceIdentifier settings = AppContainer.peekInstance().getSettings();
        Service[] result = new Service[1];
        AuthorizationController controller = AppContainer.peekInstance().getThemeHolder().createAuthorizationController(app.host);
        controller.withResultListener((authorized, service) -> result[0] = service);
        // The screen leaves the server unset, i.e. the productive server of the resources (port
        // 8080); this server runs on a free port, so it is named here.
        controller.setServerUrl(app.dqUrl());
        controller.authorizeServiceById("new@example.org", "pass1", settings.getModel(), settings.getServiceName());
        assertTrue("not signed in", app.waitFor(() -> result[0] != null));
        assertTrue(result[0].isRegisteredUser());
        assertEquals("new@example.org", result[0].getSubscriberId());
    }

    /** The screen's fields as it fills them (RegistrationFieldHelper.fillFields) from what was typed. */
    private static SparseArray<com.evsanor.pressreader.android.registration.RegistrationField> fields(String email, String password, String firstName) {
        SparseArray<FormFieldReader> fields = new SparseArray<>();
        RegistrationFieldHelper.loadExtraConfig(fields, AuthXmlIds.registration_config);
        fields.get(AuthViewIds.email).setDefaultValue(email);
        fields.get(AuthViewIds.password).setDefaultValue(password);
        fields.get(AuthViewIds.first_name).setDefaultValue(firstName);
        fields.get(AuthViewIds.last_name).setDefaultValue("Reader");
        return new RegistrationFormValidator().convertConfigs(fields);
    }
}
