/*
 * Fills resource categories with base URLs by parsing a get-base-urls XML document with
 * android.sax listeners. bindServiceListeners wires the parser: each service element selects a
 * category by its name attribute and resets its version and URLs, and each url child appends a URL
 * and posts a ResourceEvent. fetchBaseUrl binds to a private one-entry map. refreshBaseUrls fills
 * the shared ResourceCategory.registry from the first service whose request succeeds. It falls
 * back to the XML bundled in assets when there is no network, when that is forced, or when every
 * service failed.
 */
package com.evsanor.pressreader.android.core.net;

import android.content.Context;
import android.sax.Element;
import android.sax.RootElement;
import android.text.TextUtils;
import android.util.Xml;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.events.ResourceEvent;
import com.evsanor.pressreader.android.core.resources.ResourceCategory;
import com.evsanor.pressreader.android.core.servicedb.ServiceDao;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseUrlLoader {

    /**
     * Uses a fresh OnlineViewResource held only in a local map, so the shared registry is
     * untouched. The listeners are bound before request is called because parsing happens during
     * the request.
     */
    public static String fetchBaseUrl(Service service) {
        ResourceCategory onlineView = new ResourceCategory.OnlineViewResource();

        Map<String, ResourceCategory> resources = new HashMap<>();
        resources.put(onlineView.name, onlineView);

        HttpRequestHelper helper = new HttpRequestHelper("get-base-urls").setRequireService(false);
        bindServiceListeners(resources, helper.getResponseElement());

        helper.request(service);

        return onlineView.getFirstUrl();
    }

    /**
     * Returns true only when a network request succeeded. Services are tried in order, and the
     * loop stops at the first one that does not throw. If all fail, bundled URLs are loaded first
     * and then the last exception is rethrown wrapped, so the caller sees the failure but still
     * has URLs in place. An empty service list loads the bundle and returns false without
     * throwing, as do offline or forced calls.
     */
    public static boolean refreshBaseUrls(Context context, boolean forceLoadFromAssets) {
        boolean ok = false;

        if (!forceLoadFromAssets && NetworkMonitor.isNetworkConnected()) {
            Throwable savedEx = null;

            // Fall back to the account's services when none are stored
            List<Service> services = AppContainer.peekInstance().getSubscriptionsProvider().getFilteredServices(true);
            if (services.isEmpty()) {
                services = AppContainer.peekInstance().getSubscriptionsProvider().sortWithCurrentFirst(new ArrayList<>(AppContainer.peekInstance().getAccount().getAllServices()), AppContainer.peekInstance().getAccount().getDefaultService());
            }

            for (Service service : services) {
                try {
                    HttpRequestHelper helper = new HttpRequestHelper(
                            "get-base-urls").setRequireService(false);
                    bindServiceListeners(ResourceCategory.registry,
                            helper.getResponseElement());
                    helper.request(service);
                    // Guards against a null onlineView in the registry. Only a non-empty URL that
                    // differs from the stored account id is written to the service and persisted,
                    // so an unchanged value causes no database update.
                    String onlineViewUrl = ResourceCategory.onlineView == null ? null : ResourceCategory.onlineView.getFirstUrl();
                    if (!TextUtils.isEmpty(onlineViewUrl) && !onlineViewUrl.equals(service.getAccountId())) {
                        service.setAccountId(onlineViewUrl);
                        ServiceDao.updateService(service);
                    }
                    ok = true;
                    break;
                }
                catch (Throwable _ex) {
                    savedEx = _ex;
                    _ex.printStackTrace();
                }
            }

            if (!ok) {
                loadBundledBaseUrls(context);
                if (savedEx != null) {
                    throw new RuntimeException(savedEx);
                }
            }
        } else {
            loadBundledBaseUrls(context);
        }

        return ok;
    }

    /**
     * Both listeners share serviceRef. The start listener sets it to the matching category, or to
     * null for an unknown name, and the url listener reads it, so URLs under an unknown service
     * are dropped. A missing version attribute is stored as an empty string.
     */
    private static void bindServiceListeners(Map<String, ResourceCategory> resources, Element root) {

        final MutableRef<ResourceCategory> serviceRef = new MutableRef<>();

        Element serviceElement = root.getChild("service");
        serviceElement.setStartElementListener(attr -> {
            String name = attr.getValue("name");
            String version = attr.getValue("version");

            serviceRef.value = resources.get(name);
            if (serviceRef.value != null) {
                serviceRef.value.latestVersion = version != null ? version : "";
                serviceRef.value.clearUrls();
            }
        });
        Element urlElement = serviceElement.getChild("url");
        urlElement.setEndTextElementListener(body -> {
            // Empty url bodies are skipped. One event is posted per URL added, so a service with
            // three URLs posts three events.
            if (!TextUtils.isEmpty(body) && serviceRef.value != null) {
                serviceRef.value.addUrl(body);
                RxBus.getInstance().post(new ResourceEvent(serviceRef.value.name));
            }
        });
    }

    /**
     * Parses resources/get-base-urls.xml from the assets, rooted at nd with a response child,
     * where the same listeners are attached. Any failure, including a missing asset, is swallowed,
     * which leaves whatever the parser had already applied.
     */
    public static void loadBundledBaseUrls(Context context) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("resources/get-base-urls.xml");
            RootElement root = new RootElement("nd");
            bindServiceListeners(ResourceCategory.registry, root
                    .getChild("response"));
            Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Throwable e) {
        }

        // Runs after the try so the stream is released whether or not parsing threw. It receives
        // null when opening the asset failed.
        StreamUtils.closeQuietly(inputStream);
    }
}
