/*
 * Creates a billing manager and an issues parser, with a new instance on each call.
 */
package com.evsanor.pressreader.android.di

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.evsanor.pressreader.android.core.net.parser.IssuesParser
import com.evsanor.pressreader.android.iap.BillingManager

class BillingModule {
    fun provideBillingManager(context: Context): BillingManager {
        val clientBuilder = BillingClient.newBuilder(context)
        // BillingManager receives the unbuilt BillingClient builder with pending purchases
        // enabled, so building the client is left to it.
        return BillingManager(clientBuilder.enablePendingPurchases())
    }

    fun provideIssuesParser(): IssuesParser {
        return IssuesParser()
    }
}
