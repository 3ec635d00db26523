/*
 * Static setters that assign IssueOrderFragment's three package-private dependency fields, keeping
 * the field names as declared even where they differ from the repository types; they need to run
 * before onCreateView builds the presenter from these fields.
 */
package com.evsanor.pressreader.android.article;

import com.evsanor.pressreader.android.core.net.repository.IssueRepository;
import com.evsanor.pressreader.android.core.net.repository.SubscriptionRepository;
import com.evsanor.pressreader.android.iap.BillingManager;

public final class IssueOrderFragmentInjector {
    public static void injectBillingManager(IssueOrderFragment target, BillingManager billingManager) {
        target.billingManager = billingManager;
    }

    public static void injectSubscriptionApi(IssueOrderFragment target, IssueRepository subscriptionApi) {
        target.subscriptionApi = subscriptionApi;
    }

    public static void injectCatalogApi(IssueOrderFragment target, SubscriptionRepository catalogApi) {
        target.catalogApi = catalogApi;
    }
}
