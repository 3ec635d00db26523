/*
 * Sets the four package-private dependency fields of a PremiumTrialController from outside, with
 * one static setter per field: the analytics tracker, the subscription repository used as trial
 * service, the eligibility API, and the user profile repository used as subscription service. Each
 * setter assigns directly with no checks, so passing null leaves that field null.
 */
package com.evsanor.pressreader.android.personalization;

import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;
import com.evsanor.pressreader.android.core.net.TrialEligibilityApi;
import com.evsanor.pressreader.android.core.net.repository.SubscriptionRepository;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;

public final class PremiumTrialInjector {

    public static void setAnalytics(PremiumTrialController target, TrackerDispatcher value) {
        target.tracker = value;
    }

    public static void setTrialService(PremiumTrialController target, SubscriptionRepository value) {
        target.trialService = value;
    }

    public static void setApi(PremiumTrialController target, TrialEligibilityApi value) {
        target.api = value;
    }

    public static void setSubscriptionService(PremiumTrialController target, UserProfileRepository value) {
        target.subscriptionService = value;
    }
}
