/*
 * Dagger factory for DeviceAuthorizationManager. Each get() call pulls one instance from each of
 * the four providers and passes them to newInstance, which calls the constructor, so every call
 * yields a new manager.
 */
package com.evsanor.pressreader.android.core.auth;

import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.auth.conflict.AccountSettingsMigrator;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceAuthorizationManagerFactory implements Factory<DeviceAuthorizationManager> {
    private final Provider<AppSettings> userProvider;
    private final Provider<DeviceIdentifier> credentialsProvider;
    private final Provider<ServiceRepository> repositoryProvider;
    private final Provider<AccountSettingsMigrator> sessionProvider;

    public DeviceAuthorizationManagerFactory(Provider<AppSettings> userProvider, Provider<DeviceIdentifier> credentialsProvider,
			Provider<ServiceRepository> repositoryProvider, Provider<AccountSettingsMigrator> sessionProvider) {
        this.userProvider = userProvider;
        this.credentialsProvider = credentialsProvider;
        this.repositoryProvider = repositoryProvider;
        this.sessionProvider = sessionProvider;
    }

    /**
     * Only wraps the four providers; no dependency is resolved until get() is called.
     */
    public static DeviceAuthorizationManagerFactory create(Provider<AppSettings> userProvider, Provider<DeviceIdentifier> credentialsProvider,
														   Provider<ServiceRepository> repositoryProvider, Provider<AccountSettingsMigrator> sessionProvider){
        return new DeviceAuthorizationManagerFactory(userProvider, credentialsProvider, repositoryProvider, sessionProvider);
    }

    /**
     * Builds a manager directly from ready dependencies, given in the constructor's argument
     * order: settings, device identifier, repository, migrator.
     */
    public static DeviceAuthorizationManager newInstance(AppSettings user, DeviceIdentifier credentials, ServiceRepository repository,
														 AccountSettingsMigrator sessionManager) {
        return new DeviceAuthorizationManager(user, credentials, repository, sessionManager);
    }

	@Override
	public DeviceAuthorizationManager get() {
		// Nothing is cached between calls, so each provider's own scoping decides whether
		// dependencies are shared between managers.
		return newInstance(userProvider.get(), credentialsProvider.get(),
				repositoryProvider.get(), sessionProvider.get());
	}
}
