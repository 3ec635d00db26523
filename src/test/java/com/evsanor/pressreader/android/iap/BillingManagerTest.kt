package com.evsanor.pressreader.android.iap

import android.os.Looper
import com.android.billingclient.api.ProductDetails
import com.evsanor.pressreader.android.di.BillingModule
import com.android.billingclient.api.Purchase
import io.reactivex.observers.TestObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * The app's BillingManager (as its BillingModule provides it) over the real Play Billing client on a device without the Play Store:
 * nothing can be bought, so no product is offered and no purchase reaches the app.
 */
@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {

    private fun <T> TestObserver<T>.awaitWhileLooping(): TestObserver<T> {
        // Billing answers on the main looper while the manager waits on the io scheduler.
        val deadline = System.currentTimeMillis() + 10_000
        while (!awaitTerminalEvent(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        return this
    }

    @Test
    fun withoutPlayStoreNothingIsOfferedAndNothingIsBought() {
        val context = RuntimeEnvironment.getApplication()
        val manager = BillingModule().provideBillingManager(context)
        val bought = mutableListOf<Purchase>()
        manager.purchaseListener = { purchase, _ -> bought.add(purchase) }

        manager.startConnection()
        shadowOf(Looper.getMainLooper()).idle()

        val details = manager.getSkuDetails(listOf("com.example.issue", "com.example.1month")).test().awaitWhileLooping()
        details.assertNoErrors()
        assertEquals(emptyMap<String, ProductDetails>(), details.values().single())

        val available = manager.checkSkuAvailable("com.example.issue").test().awaitWhileLooping()
        assertFalse(available.values().single())

        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(bought.isEmpty())
    }
}
