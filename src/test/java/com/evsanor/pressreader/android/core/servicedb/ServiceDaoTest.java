/*
 * Registers an account on the stub server, signs the device in through the authenticator, then
 * builds a second ServiceRepository from the same container parts to read the stored services as a
 * new start would. Each field read back must equal that of the signed-in Service, and after
 * removeService a fresh repository finds no entry by that name. The rule starts signed out, so the
 * PressReader entry read back comes from this sign-in.
 */
package com.evsanor.pressreader.android.core.servicedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evsanor.pressreader.android.core.RepositoryFactory;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.net.cache.SubscriptionCache;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A signed-in account is stored so that the next start reads the same sign-in back, and
 * a signed-out one is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceDaoTest {
    private static final String USER = "reader@example.org";

    @Rule
    public final ReaderApp app = new ReaderApp().signedOut();

    @Test
    public void aSignedInServiceReadsBackAfterARestart() throws Exception {
        Activity host = app.host;
        AppContainer container = AppContainer.peekInstance();
        // The account must be created with an ok status first, because registerUniversal below
        // signs in with the same address and password.
        assertTrue(app.dq("<request type='register-account'><authentication><email>" + USER
                + "</email><password>secret1</password><first-name>Ada</first-name></authentication></request>").contains("<status>ok"));
        Service signedIn = container.getAuthenticator().registerUniversal(app.dqUrl(), "PressReader", USER, "secret1", "phone",
                null, null, null, null);

        // A new repository reads the services table as the next start does.
        Service read = restart(host, container).findByName("PressReader");

        // Identity, activation and server fields are compared one by one, since the new repository
        // must rebuild each of them from storage; the URL must equal the server address used at
        // sign-in.
        assertEquals(signedIn.getId(), read.getId());
        assertTrue(read.isRegisteredUser());
        assertEquals(USER, read.getSubscriberId());
        assertEquals(signedIn.getActivationNumber(), read.getActivationNumber());
        assertEquals(signedIn.getActivationId(), read.getActivationId());
        assertEquals(signedIn.getDomain(), read.getDomain());
        assertEquals(app.dqUrl(), read.getUrl());
        assertEquals(signedIn.getTitle(), read.getTitle());
        assertEquals(signedIn.getFallbackName(), read.getFallbackName());
        assertEquals(signedIn.getUserId(), read.getUserId());

        // Signed out, it does not come back.
        container.getAccount().removeService("PressReader", false);
        // The repository is built anew after the removal, so a null here shows the stored entry is
        // gone and not only the one held in memory.
        assertNull(restart(host, container).findByName("PressReader"));
    }

    /**
     * Builds a new repository from the container's config holder, settings and core services with
     * a new SubscriptionCache, so it reads from storage rather than reusing the running
     * repository's state.
     */
    private static ServiceRepository restart(Activity host, AppContainer container) {
        return RepositoryFactory.newInstance(host.getApplication(), container.getConfigHolder(),
                container.getSettings(), container.getCoreServices(), new SubscriptionCache());
    }

}
