/*
 * Converts an issue response into an analytics purchase item, always typed as a single copy, with
 * a null id, title or currency replaced by an empty string.
 */
package com.evsanor.pressreader.android.w1.mapping

import com.evsanor.pressreader.android.core.GetIssuesResponse
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker

object GetIssuesResponseMapper {
  fun map(item: GetIssuesResponse): AnalyticsTracker.PurchaseItem {
    return AnalyticsTracker.PurchaseItem(
      item.cid.orEmpty(),
      item.issueTitle.orEmpty(),
      AnalyticsTracker.ProductType.SingleCopy,
      item.price,
      item.priceCurrency.orEmpty(),
      1,
      item.price,
      false
    )
  }
}
