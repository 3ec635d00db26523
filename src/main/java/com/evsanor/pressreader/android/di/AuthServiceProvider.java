package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.auth.conflict.AccountSettingsMigrator;

/**
 * Supplies an AccountSettingsMigrator by calling createAuthConfig on AppModule at every get().
 * Nothing is cached here.
 */
public final class AuthServiceProvider implements f.b.d_2<AccountSettingsMigrator> {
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
    return f.b.g_2.d(instance.createAuthConfig());
  }
}
