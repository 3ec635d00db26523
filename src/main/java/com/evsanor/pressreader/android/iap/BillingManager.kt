/*
 * Wraps a Play Billing client behind RxJava streams and callbacks for looking up products, reading
 * purchase history, buying, and acknowledging or consuming purchases. startConnection must run
 * first: product lookups wait on initSubject, which emits only once billing setup finishes. Each
 * purchase update from the client triggers a fresh query of in-app and subscription purchases, and
 * each purchase found is handed to purchaseListener on the main thread. Acknowledge and consume
 * calls record their progress in two subjects, which monitorIdle watches so that the connection is
 * closed only after both are idle.
 */
package com.evsanor.pressreader.android.iap

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.evsanor.pressreader.android.core.log.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.SingleSubject

/**
 * Helper class for connecting to Google Play, retrieving in-app product
 * details, and initiating purchases.
 *
 * Example use:
 * ```
 * val builder = BillingClient.newBuilder(context)
 *      .enablePendingPurchases()
 * val billingManager = BillingManager(builder)
 * ```
 *
 * @param builder The `BillingClient.Builder` set up with any billing client settings
 */
class BillingManager(builder: BillingClient.Builder) {

    /**
     * Receives each purchase found after a purchase update, on the main thread; the Boolean is
     * true when the purchase came from the subscription query.
     */
    var purchaseListener: ((Purchase, Boolean) -> Unit)? = null

