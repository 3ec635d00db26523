/*
 * Keeps a registry of ExternalSystem objects keyed by id and filters it against the remote client
 * config. Each load method requests the config and parses either ui.signIn or ui.manageAccount
 * externalSystems. It returns the registered systems named there, with their isPrimary flags
 * applied, or an empty map on any failure. getSystem and both dispatch methods reload the
 * manage-account list on each call and then act on it.
 */
package com.evsanor.pressreader.android.auth;

import io.reactivex.schedulers.Schedulers;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.net.ServiceContentClient;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.disposables.Disposable;
import io.reactivex.Single;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExternalSystemRepository {

    /**
     * LinkedHashMap keeps insertion order, so parsed results follow registry order, not config
     * order; the capacity of 3 is only a sizing hint.
     */
    private Map<String, ExternalSystem> systems = new LinkedHashMap<>(3);

    private Map<String, ExternalSystem> parseSignInSystems(JsonElement element) {
        // A missing "ui", "signIn" or "externalSystems" yields null from Gson and then a
        // NullPointerException, which the caller's onErrorReturn turns into an empty map.
        JsonObject jRootObject = element.getAsJsonObject();
        JsonArray jSystemsArray = jRootObject
                .getAsJsonObject("ui")
                .getAsJsonObject("signIn")
                .getAsJsonArray("externalSystems");
        return parseSystems(jSystemsArray);
    }

    private Map<String, ExternalSystem> parseManageAccountSystems(JsonElement element) {
        JsonObject jRootObject = element.getAsJsonObject();
        JsonArray jSystemsArray = jRootObject
                .getAsJsonObject("ui")
                .getAsJsonObject("manageAccount")
                .getAsJsonArray("externalSystems");
        return parseSystems(jSystemsArray);
    }

    private Map<String, ExternalSystem> parseSystems(JsonArray externalSystems) {
        // Two passes: the first maps each config name to isPrimary, where a repeated name keeps
        // its last value; the second keeps only registered systems that appear in the config. For
        // example, registry {a,b,c} and config [c:true, a:false] give {a(false), c(true)}.
        // setPrimary changes the shared registry objects, so the flags reflect the most recent
        // parse.
        Map<String, ExternalSystem> systems = new LinkedHashMap<>(this.systems.size());
        Map<String, Boolean> primaryMap = new HashMap<>();
        for (JsonElement systemElement : externalSystems) {
            JsonObject systemObject = systemElement.getAsJsonObject();
            primaryMap.put(systemObject.get("name").getAsString(), systemObject.get("isPrimary").getAsBoolean());
        }

        for (ExternalSystem system : this.systems.values()) {
            if (primaryMap.containsKey(system.getId())) {
                system.setPrimary(primaryMap.get(system.getId()));
                systems.put(system.getId(), system);
            }
        }
        return systems;
    }

    public Single<ExternalSystem> getSystem(String providerId) {
        // An id missing from the map makes the mapper return null, which RxJava 2 reports as an
        // error rather than an empty result.
        return loadManageAccountSystems().map(systems -> systems.get(providerId));
    }

    public Collection<ExternalSystem> getSystems() {
        // Returns every registered system, whatever the config lists.
        return systems.values();
    }

    public Single<Map<String, ExternalSystem>> loadSignInSystems() {
        return ServiceContentClient.requestClientConfig()
                .observeOn(Schedulers.computation())
                .map(element -> parseSignInSystems(element))
                .onErrorReturn(throwable -> new HashMap<>(0))
                .observeOn(Schedulers.computation());
    }

    public Single<Map<String, ExternalSystem>> loadManageAccountSystems() {
        return ServiceContentClient.requestClientConfig()
                .observeOn(Schedulers.computation())
                .map(element -> parseManageAccountSystems(element))
                .onErrorReturn(throwable -> new HashMap<>(0))
                .observeOn(Schedulers.computation());
    }

    public boolean shouldShowExternalSystems() {
        // Reads only the feature flag; the config lists are not consulted.
        return AppContainer.peekInstance().getCoreServices().getFeatureFlags().isSocialSigninEnabled();
    }

    public Disposable dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the same result to every system in the manage-account list without filtering by
        // requestCode, on a computation thread; the returned Disposable lets the caller cancel the
        // load.
        return loadManageAccountSystems()
                .subscribe(systems -> {
                            for (ExternalSystem externalSystem : systems.values()) {
                                externalSystem.onActivityResult(requestCode, resultCode, data);
                            }
                        },
                        throwable -> throwable.printStackTrace());
    }

    public void dispatchPermissionResult(String permissions[], int[] grantResults) {
        // Works like dispatchActivityResult but returns no Disposable, so the load cannot be
        // cancelled.
        loadManageAccountSystems()
                .subscribe(systems -> {
                            for (ExternalSystem externalSystem : systems.values()) {
                                externalSystem.onRequestPermissionsResult(permissions, grantResults);
                            }
                        },
                        throwable -> throwable.printStackTrace());
    }
}
