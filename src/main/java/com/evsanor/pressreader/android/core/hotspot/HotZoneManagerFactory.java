/*
 * Dagger factory that builds a HotZoneManager from six providers. Each get() resolves five of them
 * at that moment and constructs a new manager, so sharing one instance has to come from the
 * component that uses this factory. create() and newInstance() let callers build the factory or
 * the manager directly.
 */
package com.evsanor.pressreader.android.core.hotspot;

import android.content.Context;

import com.evsanor.pressreader.android.core.NotificationHelper;
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.RemoteConfigCache;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class HotZoneManagerFactory implements Factory<HotZoneManager> {
    /**
     * Providers are stored unresolved, and nothing is fetched from them until get().
     */
    private final Provider<Context> contextProvider;
    private final Provider<ServiceReachabilityChecker> appManagerProvider;
    private final Provider<AppConfig> settingsProvider;
    private final Provider<AppSettings> appPreferencesProvider;
    private final Provider<NotificationHelper> notifierProvider;
    private final Provider<RemoteConfigCache>  remoteConfigProvider;

    public HotZoneManagerFactory(Provider<Context> contextProvider, Provider<ServiceReachabilityChecker> appManagerProvider, Provider<AppConfig> settingsProvider, Provider<AppSettings> appPreferencesProvider, Provider<NotificationHelper> notifierProvider, Provider<RemoteConfigCache>  remoteConfigProvider) {
        this.contextProvider = contextProvider;
        this.appManagerProvider = appManagerProvider;
        this.settingsProvider = settingsProvider;
        this.appPreferencesProvider = appPreferencesProvider;
        this.notifierProvider = notifierProvider;
        this.remoteConfigProvider = remoteConfigProvider;
    }

    /**
     * Static entry point equivalent to the constructor.
     */
    public static HotZoneManagerFactory create(Provider<Context> contextProvider, Provider<ServiceReachabilityChecker> appManagerProvider, Provider<AppConfig> settingsProvider, Provider<AppSettings> appPreferencesProvider, Provider<NotificationHelper> notifierProvider, Provider<RemoteConfigCache>  remoteConfigProvider) {
        return new HotZoneManagerFactory(contextProvider, appManagerProvider, settingsProvider, appPreferencesProvider, notifierProvider, remoteConfigProvider);
    }

    /**
     * Builds the manager from already-resolved dependencies, taking remote config as a Lazy; get()
     * goes through this path.
     */
    public static HotZoneManager newInstance(Context context, ServiceReachabilityChecker appManager, AppConfig settings, AppSettings appPreferences, NotificationHelper notifier, Lazy<RemoteConfigCache> remoteConfig) {
        return new HotZoneManager(context, appManager, settings, appPreferences, notifier, remoteConfig);
    }

    /**
     * DoubleCheck.lazy calls the provider only on the first Lazy.get() and returns the cached
     * instance after that, so all of the manager's reads share one RemoteConfigCache.
     */
    @Override
	public HotZoneManager get() {
        // Unlike the other providers, remoteConfigProvider is not resolved here but passed through
        // DoubleCheck.lazy to match the Lazy<RemoteConfigCache> parameter. The manager calls get() on it each
        // time it reads a remote flag.
        return newInstance(contextProvider.get(), appManagerProvider.get(), settingsProvider.get(), appPreferencesProvider.get(), notifierProvider.get(), DoubleCheck.lazy(remoteConfigProvider));
	}
}
