/*
 * Supplies a ScreenNavigator by reading holder.getValue() on every get(), with no caching, and
 * turns a null value into a NullPointerException instead of returning it.
 */
package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.navigation.ScreenNavigator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ScreenNavigatorFactory implements Factory<ScreenNavigator> {
  private final ValueHolder holder;

  public ScreenNavigatorFactory(ValueHolder holder) {
    this.holder = holder;
  }

  @Override
  public ScreenNavigator get() {
    return provideInstance(holder);
  }

  public static ScreenNavigatorFactory create(ValueHolder holder) {
    return new ScreenNavigatorFactory(holder);
  }

  public static ScreenNavigator provideInstance(ValueHolder holder) {
    return Preconditions.checkNotNullFromProvides(holder.getValue());
  }
}
