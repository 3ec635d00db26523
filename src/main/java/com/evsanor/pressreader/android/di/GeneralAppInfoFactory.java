/*
 * Provides GeneralAppInfo for injection, and each get runs the module method again with no caching
 * at this level.
 */
package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.network.appinfo.GeneralAppInfo;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies GeneralAppInfo from AppModule.createGeneralAppInfo; the module is its only dependency.
 */
public final class GeneralAppInfoFactory implements Factory<GeneralAppInfo> {
  private final AppModule module;

  public GeneralAppInfoFactory(AppModule module) {
    this.module = module;
  }

  public static GeneralAppInfoFactory create(AppModule module) {
    return new GeneralAppInfoFactory(module);
  }

  public static GeneralAppInfo provideGeneralAppInfo(AppModule module) {
    // A null from the module throws here, so consumers never receive null through this path.
    return Preconditions.checkNotNullFromProvides(module.createGeneralAppInfo());
  }

  @Override
  public GeneralAppInfo get() {
    return provideGeneralAppInfo(module);
  }
}
