/*
 * Answers whether a list of bundles or purchases grants access to any of the given cids,
 * optionally also requiring active state. anyPurchaseCovers falls back to anyBundleCovers when a
 * purchase lists no items.
 */
package com.evsanor.pressreader.android.core.catalog.bundles

import com.evsanor.pressreader.android.core.purchase.UserBundleProduct

fun List<Bundle>.anyBundleCovers(cids: List<String>, checkActiveness: Boolean): Boolean {
    return any { bundle ->
        bundle.isSingleIssue &&
                (bundle.hasAllAccess || bundle.containsCid(*cids.toTypedArray())) &&
                (!checkActiveness || bundle.isActive)
    }
}

fun List<UserBundleProduct>.anyPurchaseCovers(cids: List<String>, checkActiveness: Boolean, userBundles: List<Bundle>?): Boolean {
    return any { purchase ->
        val covers = when {
            // A purchase's own items decide coverage; userBundles is consulted only for purchases
            // with no items, and then the whole list is checked.
            purchase.bundleItems.isNotEmpty() -> purchase.bundleItems.any { cids.contains(it.cid) }
            userBundles != null -> userBundles.anyBundleCovers(cids, checkActiveness)
            else -> false
        }
        // When checkActiveness is true, the purchase must also be renewable.
        covers && purchase.isActive && (!checkActiveness || purchase.bundleProduct.isAvailable)
    }
}
