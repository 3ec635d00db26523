package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.auth.conflict.AccountSettingsMigrator;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies an AccountSettingsMigrator by calling createAuthConfig on AppModule at every get().
 * Nothing is cached here.
 */
public final class AuthServiceProvider implements Factory<AccountSettingsMigrator> {
  private final AppModule component;

  public AuthServiceProvider(AppModule component) {
    this.component = component;
  }

  @Override
  public AccountSettingsMigrator get() {
    return provideAuthService(component);
  }

  public static AuthServiceProvider create(AppModule component) {
    return new AuthServiceProvider(component);
  }

  public static AccountSettingsMigrator provideAuthService(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.createAuthConfig());
  }
}
