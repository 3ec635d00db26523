package com.evsanor.pressreader.android.core.catalog.books.model

/**
 * Available keeps its access status private; Paid carries no data.
 */
sealed class BookContentAvailability {
    class Available(private val bookAccessStatus: BookAccessStatus) : BookContentAvailability()
    class Free(val bookPurchaseProduct: BookPurchaseProduct) : BookContentAvailability()
    object Paid : BookContentAvailability()
}
