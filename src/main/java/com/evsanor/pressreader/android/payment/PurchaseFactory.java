/*
 * Builds PaymentViewModel instances for Dagger injection from eight dependency providers. The
 * constructor or create stores the providers, and get resolves each one at call time. get then
 * hands the results to newInstance, which calls the PaymentViewModel constructor. Every get call
 * therefore produces a new view model, while whether the dependencies themselves are shared
 * depends on how each provider is bound.
 */
package com.evsanor.pressreader.android.payment;

import com.evsanor.pressreader.android.core.ResourceHelper;
import com.evsanor.pressreader.android.core.net.TrialEligibilityApi;
import com.evsanor.pressreader.android.core.net.injection.InAppPurchaseRequests;
import com.evsanor.pressreader.android.core.net.repository.IssueRepository;
import com.evsanor.pressreader.android.core.net.repository.SubscriptionRepository;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.iap.BillingManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PurchaseFactory implements Factory<PaymentViewModel> {
  /**
   * Each provider is matched to its PaymentViewModel argument by position, not by name, so keep
   * the order of these fields, both factory parameter lists and newInstance aligned.
   */
  private final Provider<IssueRepository> serviceProvider;

  private final Provider<SubscriptionRepository> clientProvider;

  private final Provider<UserProfileRepository> repositoryProvider;

  private final Provider<BillingManager> iapProvider;

  private final Provider<TrialEligibilityApi> networkProvider;

  private final Provider<AppConfig> accountProvider;

  private final Provider<InAppPurchaseRequests> tokenProvider;

  private final Provider<ResourceHelper> dataProvider;

  public PurchaseFactory(Provider<IssueRepository> serviceProvider,
      Provider<SubscriptionRepository> clientProvider,
      Provider<UserProfileRepository> repositoryProvider, Provider<BillingManager> iapProvider,
      Provider<TrialEligibilityApi> networkProvider, Provider<AppConfig> accountProvider,
      Provider<InAppPurchaseRequests> tokenProvider, Provider<ResourceHelper> dataProvider) {
    this.serviceProvider = serviceProvider;
    this.clientProvider = clientProvider;
    this.repositoryProvider = repositoryProvider;
    this.iapProvider = iapProvider;
    this.networkProvider = networkProvider;
    this.accountProvider = accountProvider;
    this.tokenProvider = tokenProvider;
    this.dataProvider = dataProvider;
  }

  @Override
  public PaymentViewModel get() {
    // Providers are queried in constructor-argument order on each call and nothing is cached, so
    // calling get twice asks every provider twice.
    return newInstance(serviceProvider.get(), clientProvider.get(), repositoryProvider.get(), iapProvider.get(), networkProvider.get(), accountProvider.get(), tokenProvider.get(), dataProvider.get());
  }

  public static PurchaseFactory create(Provider<IssueRepository> serviceProvider,
      Provider<SubscriptionRepository> clientProvider,
      Provider<UserProfileRepository> repositoryProvider, Provider<BillingManager> iapProvider,
      Provider<TrialEligibilityApi> networkProvider, Provider<AppConfig> accountProvider,
      Provider<InAppPurchaseRequests> tokenProvider, Provider<ResourceHelper> dataProvider) {
    // Static entry point equivalent to the constructor, so callers can build the factory without
    // calling new.
    return new PurchaseFactory(serviceProvider, clientProvider, repositoryProvider, iapProvider, networkProvider, accountProvider, tokenProvider, dataProvider);
  }

  public static PaymentViewModel newInstance(IssueRepository service,
      SubscriptionRepository client, UserProfileRepository repository, BillingManager iap,
      TrialEligibilityApi network, AppConfig account, InAppPurchaseRequests token,
      ResourceHelper data) {
    // Lets callers that already hold the eight dependencies build the view model directly,
    // skipping the providers; arguments go through in the same order.
    return new PaymentViewModel(service, client, repository, iap, network, account, token, data);
  }
}
