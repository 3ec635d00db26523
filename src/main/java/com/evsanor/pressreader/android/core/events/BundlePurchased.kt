/*
 * Event carrying the bundle response returned after a bundle purchase.
 */
package com.evsanor.pressreader.android.core.events

import com.evsanor.pressreader.android.core.catalog.bundles.BundleResponse

data class BundlePurchased(private val status: BundleResponse)
