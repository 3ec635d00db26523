/*
 * Supplies the fallback PurchaseItem for unrecognised objects: empty strings,
 * ProductType.SingleCopy, zero doubles, the integer 1 and false, ignoring the argument.
 */
package com.evsanor.pressreader.android.w1.mapping;

import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker.ProductType;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker.PurchaseItem;

final class DefaultItemMapper {

	public static final DefaultItemMapper INSTANCE = new DefaultItemMapper();

	private DefaultItemMapper() {
	}

	public PurchaseItem createDefaultItem(Object obj) {
		return new PurchaseItem("", "", ProductType.SingleCopy, 0.0, "", 1, 0.0, false);
	}
}
