/*
 * Bundle response carrying base, monthly and yearly prices, each received as text and stored as a
 * float through Values.parseFloatSafe. getMessage exposes the inherited message field, which
 * BundleResponse.isSuccess inspects.
 */
package com.evsanor.pressreader.android.core.catalog.bundles;

import com.evsanor.pressreader.android.util.Values;

public class BundlePrices extends BundleResponse {

    private float basePrice;
    private float monthlyPrice;
    private float yearlyPrice;

    @Override
    public String getMessage() {
        return message;
    }

    public void setYearlyPrice(String yearlyPrice) {
        this.yearlyPrice = Values.parseFloatSafe(yearlyPrice);
    }

    public void setMonthlyPrice(String monthlyPrice) {
        this.monthlyPrice = Values.parseFloatSafe(monthlyPrice);
    }

    public void setBasePrice(String basePrice) {
        this.basePrice = Values.parseFloatSafe(basePrice);
    }
}
