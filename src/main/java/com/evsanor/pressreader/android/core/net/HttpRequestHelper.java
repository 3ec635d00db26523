/*
 * Sends XML requests by HTTP POST and parses the XML reply, either through android.sax listeners
 * registered in the constructor or into an XmlNode tree, recording the error code, error message,
 * device activations and user name on the instance. Base server URLs live in a static map keyed by
 * a mode name that init fills, and a selector translates the chosen URL and may let a failed
 * request repeat on another server. Commands found in any reply go into one static list shared by
 * every instance and thread, guarded by locking on that list. A ReloadCatalog command makes a
 * finished request force a catalog update check. init must run before any instance is built, and
 * callers configure an instance with chained setters before calling a request method.
 */
package com.evsanor.pressreader.android.core.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.sax.TextElementListener;
import android.text.TextUtils;
import android.util.Xml;

import com.evsanor.pressreader.android.AtomicFlag;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Optional;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.CatalogRegistry;
import com.evsanor.pressreader.android.core.catalog.LanguageInfo;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.events.ServiceIdKey;
import com.evsanor.pressreader.android.core.events.ServiceIdWrapper;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.exception.DeviceLimitException;
import com.evsanor.pressreader.android.core.net.exception.ResponseException;
import com.evsanor.pressreader.android.devicemanagement.model.AccountDevice;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;
import com.evsanor.pressreader.android.util.xml.XmlNode;
import com.evsanor.pressreader.android.network.appinfo.TextTranslator;

import com.google.android.gms.common.wrappers.InstantApps;
import com.google.android.gms.security.ProviderInstaller;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * Static fields are shared by every instance; instance fields hold the request type, the body
 * settings and whatever the last request made with this object parsed.
 */
public class HttpRequestHelper {
    /**
     * Chosen once per process in the static block; getUrl waits on its monitor while it reports
     * running, and its translate result is the URL actually used.
     */
    private static final TextTranslator serverSelector;
    /**
     * Maps a mode name to a base URL; filled only by init and read without locking.
     */
    private static final HashMap<String, String> servers;
    /**
     * Every access in this class locks on the list itself; getCommands hands out a copy rather
     * than the list.
     */
    private static final List<Command> commands;
    /**
     * A key into servers; a mode that was never registered makes servers.get return null.
     */
    private static String serverMode;
    /**
     * Set by init; the constructor unboxes it, so constructing before init fails.
     */
    private static Boolean instantApp;
    /**
     * Written into the request element's type attribute; the value "get-titles" also selects the
     * streaming parse path in performRequest.
     */
    private final String requestType;
    private final boolean useModelParser;
    /**
     * Inserted inside the request element after the optional authentication block; empty by
     * default.
     */
    private String extraContent = "";
    /**
     * When true and a service is passed, the authentication block is prepended and an inactive
     * service is rejected.
     */
    private boolean requireService = true;
    private boolean includeClientInfo = true;
    /**
     * Zero means success; a nonzero value after the exchange selects the error branch in
     * performRequest.
     */
    private int errorCode;
    private String errorMessage;
    /**
     * Filled by addDevice for each activation element and handed to DeviceLimitException on codes
     * 201 and 202.
     */
    private ArrayList<AccountDevice> devices = new ArrayList<>();
    private String userName = null;

    static {
        // The flag is read only at class load, so later changes to it do not swap the selector.
        serverSelector = AtomicFlag.active.get() ? new LocalDeliveryQueueServer() : new PRHostResolver();
        servers = new HashMap<>();
        commands = new LinkedList<>();
    }
    /**
     * rootElement and responseElement are set only on the sax path, modelParser only on the model
     * path; the unused ones stay null.
     */
    private RootElement rootElement;
    private Element responseElement;
    private XmlNode responseNode;
    private XmlNode modelParser;

    /**
     * Uses the sax parser with the default response listeners attached.
     */
    public HttpRequestHelper(String requestType) {
        this(requestType, false, false);
    }

