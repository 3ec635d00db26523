/*
 * Supplies a RadioIssueParser from the module's createMapper and rejects a null result with
 * NullPointerException. Each get calls the module again; caching comes only from a caller wrapping
 * it in DoubleCheck.
 */
package com.evsanor.pressreader.android.di.component;

import com.evsanor.pressreader.android.radio.parser.RadioIssueParser;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideHelperFactory implements Factory<RadioIssueParser> {
  private final MapperModule module;

  public ProvideHelperFactory(MapperModule module) {
    this.module = module;
  }

  public static ProvideHelperFactory create(MapperModule module) {
    return new ProvideHelperFactory(module);
  }

  public static RadioIssueParser provideHelper(MapperModule module) {
    return Preconditions.checkNotNullFromProvides(module.createMapper());
  }

  @Override
  public RadioIssueParser get() {
    return provideHelper(module);
  }
}