    /**
     * Holds billingClient.isReady once setup finishes; getSkuDetails waits on it, so a lookup made
     * before setup finishes stays pending until then.
     */
    private val initSubject = SingleSubject.create<Boolean>()

    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK || billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The purchases passed to this listener are not used; all in-app and subscription
            // purchases are fetched again, so items that are already owned are reported as well.
            queryAllPurchases()
                .subscribeOn(Schedulers.io())
                .subscribe { (purchases, isRenew) ->
                    purchases.forEach { purchase ->
                        Completable.fromAction { purchaseListener?.invoke(purchase, isRenew) }
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .subscribe()
                    }
                }
        }
    }

    private val billingClient = builder
        .setListener(purchasesUpdatedListener)
        .build()

    /**
     * Each is true while a consume or an acknowledgement request is in flight; neither has a value
     * until setup finishes and sets both to false.
     */
    private val consumeRunning = BehaviorSubject.create<Boolean>()
    private val acknowledgeRunning = BehaviorSubject.create<Boolean>()

    fun acknowledgePurchase(purchase: Purchase, callback: () -> Unit) {
        // Only purchased items that are not yet acknowledged are sent; for any other purchase
        // nothing happens and callback is not called.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            acknowledgeRunning.onNext(true)
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) {
                if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                    Logger.w("Payment", "item acknowledged: $purchase")
                    acknowledgeRunning.onNext(false)
                    callback()
                } else {
                    Logger.w(
                        "Payment",
                        "error: ${it.responseCode} acknowledging item: $purchase, trying again"
                    )
                    // On any response other than OK the same request is sent again and
                    // acknowledgeRunning stays true, so callback runs once, after the first
                    // success.
                    acknowledgePurchase(purchase, callback)
                }
            }
        }
    }

    fun queryPurchaseHistory(): Single<List<PurchaseHistoryRecord>> =
        Single.create<List<PurchaseHistoryRecord>> { emitter ->
            val skuType = QueryPurchaseHistoryParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            // The billing result is ignored and a null list counts as no in-app history;
            // subscription history is then fetched and appended, so in-app records always come
            // first.
            billingClient.queryPurchaseHistoryAsync(skuType) { _, response ->
                if (response != null) {
                    emitter.onSuccess(response)
                } else
                    emitter.onSuccess(listOf())
            }
        }.flatMap { inAppList ->
            val skuType = QueryPurchaseHistoryParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            Single.create<List<PurchaseHistoryRecord>> { emitter ->
                billingClient.queryPurchaseHistoryAsync(skuType) { _, response ->
                    if (response != null) {
                        emitter.onSuccess(inAppList + response)
                    } else
                        emitter.onSuccess(inAppList)
                }
            }
        }

    /**
     * Because getSkuDetails turns errors into an empty map, a failed lookup reports false rather
     * than an error.
     */
    fun checkSkuAvailable(sku: String): Single<Boolean> =
        getSkuDetails(listOf(sku)).map { skuInfo -> skuInfo.isNotEmpty() }

    fun consumePurchase(purchase: Purchase, callback: () -> Unit) {
        val consumeRequest = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        consumeRunning.onNext(true)
        billingClient.consumeAsync(consumeRequest) { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Logger.w("Payment", "item consumed: $purchase")
                consumeRunning.onNext(false)
                callback()
            } else {
                Logger.w(
                    "Payment",
                    "error: ${billingResult.responseCode} consuming item: $purchase, trying again"
                )
                // A failed consume is sent again with the same arguments, and consumeRunning stays
                // true until one attempt succeeds.
                consumePurchase(purchase, callback)
            }
        }
    }

    fun monitorIdle() {
        // A null value, which means setup has not finished yet, counts as idle, so the connection
        // is ended at once.
        if (consumeRunning.value != true && acknowledgeRunning.value != true)
            billingClient.endConnection()
        else {
            // Ends the connection once neither a consume nor an acknowledgement is running
            var disposable: Disposable? = null
            // combineLatest fires only after both subjects hold a value, and again on every
            // change; the first emission where both are false ends the connection and disposes of
            // this subscription.
            disposable = Observable.combineLatest(
                consumeRunning,
                acknowledgeRunning,
                BiFunction<Boolean, Boolean, Boolean> { consume, acknowledge -> consume == false && acknowledge == false }
            ).filter { it }.subscribe { _ ->
                Logger.w("Payment", "time to stop")
                billingClient.endConnection()
                disposable?.dispose()
            }
        }
    }

    fun startConnection() {
        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingServiceDisconnected() {
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // The value is emitted even when setup failed, carrying false from isReady, which
                // the in-app lookup checks; a SingleSubject keeps only its first success, so a
                // later setup result is ignored.
                initSubject.onSuccess(billingClient.isReady)
                // Setting both flags here gives the combineLatest in monitorIdle its starting
                // values.
                consumeRunning.onNext(false)
                acknowledgeRunning.onNext(false)
            }
        })
    }

    fun launchPurchaseFlow(
        activity: Activity,
        product: IapProduct
    ) {
        val productDetails = product.productDetails
        // A product with pricing phases needs an offer token, so the token of the first
        // subscription offer is used; if the offer list is null, the method returns without
        // launching the flow.
        val flowParams = if (product.hasPricingPhases()) {
            val offerToken = productDetails.subscriptionOfferDetails?.let {
                it[0]?.offerToken
            } ?: return
            val productDetailsParamsList = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(offerToken).build()
            val productDetailsParamsListFinal = listOf(productDetailsParamsList)
            BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsListFinal).build()
        } else {
            val productDetailsParamsList = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()
            val productDetailsParamsListFinal = listOf(productDetailsParamsList)
            BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsListFinal).build()
        }

        billingClient.launchBillingFlow(activity, flowParams)
    }

    /**
     * Returns the ids that Play recognised, with in-app ids first, because the map keeps the order
     * in which entries were added.
     */
    fun getAvailableSkus(skuList: List<String>): Single<List<String>> =
        getSkuDetails(skuList).map { it.keys.toList() }

    /**
     * In-app details are fetched first, and the same map is then filled with subscription details,
     * so an id found in both keeps the subscription entry. For ["a","b"], where "a" is in-app and
     * "b" is a subscription, both ids are mapped. Any error gives an empty map.
     */
    fun getSkuDetails(skuList: List<String>): Single<Map<String, ProductDetails>> =
        initSubject
            .flatMap { chainInAppDetails(skuList) }
            .flatMap { skuInfoList -> chainSubsDetails(skuList, skuInfoList) }
            .subscribeOn(Schedulers.io())
            .onErrorReturn { hashMapOf() }

    private fun buildProductList(skuList: List<String>, type: String) =
        skuList.distinct().map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(type)
                .build()
        }

    /**
     * Emits one pair for each product type that has purchases, with true for subscriptions; a type
     * with no purchases emits nothing, and the stream never completes.
     */
    private fun queryAllPurchases(): Observable<Pair<List<Purchase>, Boolean>> {
        return Observable.create<Pair<List<Purchase>, Boolean>> { emitter ->
            listOf(
                BillingClient.ProductType.INAPP,
                BillingClient.ProductType.SUBS
            ).forEach { skuType ->
                val params = QueryPurchasesParams.newBuilder().setProductType(skuType).build()
                val isSubs = skuType == BillingClient.ProductType.SUBS
                billingClient.queryPurchasesAsync(params) { _, purchases ->
                    if (purchases.isNotEmpty())
                        emitter.onNext(Pair(purchases, isSubs))
                }
            }
        }
    }

    private fun chainInAppDetails(skuList: List<String>): Single<MutableMap<String, ProductDetails>> =
        Single.create { emitter ->
            val skuInfoList = mutableMapOf<String, ProductDetails>()
            // An empty id list or a client that is not ready skips the query and passes an empty
            // map on.
            if (skuList.isNotEmpty() && billingClient.isReady) {
                val productList = buildProductList(skuList, BillingClient.ProductType.INAPP)
                val params = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build()
                billingClient.queryProductDetailsAsync(params) { _, response ->
                    response.forEach { productDetails ->
                        skuInfoList[productDetails.productId] = productDetails
                    }
                    emitter.onSuccess(skuInfoList)
                }
            } else {
                emitter.onSuccess(skuInfoList)
            }
        }

    private fun chainSubsDetails(
        skuList: List<String>,
        skuInfoList: MutableMap<String, ProductDetails>
    ): Single<Map<String, ProductDetails>> =
        Single.create { emitter ->
            val productList = buildProductList(skuList, BillingClient.ProductType.SUBS)
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()
            billingClient.queryProductDetailsAsync(params) { _, response ->
                response.forEach { productDetails ->
                    skuInfoList[productDetails.productId] = productDetails
                }
                emitter.onSuccess(skuInfoList)
            }
        }
}
