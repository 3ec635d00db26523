/*
 * Holds a user's purchased bundle with its status, optional renewal date and publications.
 * renewDate and bundleItems can change after construction, and as data class properties they take
 * part in equals and hashCode. isActive reads status each time it is accessed.
 */
package com.evsanor.pressreader.android.core.purchase

import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.catalog.bundles.BundleStatus
import java.util.Date

data class UserBundleProduct(
    val userProductId: Int,
    val bundleProduct: BundleProduct,
    val status: BundleStatus,
    var renewDate: Date? = null,
    val bundleItems: MutableList<Publication> = mutableListOf()
) {
    val isActive: Boolean
        get() = status == BundleStatus.Active
}
