/*
 * Assigns each injectable dependency of AuthorizationController through a static method, one field
 * per method. The methods write package-visible fields directly, which is why this class sits in
 * the same package. They can be called in any order and none checks for null.
 */
package com.evsanor.pressreader.android.core.auth;

import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

/**
 * Has no state of its own; each call overwrites the target field, including a value set by the
 * injection in the controller's constructor.
 */
public final class AuthorizationInjector {
    public static void injectAppConfig(AuthorizationController target, AppConfig networkState) {
        target.networkState = networkState;
    }

    public static void injectTrackerDispatcher(AuthorizationController target, TrackerDispatcher analytics) {
        target.analytics = analytics;
    }

    public static void injectDeviceIdentifier(AuthorizationController target, DeviceIdentifier settings) {
        target.settings = settings;
    }

    public static void injectServiceRepository(AuthorizationController target, ServiceRepository serviceManager) {
        target.serviceManager = serviceManager;
    }

    public static void injectAppSettings(AuthorizationController target, AppSettings authPreferences) {
        target.authPreferences = authPreferences;
    }

    public static void injectDeviceAuthorizationManager(AuthorizationController target, DeviceAuthorizationManager api) {
        target.api = api;
    }

    public static void injectScreenNavigator(AuthorizationController target, ScreenNavigator navigator) {
        target.navigator = navigator;
    }
}
