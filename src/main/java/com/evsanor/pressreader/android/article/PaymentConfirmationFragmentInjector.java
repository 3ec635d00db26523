/*
 * Static setters that assign PaymentConfirmationFragment's two package-private repositories, which
 * its fetch methods read when reloading subscriptions and issue data.
 */
package com.evsanor.pressreader.android.article;

import com.evsanor.pressreader.android.core.net.repository.IssueRepository;
import com.evsanor.pressreader.android.core.net.repository.SubscriptionRepository;

public final class PaymentConfirmationFragmentInjector {
    public static void injectIssueApi(PaymentConfirmationFragment target, IssueRepository issueApi) {
        target.issueApi = issueApi;
    }

    public static void injectBundleApi(PaymentConfirmationFragment target, SubscriptionRepository bundleApi) {
        target.bundleApi = bundleApi;
    }
}
