/*
 * Writes the component's shared SubscriptionRepository into SubscriptionPlansFragment's
 * package-private plansRepository field during DaggerAppComponent's injectPaywall.
 */
package com.evsanor.pressreader.android.subscription.view;

import com.evsanor.pressreader.android.core.net.repository.SubscriptionRepository;

public final class SubscriptionPlansFragmentInjector {
   public static void injectPlansRepository(SubscriptionPlansFragment instance,
       SubscriptionRepository plansRepository) {
      instance.plansRepository = plansRepository;
   }
}
