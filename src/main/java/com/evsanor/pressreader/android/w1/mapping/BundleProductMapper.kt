/*
 * Converts a bundle product into an analytics purchase item; featured products count as
 * subscriptions, others as single copies, and a null name or currency becomes an empty string.
 */
package com.evsanor.pressreader.android.w1.mapping

import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker
import com.evsanor.pressreader.android.core.purchase.BundleProduct

object BundleProductMapper {
  fun map(item: BundleProduct): AnalyticsTracker.PurchaseItem {
    return AnalyticsTracker.PurchaseItem(
      item.productId.toString(),
      item.name.orEmpty(),
      if (item.isFeatured) AnalyticsTracker.ProductType.Subscription else AnalyticsTracker.ProductType.SingleCopy,
      item.priceValue,
      item.currencySymbol.orEmpty(),
      1,
      item.priceValue,
      false
    )
  }
}
