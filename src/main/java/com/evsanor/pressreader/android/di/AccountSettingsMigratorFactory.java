/*
 * Hands out the AccountSettingsMigrator that AppModule creates: create binds the factory to one
 * module, and get routes through the static provideAccountSettingsMigrator.
 */
package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.auth.conflict.AccountSettingsMigrator;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies an AccountSettingsMigrator by calling createAccountSettingsMigrator on AppModule at every get().
 * Nothing is cached here.
 */
public final class AccountSettingsMigratorFactory implements Factory<AccountSettingsMigrator> {
  private final AppModule component;

  /**
   * The module is kept as given, and no method on it runs until get.
   */
  public AccountSettingsMigratorFactory(AppModule component) {
    this.component = component;
  }

  @Override
  public AccountSettingsMigrator get() {
    return provideAccountSettingsMigrator(component);
  }

  public static AccountSettingsMigratorFactory create(AppModule component) {
    return new AccountSettingsMigratorFactory(component);
  }

  public static AccountSettingsMigrator provideAccountSettingsMigrator(AppModule instance) {
    // A null from createAccountSettingsMigrator throws NullPointerException here, so a null
    // migrator is never injected.
    return Preconditions.checkNotNullFromProvides(instance.createAccountSettingsMigrator());
  }
}
