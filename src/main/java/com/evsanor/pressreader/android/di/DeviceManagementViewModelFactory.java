package com.evsanor.pressreader.android.di;

import android.content.Context;

import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Nothing is cached here. Every get() fetches a fresh Context from contextProvider and calls
 * provideDeviceManagementViewModel again.
 */
public final class DeviceManagementViewModelFactory implements Factory<com.evsanor.pressreader.android.devicemanagement.DeviceManagementViewModel> {
  private final ContextModule module;
  private final Provider<Context> contextProvider;

  public DeviceManagementViewModelFactory(ContextModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  public static DeviceManagementViewModelFactory create(ContextModule module, Provider<Context> contextProvider) {
    return new DeviceManagementViewModelFactory(module, contextProvider);
  }

  /**
   * Static form of get(), usable without a factory instance. The result passes through Preconditions.checkNotNullFromProvides
   * before it is returned.
   */
  public static com.evsanor.pressreader.android.devicemanagement.DeviceManagementViewModel provideDeviceManagementViewModel(ContextModule instance, Context context){
    return Preconditions.checkNotNullFromProvides(instance.provideDeviceManagementViewModel(context));
  }

  @Override
  public com.evsanor.pressreader.android.devicemanagement.DeviceManagementViewModel get() {
    return provideDeviceManagementViewModel(module, contextProvider.get());
  }
}
