/*
 * Enumerates renewal outcomes, with Moshi mapping each JSON string such as "GracePeriodAdded" to
 * its constant.
 */
package com.evsanor.pressreader.android.core.catalog.books.model;

import com.squareup.moshi.Json;

public enum RenewalStatus {

    @Json(name = "Unchanged") UNCHANGED,
    @Json(name = "Renewed") RENEWED,
    @Json(name = "GracePeriodAdded") GRACE_PERIOD_ADDED,
    @Json(name = "PurchaseRequired") PURCHASE_REQUIRED,

}
