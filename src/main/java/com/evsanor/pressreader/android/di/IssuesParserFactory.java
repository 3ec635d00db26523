/*
 * Provides the IssuesParser for injection, and each get calls the module method again with no
 * caching here.
 */
package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.net.parser.IssuesParser;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the IssuesParser from BillingModule.provideIssuesParser; the module is its only
 * dependency.
 */
public final class IssuesParserFactory implements Factory<IssuesParser> {
  private final BillingModule module;

  public IssuesParserFactory(BillingModule module) {
    this.module = module;
  }

  public static IssuesParserFactory create(BillingModule module) {
    return new IssuesParserFactory(module);
  }

  /**
   * A static entry point; when the module returns null it throws rather than returning null.
   */
  public static IssuesParser provideIssuesParser(BillingModule module) {
    return Preconditions.checkNotNullFromProvides(module.provideIssuesParser());
  }

  @Override
  public IssuesParser get() {
    return provideIssuesParser(module);
  }
}
