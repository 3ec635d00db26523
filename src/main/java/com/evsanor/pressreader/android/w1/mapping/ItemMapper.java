/*
 * Converts an arbitrary object into an analytics PurchaseItem by testing its runtime type and
 * handing it to the matching singleton mapper, with a default item for anything else.
 */
package com.evsanor.pressreader.android.w1.mapping;

import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.accessmode.BillingProduct;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker.PurchaseItem;
import com.evsanor.pressreader.android.core.purchase.BundleProduct;
import com.evsanor.pressreader.android.iap.IapProduct;

public final class ItemMapper {

	/**
	 * The checks run in order and the first match wins; null matches no instanceof test and so
	 * receives the default item.
	 */
	public static <T> PurchaseItem toItem(T obj) {
		if (obj instanceof GetIssuesResponse) {
			return GetIssuesResponseMapper.INSTANCE.map((GetIssuesResponse) obj);
		} else if (obj instanceof BillingProduct) {
			return SubscriptionItemMapper.INSTANCE.map((BillingProduct) obj);
		} else if (obj instanceof BundleProduct) {
			return BundleProductMapper.INSTANCE.map((BundleProduct) obj);
		} else if (obj instanceof IapProduct) {
			return IapProductMapper.INSTANCE.map((IapProduct) obj);
		} else {
			return DefaultItemMapper.INSTANCE.createDefaultItem(obj);
		}
	}
}