    /**
     * Throws for instant apps or an empty request type. With skipResponseListeners the response
     * element gets no listeners, so a caller can attach its own through getResponseElement and
     * errorCode keeps its initial zero.
     */
    public HttpRequestHelper(String requestType, boolean skipResponseListeners, boolean useModelParser) {
        if (instantApp) throw new RuntimeException("Not supported for instant apps");

        if (TextUtils.isEmpty(requestType)) throw new NullPointerException();
        this.requestType = requestType;
        this.useModelParser = useModelParser;

        if (useModelParser) {
            modelParser = new XmlNode();
        } else {
            rootElement = new RootElement("nd");
            Element command = rootElement.getChild("command");
            // Carries the Command being built from the start listener to the data listener, so
            // each data text lands on the most recently started command.
            final MutableRef<Command> ref = new MutableRef();
            command.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    ref.value = new Command();
                    // An empty or unknown name leaves the default Action type.
                    ref.value.setTypeFromName(attributes.getValue("name"));
                    // The list is static and may be touched by other requests at the same time.
                    synchronized (commands) {
                        commands.add(ref.value);
                    }
                }
            });
            command.getChild("data").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    ref.value.setData(body);
                }
            });

            responseElement = rootElement.getChild("response");
            if (!skipResponseListeners) {
                responseElement.setStartElementListener(new StartElementListener() {
                    @Override
                    public void start(final Attributes attributes) {
                        // Cleared at every response start so values from an earlier request on
                        // this instance do not carry over.
                        errorCode = 0;
                        errorMessage = null;
                        devices.clear();
                    }
                });
                responseElement.getChild("error-code").setEndTextElementListener(
                        new EndTextElementListener() {
                            @Override
                            public void end(String body) {
                                // The element text must be a decimal integer.
                                errorCode = Integer.parseInt(body);
                            }
                        });
                responseElement.getChild("error-message").setEndTextElementListener(
                        new EndTextElementListener() {
                            @Override
                            public void end(String body) {
                                errorMessage = body;
                            }
                        });
                // Each activation element becomes one AccountDevice built from its attributes.
                responseElement.getChild("user-activations").getChild("activation").setStartElementListener(HttpRequestHelper.this::addDevice);
                // Only the end callback matters; the start callback is required by the interface.
                responseElement.getChild("user-activations").getChild("user-name").setTextElementListener(new TextElementListener() {
                    @Override
                    public void start(final Attributes attributes) {
                    }

                    @Override
                    public void end(String body) {
                        userName = body;
                    }
                });
            }
        }

    }

    /**
     * Restores the mode that init registers for the main server URL.
     */
    public static void resetServer() {
        HttpRequestHelper.setServer("Productive");
    }

    /**
     * Uses one timeout for both connecting and reading.
     */
    private void sendRequest(Service service, String overrideUrl, int timeoutMs) {
        performRequest(service, overrideUrl, timeoutMs, timeoutMs);
    }

    public static void setServer(String serverMode) {
        HttpRequestHelper.serverMode = serverMode;
    }

    /**
     * Locks on the class; used only after a connection failure to decide whether a retry on
     * another server is possible.
     */
    private static synchronized boolean canSwitchServer() {
        return serverSelector.isReady();
    }

    /**
     * Locale.US keeps the %d client number in ASCII digits. Name and subscriber id are escaped,
     * while the activation number and extra go in as given; extra lands just before the closing
     * authentication tag.
     */
    private String buildAuthXml(Service service, String extra) {
        return String.format(Locale.US, "<service-name>%s</service-name><authentication><user-name>%s</user-name>" +
                        "<activation-number>%s</activation-number>" +
                        "<client-number>%d</client-number>" +
                        "%s</authentication>",
                escape(service.getName()), escape(service.getSubscriberId()), service.getActivationNumber(),
                AppContainer.peekInstance().getSettings().hashCodeOfDeviceId(), extra);
    }

    /**
     * Sets up a GET with 30 second timeouts and redirects followed; no connection is made until
     * the response code or stream is requested, and any failure is rethrown unchanged.
     */
    private static HttpURLConnection openConnection2(String urlString) throws MalformedURLException, ProtocolException {
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("GET");
            return urlConnection;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns true only for HTTP 200 with the body fully copied. Any other status or any exception
     * deletes the target file, logs if it was an exception, and returns false; the service's
     * last-updated mark moves only on success.
     */
    public static boolean downloadFile(Service service, String url, File file) {
        InputStream is = null;
        HttpURLConnection urlConnection = null;
        boolean success = false;
        try {
            urlConnection = openConnection2(url);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = urlConnection.getInputStream();
                StreamUtils.copyToFile(is, file.getAbsolutePath());
                if (service != null) {
                    service.updateLastUpdated();
                }
                success = true;
            }

            // The finally block still runs after this return, closing the stream and
            // disconnecting.
            return success;
        } catch (Throwable e) {
            Logger.error("HttpRequestHelper", "downloadContent failed from " + url);
            Logger.exception("HttpRequestHelper", e);
        } finally {
            if (!success) {
                file.delete();
            }

            StreamUtils.closeQuietly(is);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return success;
    }

    /**
     * A copy lets callers loop over it and call removeCommand without a concurrent modification
     * error.
     */
    public static List<Command> getCommands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /**
     * Streams a GET response into the handler. Reading and parsing errors are logged and
     * swallowed, so only failures from openConnection2 reach the caller.
     */
    public static void getContent(String url, ContentHandler contentHandler) throws MalformedURLException, ProtocolException {
        HttpURLConnection urlConnection = openConnection2(url);

        InputStream is = null;
        try {
            is = urlConnection.getInputStream();
            // In debug mode the whole body is buffered so it can be logged, then parsed from the
            // string.
            if (AppContainer.peekInstance().getUserProvider().isDebugMode()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                StringBuilder content = new StringBuilder();

                String line;
                while ((line = in.readLine()) != null) {
                    // readLine drops line terminators, so text that spans lines is joined with no
                    // separator.
                    content.append(line);
                }

                String body = content.toString();
                Logger.debug("HttpRequestHelper", url + "->\n" + body);

                Xml.parse(body, contentHandler);
            } else Xml.parse(is, Xml.Encoding.UTF_8, contentHandler);
        } catch (Exception e) {
            Logger.error("HttpRequestHelper", "getContent failed from " + url);
            Logger.exception("HttpRequestHelper", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }
    }

    /**
     * For example, with requireService true and a service given, the result is the authentication
     * XML followed by extraContent; otherwise it is extraContent alone.
     */
    private String getExtraContent(Service service) {
        return requireService && service != null ? this.buildAuthXml(service, "") + this.extraContent : this.extraContent;
    }

    /**
     * Returns a format string that still has two %s slots for the request type and body. In the
     * client-info version the %%s sequences survive this first format as %s; the short version
     * already contains plain %s.
     */
    private String buildEnvelope() {
        String defaultService = AppContainer.peekInstance().getSettings().getServiceName();
        AppConfig.AppMode mode = AppContainer.peekInstance().getCoreServices().getAppMode();

        return includeClientInfo ? String.format("<?xml version='1.0' encoding='UTF-8'?><nd version='1.0'><client-info><software>PRAndroid</software><version>%s</version><app-version>%s</app-version>" +
                        "<client-type>PC</client-type><client-subtype>%s</client-subtype><system-manufacturer>%s</system-manufacturer>" +
                        "<system-model>%s</system-model><system-platform>%s</system-platform><installkey1>%s</installkey1>" +
                        "<client-locale-language>%s</client-locale-language><client-locale-country>%s</client-locale-country>" +
                        "<client-locale-variant>%s</client-locale-variant><application-id>%s</application-id><default-service-name>%s</default-service-name>" +
                        "<device-token>%s</device-token>" +
                        "</client-info><request id='0' type='%%s'>%%s</request></nd>",
                escape(mode.isSdkMode() ? AppContainer.peekInstance().getSettings().getClientVersion() : AppContainer.peekInstance().getSettings().getVersionName()),
                escape(AppContainer.peekInstance().getSettings().getVersionName()),
                escape(DisplayUtils.isTablet() ? "AndroidTablet" : "AndroidPhone"),
                escape(AppContainer.peekInstance().getSettings().getManufacturer()),
                escape(AppContainer.peekInstance().getSettings().getModel()),
                escape(AppContainer.peekInstance().getSettings().getOsVersion()),
                escape(AppContainer.peekInstance().getSettings().getAffiliation()),
                escape(LanguageInfo.normalizeLanguage(Locale.getDefault().getLanguage())),
                escape(Locale.getDefault().getCountry()),
                escape(Locale.getDefault().getVariant()),
                escape(AppContainer.peekInstance().getAppContext().getPackageName()),
                escape(defaultService),
                escape(AppContainer.peekInstance().getUserProvider().getPushId())) : "<?xml version='1.0' encoding='UTF-8'?><nd version='1.0'><request id='0' type='%s'>%s</request></nd>";
    }

    /**
     * Gives the base URL for the current mode without passing it through the selector.
     */
    static String getServerUrl() {
        return servers.get(serverMode);
    }

    /**
     * A service's own non-empty URL always wins. Otherwise the thread waits on the selector's
     * monitor in slices of up to 60 seconds while it is running; an interrupt is caught and the
     * loop checks again.
     */
    public static String getUrl(Service service) {
        if (service != null && !TextUtils.isEmpty(service.getUrl())) {
            return service.getUrl();
        } else {
            // Wait until the server selector has finished its work
            synchronized (serverSelector) {
                while (serverSelector.isRunning()) {
                    try {
                        serverSelector.wait(60000L);
                    } catch (InterruptedException ex) {
                    }
                }
            }

            return serverSelector.translate(servers.get(serverMode));
        }
    }

    /**
     * Order follows HashMap iteration, not the order init registered the modes.
     */
    public static String[] getServerNames() {
        String[] result = new String[servers.size()];
        int i = 0;
        for (String key : servers.keySet()) {
            result[i++] = key;
        }

        return result;
    }

    /**
     * Returns false at once for an empty list, otherwise true at the first command whose type
     * equals the argument.
     */
    public static boolean hasCommand(Command.CommandType type) {
        synchronized (commands) {
            Iterator<Command> i = commands.iterator();

            Command c;
            do {
                if (!i.hasNext()) {
                    return false;
                }

                c = i.next();
            } while (!c.type.equals(type));

            return true;
        }
    }

    /**
     * Null and empty strings are returned as they are; others get HTML entity encoding for markup
     * characters.
     */
    private String escape(String src) {
        return !TextUtils.isEmpty(src) ? TextUtils.htmlEncode(src) : src;
    }

    /**
     * Registers four modes, the productive URL from string resources and the rest as relative
     * paths the selector translates. A stored debug flag can pick another mode, defaulting to
     * Productive.
     */
    public static void init(Context context) {
        instantApp = InstantApps.isInstantApp(context);
        servers.put("Productive", context.getString( StringIds.productive_server_url ));
        servers.put("test/dq", "test/dq/services");
        servers.put("test/andriip", "test/andriip-dq/services");
        servers.put("test/qa", "test/qa/services");
        setServer("Productive");

        SharedPreferences sp = context.getSharedPreferences(AppConfig.databaseName, Context.MODE_PRIVATE);
        if (sp.getBoolean("debug_mode", false)) {
            setServer(sp.getString("debug_mode.server_mode", "Productive"));
        }

        try {
            // Fall back to the provider installer when TLS is unavailable
            SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException ex) {

            try {
                // A failure here is logged and init still completes.
                ProviderInstaller.installIfNeeded(context);
            } catch (Exception e2) {
                Logger.warnException("ProviderInstaller", e2);
            }

        }
    }

    /**
     * Both timestamp attributes must be present and integral, or parseInt throws
     * NumberFormatException.
     */
    private void addDevice(final Attributes attributes) {
        AccountDevice device = new AccountDevice(attributes.getValue("activation-number"),
                attributes.getValue("client-number"), attributes.getValue("client-name"), Integer.parseInt(attributes.getValue("last-active-at")), Integer.parseInt(attributes.getValue("created-at")));
        devices.add(device);
    }

    /**
     * Works on a snapshot, removes only the first ReloadCatalog command and forces one catalog
     * check; commands come from the shared list, so they may have arrived on another request.
     */
    private void handleReloadCatalog(Service service) {
        for (final Command command : getCommands()) {
            if (Command.CommandType.ReloadCatalog.equals(command.getType())) {
                removeCommand(command);
                CatalogRegistry.getCatalog(service).checkForUpdates(true);
                return;
            }
        }
    }

    /**
     * Reads only the root's direct children. A command's data is the first child's text, and the
     * error fields are assigned only when their elements exist.
     */
    private void parseModelResponse() {
        for (XmlNode node : modelParser.getChildren()) {
            if (node.getName().equals("command")) {
                Command c = new Command();
                c.setTypeFromName(node.getAttribute("name"));
                c.setData(node.getChildAt(0).getText());

                synchronized (commands) {
                    commands.add(c);
                }
            } else if (node.getName().equals("response")) {
                responseNode = node;
                if (responseNode.hasChild("error-code"))
                    errorCode = Integer.parseInt(responseNode.getChild("error-code").getText());
                if (responseNode.hasChild("error-message"))
                    errorMessage = responseNode.getChild("error-message").getText();
            }
        }
    }

    public static void removeCommand(Command command) {
        synchronized (commands) {
            commands.remove(command);
        }
    }

    /**
     * Uses the selected server and 30 second timeouts.
     */
    public void request(Service service) {
        this.requestWithUrl(service, null);
    }

    public void requestWithTimeout(Service service, int timeoutMs) {
        sendRequest(service, null, timeoutMs);
    }

    public void requestWithUrl(Service service, String overrideUrl) {
        sendRequest(service, overrideUrl, 30000);
    }

    /**
     * Runs request on the io scheduler; the node comes from getModelResponse, which is set only on
     * the model-parser path, and any exception from request fails the Single.
     */
    public Single<Optional<XmlNode>> requestAsync(final Service service) {
        return Single.fromCallable(new Callable<Optional<XmlNode>>() {
            @Override
            public Optional<XmlNode> call() {
                request(service);
                return Optional.of(getModelResponse());
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Sends one request and applies the reply to this instance and the service. Any Throwable,
     * checked or not, leaves through rethrow unchanged.
     */
    public void performRequest(Service service, String overrideUrl, int connectTimeoutMs, int readTimeoutMs) {
        try {
            // Tags this thread's socket traffic with 1 for TrafficStats accounting.
            TrafficStats.setThreadStatsTag(1);
            if (!NetworkMonitor.isNetworkConnected()) throw new IOException("No network connection");

            // An inactive service is rejected only while requireService is true.
            if (requireService && service != null && !service.isActive()) {
                throw new IllegalArgumentException("Service is not valid");
            }

            // An override URL bypasses both the service URL and the selector, and also blocks the
            // server-switch retry below.
            String url = TextUtils.isEmpty(overrideUrl) ? getUrl(service) : overrideUrl;
            URL u = new URL(url);
            HttpURLConnection urlConnection = null;
            InputStream is = null;

            try {
                urlConnection = (HttpURLConnection) u.openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                // Output must be enabled before getOutputStream is called for the POST body.
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(connectTimeoutMs);
                urlConnection.setReadTimeout(readTimeoutMs);

                urlConnection.setRequestProperty("User-Agent", AppContainer.peekInstance().getSettings().getUserAgent());

                String requestString;
                // Closing the writer flushes the body before the response is read.
                try (OutputStream os = urlConnection.getOutputStream();
                     OutputStreamWriter out = new OutputStreamWriter(os, "UTF-8")) {
                    // For example, type "get-titles" with an empty body fills the slots as
                    // type='get-titles' with nothing inside the request element.
                    requestString = String.format(buildEnvelope(), requestType, getExtraContent(service));
                    out.write(requestString);
                }

                Logger.debug("HttpRequestHelper", requestType + "@" + url + " [RQ]: " + requestString);

                // Times the wait from the written request to the fully read reply, for the log
                // line below.
                long timestamp = System.currentTimeMillis();
                is = urlConnection.getInputStream();
                // Outside debug mode, get-titles streams straight into the parser; every other
                // type is read whole into a string so it can be logged.
                if ("get-titles".equals(requestType) && !AppContainer.peekInstance().getUserProvider().isDebugMode()) {
                    if (useModelParser) {
                        modelParser.parseStream(is);
                        parseModelResponse();
                    } else {
                        Xml.parse(is, Xml.Encoding.UTF_8, rootElement.getContentHandler());
                    }
                } else {
                    String responseString;
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(is))) {
                        StringBuilder content = new StringBuilder();
                        String line;
                        while ((line = in.readLine()) != null) {
                            content.append(line);
                        }

                        responseString = content.toString();
                    }
                    // Also logs the value of the response's wc header.
                    Logger.info("HttpRequestHelper", requestType + "@" + url + " (wc:" + urlConnection.getHeaderFields()
                            .get("wc") + "), " + (System.currentTimeMillis() - timestamp) + "ms, [RS]: " + responseString);
                    if (useModelParser) {
                        modelParser.parseString(responseString);
                        parseModelResponse();
                    } else {
                        Xml.parse(responseString, rootElement.getContentHandler());
                    }
                }

                // After a completed exchange the service is marked updated and active in both
                // branches; only a previously inactive service with code zero and requireService
                // set also forces a subscription refresh.
                if (service != null) {
                    service.updateLastUpdated();
                    if (errorCode == 0 && !service.isActive() && requireService) {
                        service.setActive(true);
                        AppContainer.peekInstance().getSubscriptionsProvider().forceRefresh();
                    } else {
                        service.setActive(true);
                    }
                }
            } catch (SocketTimeoutException | SSLException | ConnectException de) {
                if (TextUtils.isEmpty(overrideUrl) && HttpRequestHelper.canSwitchServer()) {
                    // The selector moves on to another server; repeat the request there
                    Logger.warning("HttpRequestHelper", "Switching server to " + serverSelector.translate(servers.get(serverMode)) + ", Reason: " + de.getMessage());
                    performRequest(service, overrideUrl, connectTimeoutMs, readTimeoutMs);
                    return;
                } else {
                    throw de;
                }
            } catch (FileNotFoundException ex) {
                Logger.error("HttpRequestHelper", requestType + "@" + url + " (wc:" + urlConnection.getHeaderFields().get("wc") + "), [RS]: " + urlConnection.getResponseCode() + "\n" + StreamUtils.readStream(urlConnection.getErrorStream()).toString());
                throw ex;
            } finally {
                // Runs on every path, including before a retry returns, so each attempt releases
                // its own stream and connection.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // For example, code 206 on a non-device-account service posts ServiceIdKey and returns
            // quietly. Code 204 on a device account posts ServiceIdWrapper and falls through to
            // the reload check, 201 or 202 throws DeviceLimitException, and any other nonzero code
            // throws ResponseException.
            if (this.errorCode != 0) {
                Logger.error("HttpRequestHelper", this.errorMessage + " (" + errorCode + ") on " + requestType);

                if (service != null && !service.isDeviceAccount() && (errorCode == 203 || errorCode == 204 || errorCode == 206)) {
                    RxBus.getInstance().post(new ServiceIdKey(service));
                    handleReloadCatalog(service);
                    return;
                }
                if (errorCode == 204) {
                    if (service != null) {
                        RxBus.getInstance().post(new ServiceIdWrapper(service));
                    }
                } else if (errorCode == 201 || errorCode == 202) {
                    throw new DeviceLimitException(errorCode, errorMessage, devices, userName);
                } else {
                    throw new ResponseException(this.errorCode, errorMessage);
                }
            }

            // Reached on success and on a 204 that did not return early.
            handleReloadCatalog(service);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Setters return this so calls can be chained before a request method.
     */
    public HttpRequestHelper setRequireService(boolean require) {
        requireService = require;
        return this;
    }

    public HttpRequestHelper setIncludeClientInfo(boolean include) {
        includeClientInfo = include;
        return this;
    }

    /**
     * Clears requireService so getExtraContent adds no second authentication block; pre goes
     * inside the authentication element, post after it, replacing any earlier extra content.
     */
    public HttpRequestHelper setAuthenticatedExtra(Service service, String pre, String post) {
        requireService = false;
        extraContent = buildAuthXml(service, pre) + post;
        return this;
    }

    /**
     * Each key becomes an element holding the escaped string form of its value, for example key
     * page with value 3 gives <page>3</page> and a null value gives the text null. Keys are not
     * escaped and earlier extra content is replaced.
     */
    public HttpRequestHelper setExtraBundle(Bundle bundle) {
        StringBuilder extra = new StringBuilder();
        for (String key : bundle.keySet()) {
            extra.append(String.format("<%1$s>%2$s</%1$s>", key, escape(String.format("%s", bundle.get(key)))));
        }

        this.extraContent = extra.toString();
        return this;
    }

    /**
     * Stored as given, with no escaping.
     */
    public HttpRequestHelper setExtraContent(String extra) {
        extraContent = extra;
        return this;
    }

    /**
     * Hashes the URL joined with the exact body a request would send; getUrl may block while the
     * selector is running.
     */
    public String buildSignedBody(Service service) {
        String body = String.format(this.buildEnvelope(), this.requestType, this.getExtraContent(service));
        return StreamUtils.hash(getUrl(service) + body);
    }

    /**
     * Null on the model-parser path; otherwise callers may attach listeners here before
     * requesting.
     */
    public Element getResponseElement() {
        return responseElement;
    }

    /**
     * Null until a model-parser reply containing a response element has been parsed.
     */
    public XmlNode getModelResponse() {
        return responseNode;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generics are erased, so the cast does nothing at run time and the original Throwable is
        // thrown as is; the RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }

    /**
     * A server-issued command from a reply; the type starts as Action and the data holds the text
     * of its data child.
     */
    public static class Command {
        private CommandType type;
        private String data;

        public Command() {
            type = CommandType.Action;
        }

        public String getData() {
            return data;
        }

        public CommandType getType() {
            return type;
        }

        public void setData(String data) {
            this.data = data;
        }

        /**
         * Matching ignores case, and both reload_catalog and ReloadCatalog select ReloadCatalog;
         * empty or unknown names keep the current type.
         */
        void setTypeFromName(String typeName) {
            if (!TextUtils.isEmpty(typeName)) {
                if ("Alert".equalsIgnoreCase(typeName)) {
                    type = CommandType.Alert;
                } else if ("Action".equalsIgnoreCase(typeName)) {
                    type = CommandType.Action;
                } else if ("reload_catalog".equalsIgnoreCase(typeName) || "ReloadCatalog".equalsIgnoreCase(typeName)) {
                    type = CommandType.ReloadCatalog;
                }

            }
        }

        public enum CommandType {
            Alert,
            ReloadCatalog,
            Action
        }
    }
}
