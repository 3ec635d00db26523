/*
 * Converts an IapProduct into an analytics purchase item; free-trial products count as
 * subscriptions, others as single copies, and null strings become empty.
 */
package com.evsanor.pressreader.android.w1.mapping

import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker
import com.evsanor.pressreader.android.iap.IapProduct

object IapProductMapper {
  fun map(item: IapProduct): AnalyticsTracker.PurchaseItem {
    return AnalyticsTracker.PurchaseItem(
      item.productName.orEmpty(),
      item.productId.orEmpty(),
      if (item.isFreeTrial) AnalyticsTracker.ProductType.Subscription else AnalyticsTracker.ProductType.SingleCopy,
      item.price,
      item.currencyCode.orEmpty(),
      1,
      item.price,
      false
    )
  }
}
