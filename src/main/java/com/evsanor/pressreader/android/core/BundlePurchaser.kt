/*
 * Runs a bundle purchase for one Service and reports the outcome to a callback while a progress
 * dialog is shown. purchase builds one RxJava chain. fetchBundle calls the server on an io thread
 * and toPurchaseResult wraps the reply. handlePurchaseResult then either passes the reply on, or
 * opens a 3DS confirmation screen and waits for the first Confirm3DSResult posted on RxBus. Either
 * way the chain ends in onPurchaseSuccess or onPurchaseError, which dismiss the dialog, pick a
 * message through showErrorMessageIfNeeded2 and then call the completion. The chain is held in the
 * caller's CompositeDisposable, so disposing it mid-flight cancels the purchase and skips both
 * callbacks, completion included.
 */
package com.evsanor.pressreader.android.core

import android.content.Context
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.core.catalog.bundles.BundleResponse
import com.evsanor.pressreader.android.core.events.Confirm3DSResult
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.core.net.BundleService
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.payment.threeds.model.DqResponseWithOptional3ds
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.Date
import java.util.Locale

/**
 * Holds the Service whose name and account type shape the request and the error text, and the
 * controller that shows progress and errors.
 */
class BundlePurchaser constructor(
    val service: Service,
    val viewController: BaseController,
    private val subscriptions: CompositeDisposable
) {
    /**
     * Shows the progress dialog at once and returns without waiting. Later, completion gets
     * (response, null) when the chain succeeds, or (null, error) when any step throws.
     */
    fun purchase(context: Context,
                 id: Int,
                 priceRaw: Double,
                 currency: String,
                 issueCid: String?,
                 issueDate: Date?,
                 isSubscription: Boolean,
                 completion: (BundleResponse?, Throwable?) -> Unit) {
        viewController.showProgressDialog(null)
        // fetchBundle and toPurchaseResult run on an io thread. observeOn then moves
        // handlePurchaseResult to the main thread, because it may open a screen.
        subscriptions.add(Single
            .fromCallable { fetchBundle(id, issueCid, issueDate) }
            .subscribeOn(Schedulers.io())
            .map { purchase3DsResponse -> toPurchaseResult(purchase3DsResponse) }
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { result -> handlePurchaseResult(context, result) }
            .subscribe(
                { status ->
                    onPurchaseSuccess(priceRaw, currency, isSubscription, completion, status)
                }, { e ->
                    onPurchaseError(completion, e)
                }
            ))
    }

    /**
     * This is a blocking network call. It runs on the io thread set up in purchase, and anything
     * it throws ends in onPurchaseError.
     */
    private fun fetchBundle(id: Int,
                            issueCid: String?,
                            issueDate: Date?) : BundleResponse {
        return BundleService.purchaseBundleForCid(service, id, issueCid, issueDate)
    }

    /**
     * Runs on the io thread. Example: a reply whose message is "pending" is marked as awaiting
     * 3DS, while any other message, "OK" included, passes straight through handlePurchaseResult.
     */
    private fun toPurchaseResult(result: BundleResponse): DqResponseWithOptional3ds<BundleResponse> {
        // A "pending" status means the purchase awaits 3DS confirmation. BundleService keeps the
        // <status> text in message, the challenge URL in code and the <orderId> in status.
        return DqResponseWithOptional3ds(
            result,
            result.message == "pending",
            service.name,
            result.code,
            result.status,
            true)
    }

    private fun handlePurchaseResult(context: Context, result: DqResponseWithOptional3ds<BundleResponse>): Single<BundleResponse?> {
        // Opens the confirmation screen with the wrapped reply as its arguments, then waits for
        // the first Confirm3DSResult on the bus. The purchase stays open, with the dialog showing,
        // until one arrives.
        if (result.isPending3ds) {
            val args = result.toBundle()
            AppContainer.peekInstance().themeHolder.open3DSConfirmation(ScreenNavigator.findRouter(context), args)
            return RxBus.getInstance()
                .ofType(Confirm3DSResult::class.java)
                .firstOrError()
                .map { result3ds -> confirm3DS(result, result3ds) }
                .subscribeOn(Schedulers.io())
        }

        // Not pending, so the server reply goes on unchanged.
        return Single.just(result.response)
    }

    /**
     * On success the message is rewritten, so later checks see a confirmed purchase instead of
     * "pending"; lowercased, it matches none of the card or promocode checks. A failed
     * confirmation throws IOException, which the chain routes to onPurchaseError and so to the
     * generic purchase_failed message.
     */
    private fun confirm3DS(result: DqResponseWithOptional3ds<BundleResponse>, result3ds: Confirm3DSResult): BundleResponse? {
        if (result3ds.isSuccess) {
            val response = result.response
            response?.message = "OK: 3DS CONFIRMED"
            return response
        }
        throw IOException()
    }

    private fun onPurchaseSuccess(priceRaw: Double,
                                  currency: String,
                                  isSubscription: Boolean,
                                  completion: (BundleResponse?, Throwable?) -> Unit,
                                  status: BundleResponse?) {
        viewController.dismissProgressDialog()

        Logger.d("Payment", "bundle purchased, isSuccess: ${status?.isSuccess == true}")

        // Only a successful reply is tracked, and revenue is recorded first. Then a subscription
        // priced at 0 or below ends the session, a paid subscription refreshes, and a single
        // purchase records an app open.
        if (status?.isSuccess == true) {
            AppContainer.peekInstance()
                .permissionsAdapter
                .trackRevenue(priceRaw, currency)

            if (isSubscription) {
                if (priceRaw <= 0) {
                    AppContainer.peekInstance()
                        .permissionsAdapter
                        .trackSessionEnd()
                } else {
                    AppContainer.peekInstance()
                        .permissionsAdapter
                        .refresh()
                }
            } else {
                AppContainer.peekInstance()
                    .permissionsAdapter
                    .trackAppOpen()
            }
        }

        // Runs even on success, because a successful reply can still carry a card or promocode
        // message that must be shown.
        showErrorMessageIfNeeded2(status)

        completion(status, null)
    }

    /**
     * Any failure, whether from the network, the 3DS step or the mapping, shows the generic
     * purchase_failed message before the completion receives the error.
     */
    private fun onPurchaseError(completion: (BundleResponse?, Throwable?) -> Unit, e: Throwable) {
        viewController.dismissProgressDialog()
        showErrorMessageIfNeeded2(null)
        completion(null, e)
    }

    /**
     * The checks run in this order and the first match wins, so a card message hides a promocode
     * one.
     */
    private fun showErrorMessageIfNeeded2(status: BundleResponse?) {
        if (status == null) {
            viewController.showErrorById(StringIds.purchase_failed)
            return
        }

        // Locale.US keeps the lowercase mapping the same whatever the device locale, so the
        // English phrases below still match.
        val statusLower = status.message.lowercase(Locale.US)

        // Example: "Credit Card Required for trial" lowercases to "credit card required for trial"
        // and matches here. The user then sees a card message whatever isSuccess says, worded by
        // account type.
        if(statusLower.contains("cannot create subscription")
            || statusLower.contains("credit card required")
        ) {
            if (service.isRegisteredUser) {
                viewController.showErrorById(StringIds.subscription_requires_card_registered)
            } else {
                viewController.showErrorById(StringIds.subscription_requires_card)
            }
            return
        }

        // Only a message that begins with this prefix counts, e.g. "PromoCode not applied:
        // expired"; the prefix appearing later in the text does not match.
        if (statusLower.startsWith("promocode not applied:")) {
            viewController.showErrorById(StringIds.promocode_not_applied)
            return
        }

        // Any other message shows purchase_failed only when the reply is not a success.
        if (!status.isSuccess) {
            viewController.showErrorById(StringIds.purchase_failed)
        }
    }
}
