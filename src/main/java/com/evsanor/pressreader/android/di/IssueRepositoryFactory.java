/*
 * Builds an IssueRepository by handing IssueRequests, an IssuesParser and an IapResponseParser to
 * AppModule.createNetworkRequestManager. create stores the module and the three providers, and get
 * pulls one value from each provider, in the order requests, issues parser, IAP parser, and passes
 * them with the module to the static provideInstance.
 */
package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.net.parser.IapResponseParser;
import com.evsanor.pressreader.android.core.net.parser.IssuesParser;
import com.evsanor.pressreader.android.core.net.repository.IssueRepository;
import com.evsanor.pressreader.android.core.net.injection.IssueRequests;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies IssueRepository from AppModule.createNetworkRequestManager, combining IssueRequests
 * with the issues and IAP parsers. Each get() resolves all three again.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class IssueRepositoryFactory implements Factory<IssueRepository> {
  // The module is what actually creates the repository; this factory only gathers its inputs.
  private final AppModule module;

  private final Provider<IssueRequests> issueRequestsProvider;

  private final Provider<IssuesParser> issuesParserProvider;

  private final Provider<IapResponseParser> iapResponseParserProvider;

  // The providers are stored without being called, so none of the repository's inputs exist until
  // get.
  public IssueRepositoryFactory(AppModule module, Provider<IssueRequests> issueRequestsProvider,
      Provider<IssuesParser> issuesParserProvider,
      Provider<IapResponseParser> iapResponseParserProvider) {
    this.module = module;
    this.issueRequestsProvider = issueRequestsProvider;
    this.issuesParserProvider = issuesParserProvider;
    this.iapResponseParserProvider = iapResponseParserProvider;
  }

  @Override
  public IssueRepository get() {
    // The argument order here must match the parameters of provideInstance, which follow those of
    // createNetworkRequestManager.
    return provideInstance(module, issueRequestsProvider.get(), issuesParserProvider.get(), iapResponseParserProvider.get());
  }

  public static IssueRepositoryFactory create(AppModule module,
      Provider<IssueRequests> issueRequestsProvider, Provider<IssuesParser> issuesParserProvider,
      Provider<IapResponseParser> iapResponseParserProvider) {
    return new IssueRepositoryFactory(module, issueRequestsProvider, issuesParserProvider, iapResponseParserProvider);
  }

  // AppComponentImpl.createClient calls this directly with a new IapResponseParser each time. A
  // null repository fails with NullPointerException.
  public static IssueRepository provideInstance(AppModule module,
      IssueRequests issueRequests, IssuesParser issuesParser,
      IapResponseParser iapResponseParser) {
    // The repository comes entirely from createNetworkRequestManager, and this method adds only
    // the null check.
    return Preconditions.checkNotNullFromProvides(module.createNetworkRequestManager(issueRequests, issuesParser, iapResponseParser));
  }
}
