/*
 * Converts a billing product into an analytics purchase item always typed as a subscription,
 * passing its id, title, amount and currency through unchanged.
 */
package com.evsanor.pressreader.android.w1.mapping

import com.evsanor.pressreader.android.core.accessmode.BillingProduct
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker

object SubscriptionItemMapper {
  fun map(item: BillingProduct): AnalyticsTracker.PurchaseItem {
    return AnalyticsTracker.PurchaseItem(
      item.id,
      item.title,
      AnalyticsTracker.ProductType.Subscription,
      item.amount,
      item.currency,
      1,
      item.amount,
      true
    )
  }
}
