/*
 * Checks how ApiRequest builds and sends JSON REST calls, using a local HttpServer that setUp
 * starts. The server records each request as one line in received, and it answers with the current
 * status and reply fields, which each test sets before its call. setUp points the service's
 * account id at the server's /online/ path and puts a token into PoolHolder.pool under the
 * service's activation number, which is why accessToken=token-1 appears in every recorded query.
 * tearDown stops the server and clears the pool, so no token is left for the next test.
 */
package com.evsanor.pressreader.android.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.exception.JsonException;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The JSON REST calls: the URL on the service's online-view base with its query and
 * access token, the JSON body, and a refused call turned into the text the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private HttpServer http;
    /** What each call sent: method, path?query, content type, body. */
    private final List<String> received = new ArrayList<>();
    /**
     * Status and body the handler sends for the next request; a test changes them between calls to
     * switch the server's answer.
     */
    private int status = 200;
    private String reply = "";
    private Service service;
    private Context context;

    @Rule
    public final ReaderApp app = new ReaderApp().signedOut();

    @Before
    public void setUp() throws Exception {
        context = app.host;
        // Port 0 lets the system pick a free port, which is read back when the service URL is
        // built.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A GET without a body sends no Content-Type header, so getFirst returns null; that is
            // why the second expected line reads "null" followed by an empty body.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + "?"
                    + exchange.getRequestURI().getRawQuery() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // HttpServer takes -1 to mean no body, while 0 would mean a chunked body, so an empty
            // reply must pass -1.
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream o = exchange.getResponseBody()) {
                o.write(out);
            }
        });
        http.start();
        service = new Service();
        service.setName("PressReader");
        service.setActivationNumber("A-1");
        // The online-view URL BaseUrlLoader keeps on the service.
        service.setAccountId("http://127.0.0.1:" + http.getAddress().getPort() + "/online/");
        // Stored under the activation number A-1 set above; ApiRequest appends this token as
        // accessToken.
        PoolHolder.pool.put("A-1", 0, "token-1");
    }

    @After
    public void tearDown() {
        http.stop(0);
        // Without this, the token would stay in the static pool for later tests.
        PoolHolder.clear();
    }

    @Test
    public void aCallGoesToTheOnlineViewWithItsQueryTheTokenAndTheJsonBody() {
        reply = "{\"id\":\"c1\"}";
        JsonObject body = new JsonObject();
        body.addProperty("name", "Saved for later");

        // The null startToken is dropped and the space in "a b" is encoded as %20, giving
        // q=a%20b&accessToken=token-1 in the expected line.
        JsonElement answer = new ApiRequest(service, "collections/")
                .addQueryParam("startToken", null)
                .addQueryParam("q", "a b")
                .setJsonBody(body)
                .post().blockingGet();
        new ApiRequest(service, "user/x/collections").setVerifyClient(false).get().blockingGet();

        assertEquals("c1", answer.getAsJsonObject().get("id").getAsString());
        assertEquals("POST /online/collections/?q=a%20b&accessToken=token-1 application/json; charset=UTF-8 "
                + "{\"name\":\"Saved for later\"}", received.get(0));
        assertEquals("GET /online/user/x/collections?accessToken=token-1 null ", received.get(1));
    }

    @Test
    public void aRefusedCallCarriesTheServersMessageAndANotFoundCanBeEmpty() {
        status = 400;
        // Both keys are present and the capitalised Message is the one the exception carries.
        reply = "{\"Message\":\"Logon email is taken\",\"message\":\"lower\"}";
        assertEquals("Logon email is taken", refusal().getMessage());

        // A known resourceKey replaces the server's text with the app's own string, and the
        // exception keeps the HTTP status 400.
        reply = "{\"message\":\"Logon email is taken\",\"resourceKey\":\"Accounting.Validators.LogonEmailUniqueValidator.ErrorMessage\"}";
        JsonException e = refusal();
        assertEquals(context.getString(StringIds.error_email_not_unique), e.getMessage());
        assertEquals(400, e.getStatusCode());

        // A body that is not JSON falls back to the general error string.
        reply = "Service Unavailable";
        status = 503;
        assertEquals(context.getString(StringIds.error_general), refusal().getMessage());

        status = 404;
        // With not-found treated as empty, a 404 yields JsonNull instead of an error.
        assertTrue(new ApiRequest(service, "user/library/profile").setTreatNotFoundAsEmpty(true).get2().blockingGet().isJsonNull());
    }

    /**
     * Issues a PUT that must fail and unwraps the JsonException that blockingGet wraps in a
     * RuntimeException; any other failure is rethrown, and a success fails the test.
     */
    private JsonException refusal() {
        try {
            new ApiRequest(service, "v1/accounts/current").put().blockingGet();
        } catch (RuntimeException e) {
            if (e.getCause() instanceof JsonException) return (JsonException) e.getCause();
            throw e;
        }
        fail("a refused call succeeded");
        return null;
    }
}
