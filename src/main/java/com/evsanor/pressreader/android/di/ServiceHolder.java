/*
 * Keeps one static AppInjector shared through the singleton instance; getService returns null
 * until setService runs.
 */
package com.evsanor.pressreader.android.di;

public final class ServiceHolder {
  private static AppInjector service;
  public static final ServiceHolder instance = new ServiceHolder();

  private ServiceHolder() {
  }

  public final AppInjector getService() {
    return service;
  }

  public final void setService(AppInjector service) {
    ServiceHolder.service = service;
  }
}
