package com.evsanor.pressreader.android.core.events

import com.android.billingclient.api.Purchase

/**
 * Posted when the server reports an in-app purchase as processed.
 */
class PurchaseProcessedEvent(val purchase: Purchase?)
