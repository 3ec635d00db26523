/*
 * Supplies the Android Context by asking the given AppModule on every get call, and exposes that
 * same lookup as a static method for callers holding the module directly.
 */
package com.evsanor.pressreader.android.di;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextProvider implements Factory<Context> {
  private final AppModule component;

  public ContextProvider(AppModule component) {
    this.component = component;
  }

  @Override
  public Context get() {
    return provideContext(component);
  }

  public static ContextProvider create(AppModule component) {
    return new ContextProvider(component);
  }

  public static Context provideContext(AppModule instance) {
    // checkNotNullFromProvides throws NullPointerException when getContext returns null, so
    // callers never receive a null Context.
    return Preconditions.checkNotNullFromProvides(instance.getContext());
  }
}
