/*
 * Obtains an access token for a Service in two network steps and caches both results in the shared
 * PoolHolder pool. requestAuthTicket sends a signed get-auth-ticket request and reads the ticket
 * and its expiration through SAX listeners. getToken builds a URL from that ticket with
 * ResourceCategory.onlineView.buildAuthUrl, fetches JSON and reads its Token field. The ticket is
 * cached under the signed request body and the token under the service's activation number; both
 * methods are synchronized on the class, and getTokenAsync runs getToken on the RxJava io
 * scheduler.
 */
package com.evsanor.pressreader.android.core.net;

import android.sax.EndTextElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.resources.ResourceCategory;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class AuthService {
    private static String getAuthTicket(Service service) {
        return requestAuthTicket(false, service);
    }

    /**
     * Returns the ticket text, or null when the request fails or the response has no auth-ticket
     * element; fromApi true skips the cache read but still stores a fresh ticket.
     */
    public static synchronized String requestAuthTicket(boolean fromApi, Service service) {
        final MutableRef<String> ticket = new MutableRef<>();
        // Default expiry of now plus one hour (3,600,000 ms), kept when the response has no
        // expiration-date or it fails to parse as GMT.
        final MutableRef<Long> expDate = new MutableRef<>(new Date().getTime() + 3600 * 1000);
        HttpRequestHelper req = new HttpRequestHelper("get-auth-ticket");
        // The signed body doubles as the cache key, so it must be built before the cache lookup.
        String body = req.buildSignedBody(service);
        String cache;

        if (!fromApi) {
            cache = (String) PoolHolder.pool.get(body);
            if (cache != null)
                return cache;
        }

        try {
            // Listeners must be attached before req.request, which parses the response and fires
            // them; the callback's body parameter is the element text, not the request body.
            req.getResponseElement().getChild("auth-ticket").setEndTextElementListener(new EndTextElementListener() {

                @Override
                public void end(String body) {
                    ticket.value = body;
                }
            });

            req.getResponseElement().getChild("expiration-date").setEndTextElementListener(new EndTextElementListener() {

                @Override
                public void end(String body) {
                   try {
                       SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                       dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                       expDate.value = dateFormat.parse(body).getTime();
                   }
                   catch (ParseException e) {
                       e.printStackTrace();
                   }
                }
            });

            req.request(service);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Null or empty tickets are never cached, so a failed request is tried again on the next
        // call.
        if (ticket.value != null && ticket.value.length() > 0)
            PoolHolder.pool.put(body, expDate.value, ticket.value);

        return ticket.value;
    }

    /**
     * Throws only for a null service, an empty ticket or an empty auth URL; a non-200 response,
     * I/O errors and bad JSON all return null instead.
     */
    public static synchronized String getToken(Service service) throws TokenRetrievalException {
        String token = null;

        if (service == null) {
            throw new TokenRetrievalException("Service is null");
        }

        token = (String) PoolHolder.pool.get(service.getActivationNumber());

        if (token != null)
            return token;

        String ticket = getAuthTicket(service);

        if (TextUtils.isEmpty(ticket)) {
            throw new TokenRetrievalException("Ticket is empty");
        }

        String tokenUri = ResourceCategory.onlineView.buildAuthUrl(service, ticket);
        if (TextUtils.isEmpty(tokenUri)) {
            throw new TokenRetrievalException("GetToken URI is empty");
        }

        try {
            URL url = new URL(tokenUri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            String userAgent = AppContainer.peekInstance().getSettings().getUserAgent();
            connection.setRequestProperty("User-Agent", userAgent);

            try {
                Logger.info("Auth Services", "auth [RQ]");
                if (connection.getResponseCode() != 200) {
                    Logger.error("Auth Services", "auth [RS]: Code:" + connection.getResponseCode()
                            +"(ws:"+connection.getHeaderFields().get("ws")+
                            "), Content: " + ApiRequest.readErrorStream(connection));
                    return null;
                }

                StringBuilder sb = new StringBuilder();
                try(BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }

                String json = sb.toString();
                JSONObject jObject = new JSONObject(json);
                // optString yields an empty string when Token is missing, hence the length check
                // before caching.
                token = jObject.optString("Token");
                // ExpiresIn is in seconds: 3600 stores an expiry of now + 3,600,000 ms, while a
                // missing value reads as 0 and gives an expiry of now.
                if (token != null && token.length() > 0)
                    PoolHolder.pool.put(service.getActivationNumber(), new Date().getTime() + jObject.optInt("ExpiresIn") * 1000, token);

                Logger.info("Auth Services", "auth [RS]: token received");
                return token;

            } finally {
                // Runs on every exit from the inner try, including the early null return on a
                // non-200 code.
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A TokenRetrievalException arrives as onError; a null result from getToken also ends in an
     * error, because RxJava 2 Single does not accept null values.
     */
    public static Single<String> getTokenAsync(final Service service) {
        return Single.fromCallable(() -> getToken(service)).subscribeOn(Schedulers.io());
    }

    public static class TokenRetrievalException extends Exception {
        TokenRetrievalException(String message) {
            super(message);
        }
    }

}
