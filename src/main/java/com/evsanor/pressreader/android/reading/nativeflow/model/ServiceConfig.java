/*
 * Holds the current service's image download URL and radio base URL, loaded from the service
 * config request and published through a static BehaviorSubject that replays the latest value to
 * new subscribers. refresh compares the account's current service with the loaded or in-flight one
 * and calls loadConfig when they differ or nothing exists yet; the result arrives on the main
 * thread, updates the subject and posts ServiceChangedEvent.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.events.ServicePair;
import com.evsanor.pressreader.android.core.net.ServiceContentClient;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.json.JsonHelper;

import io.reactivex.subjects.BehaviorSubject;

public class ServiceConfig {

    private static BehaviorSubject<ServiceConfig> current = BehaviorSubject.create();
    /**
     * loading and loadingName describe the request in flight, so refresh does not restart a load
     * for the same service.
     */
    private static boolean loading = false;
    private static String loadingName;
    private static CompositeDisposable subscriptions = new CompositeDisposable();

    static {
        // Runs on first use of the class: every service update (ServicePair, posted when a service
        // is added or reloaded) calls refresh, and one load starts right away.
        RxBus.getInstance().ofType(ServicePair.class).subscribe(pair -> refresh());
        refresh();
    }

    private String downloadUrl;
    private String radioBaseUrl;
    private String serviceUrl;

    private ServiceConfig() {
    }

    public synchronized static BehaviorSubject<ServiceConfig> getInstance() {
        return current;
    }

    private static void loadConfig(Service service) {
        loading = true;
        loadingName = service.getName();
        // Missing keys read as empty strings. Example: baseUrl "base" and providerId "XY" give
        // "basexy/".
        subscriptions.add(ServiceContentClient.requestConfig(service)
            .map(json -> {
                ServiceConfig config = new ServiceConfig();
                config.downloadUrl = JsonHelper.getString(json, "config.imageServer.download.url", "");
                config.radioBaseUrl =
                    JsonHelper.getString(json, "config.radio.baseUrl", "")
                        + JsonHelper.getString(json, "config.radio.providerId", "").toLowerCase() + "/";
                config.serviceUrl = service.getName();

                return config;
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                config -> {
                    loading = false;
                    current.onNext(config);
                    RxBus.getInstance().post(new ServiceChangedEvent());
                },
                throwable -> {
                    // On failure the previous config stays in the subject, and a later refresh can
                    // start again.
                    loading = false;
                }));
    }

    private static void refresh() {
        Service currentService = AppContainer.peekInstance().getAccount().getCurrentService();

        ServiceConfig config = current.getValue();

        boolean configCheck = config == null && !loading;
        // Example: config loaded for A, nothing loading, current service B: currentUrl is A and a
        // reload starts; if B is already loading, currentUrl is B and nothing happens.
        String currentUrl = loading ? loadingName : (config == null ? null : config.getServiceUrl());
        boolean serviceCheck = currentService != null && !currentService.name.equals(currentUrl);

        if (currentService != null && (configCheck || serviceCheck)) {
            // Disposes the previous request so its result can no longer overwrite the new one.
            subscriptions.clear();
            loadConfig(currentService);
        }
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getRadioBaseUrl() {
        return radioBaseUrl;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }
}
