/*
 * Bundle response carrying one price, stored as a float parsed from text through
 * Values.parseFloatSafe; getMessage returns the inherited message.
 */
package com.evsanor.pressreader.android.core.catalog.bundles;

import com.evsanor.pressreader.android.util.Values;

public class BundlePrice extends BundleResponse {

    private float price;

    @Override
    public String getMessage() {
        return message;
    }

    public void setPrice(String price) {
        this.price = Values.parseFloatSafe(price);
    }
}
