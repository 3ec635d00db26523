package com.evsanor.pressreader.android.core.servicedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evsanor.pressreader.android.core.RepositoryFactory;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.net.AccountApiTest;
import com.evsanor.pressreader.android.core.net.cache.SubscriptionCache;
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

import stub.server.StubServer;

/**
 * J04, J41: a signed-in account is stored so that the next start reads the same sign-in back, and
 * a signed-out one is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceDaoTest {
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
    public void aSignedInServiceReadsBackAfterARestart() throws Exception {
        Activity host = AccountApiTest.startApp();
        AppContainer container = AppContainer.peekInstance();
        assertTrue(dq("<request type='register-account'><authentication><email>" + USER
                + "</email><password>secret1</password><first-name>Ada</first-name></authentication></request>").contains("<status>ok"));
        Service signedIn = container.getAuthenticator().registerUniversal(dqUrl(), "PressReader", USER, "secret1", "phone",
                null, null, null, null);

        // A new repository reads the services table as the next start does.
        Service read = restart(host, container).findByName("PressReader");

        assertEquals(signedIn.getId(), read.getId());
        assertTrue(read.isRegisteredUser());
        assertEquals(USER, read.getSubscriberId());
        assertEquals(signedIn.getActivationNumber(), read.getActivationNumber());
        assertEquals(signedIn.getActivationId(), read.getActivationId());
        assertEquals(signedIn.getDomain(), read.getDomain());
        assertEquals(dqUrl(), read.getUrl());
        assertEquals(signedIn.getTitle(), read.getTitle());
        assertEquals(signedIn.getFallbackName(), read.getFallbackName());
        assertEquals(signedIn.getUserId(), read.getUserId());

        // Signed out, it does not come back.
        container.getAccount().removeService("PressReader", false);
        assertNull(restart(host, container).findByName("PressReader"));
    }

    private static ServiceRepository restart(Activity host, AppContainer container) {
        return RepositoryFactory.newInstance(host.getApplication(), container.getConfigHolder(),
                container.getSettings(), container.getCoreServices(), new SubscriptionCache());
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
