/*
 * Wraps the bundle actions of the XML request helper: cancelling a bundle, buying one and listing
 * the user's active bundles. Each call builds an HttpRequestHelper for a named action and
 * registers listeners on its response element tree before calling request. It then reads back the
 * objects those listeners filled in. The cancel and list calls are deferred into a Completable or
 * Single on the io scheduler, while purchaseBundleForCid blocks the caller and returns the
 * response directly. A successful purchase is also announced on RxBus as a BundlePurchased event.
 */
package com.evsanor.pressreader.android.core.net

import android.os.Bundle
import android.util.Pair
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.catalog.bundles.BundlePrice
import com.evsanor.pressreader.android.core.catalog.bundles.BundlePrices
import com.evsanor.pressreader.android.core.catalog.bundles.BundleResponse
import com.evsanor.pressreader.android.core.catalog.bundles.BundleStatus
import com.evsanor.pressreader.android.core.events.BundlePurchased
import com.evsanor.pressreader.android.core.purchase.BundleProduct
import com.evsanor.pressreader.android.core.purchase.UserBundleProduct
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.util.Values
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.xml.sax.Attributes
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BundleService {
    @JvmStatic
    fun cancelBundle(service: Service?, userProductId: Int): Completable {
        // fromAction defers the network call until subscription, so any exception thrown by the
        // request surfaces as the Completable's onError.
        return Completable.fromAction { sendCancelRequest(userProductId, service) }
            .subscribeOn(Schedulers.io())
    }

    private fun sendCancelRequest(userProductId: Int, service: Service?) {
        val extra = Bundle()
        extra.putInt("user-product-id", userProductId)
        // The user product id travels as an extra bundle entry, unlike the purchase, which sends
        // an XML body.
        HttpRequestHelper("cancel-bundle").setExtraBundle(extra).request(service)
    }

    /**
     * Blocking: the request runs on the calling thread, and the filled response is returned only
     * after request has come back.
     */
    private fun purchaseBundle(
        service: Service,
        productId: Int,
        confirm: Boolean,
        forIssuesCids: List<Pair<String, Date?>>?,
        forPubCid: String?,
        promocode: String?,
    ): BundleResponse {
        val httpRequestHelper = HttpRequestHelper("purchase-bundle")
        // This is passed to setAuthenticatedExtra as a second string, separate from the body, and
        // always announces challenge support with the value 1.
        val challengeTypeSupport = StringBuilder()
        challengeTypeSupport.append("<checkout-challenge-support>")
            .append("1")
            .append("</checkout-challenge-support>")
        val builder = StringBuilder()
            .append("<product-id>").append(productId).append("</product-id>")
            .append("<confirmed>").append(if (confirm) 1 else 0).append("</confirmed>")
        if (!Values.isEmpty(promocode)) {
            builder.append("<promocode>").append(promocode).append("</promocode>")
        }
        // Each pair becomes one cid element. For example, with confirm true and forPubCid "abc",
        // the pair ("abc", null) yields <cid main-title='1'>abc</cid>, while ("xyz", null) yields
        // <cid >xyz</cid>. A non-null date adds issue-date in yyyy-MM-dd form.
        if (forIssuesCids != null) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            for (pair in forIssuesCids) {
                val cid = pair.first
                val issueDate = pair.second
                var cidElement = "<cid "
                // On a confirmed purchase the requested publication is flagged as the main title
                if (confirm && forPubCid != null && forPubCid == cid) {
                    cidElement = "${cidElement}main-title='1'"
                }
                if (issueDate != null) {
                    builder.append("$cidElement issue-date=\"${dateFormat.format(issueDate)}\">")
                        .append(cid).append("</cid>")
                } else {
                    builder.append("$cidElement>").append(cid).append("</cid>")
                }
            }
        }
        // Any non-null list, even an empty one, selects BundlePrices, and null selects
        // BundlePrice. The choice matters because the apply methods below cast to one type or the
        // other.
        val bundleResponse = if (forIssuesCids != null) BundlePrices() else BundlePrice()
        val xml = httpRequestHelper.getResponseElement()
        // Listeners are registered before request so that the reply's elements populate
        // bundleResponse. The success check right after request relies on that having happened
        // during the call.
        xml.getChild("status").setEndTextElementListener { body ->
            applyStatus(bundleResponse, body)
        }
        xml.getChild("full-price").setEndTextElementListener { body ->
            applyFullPrice(bundleResponse, body)
        }
        xml.getChild("discount").setEndTextElementListener { body ->
            applyDiscount(bundleResponse, body)
        }
        xml.getChild("adjusted-price").setEndTextElementListener { body ->
            applyAdjustedPrice(bundleResponse, body)
        }
        xml.getChild("price").setEndTextElementListener { body ->
            applyPrice(bundleResponse, body)
        }
        xml.getChild("challengeUrl").setEndTextElementListener { body ->
            applyChallengeUrl(bundleResponse, body)
        }
        xml.getChild("orderId").setEndTextElementListener { body ->
            applyOrderId(bundleResponse, body)
        }
        httpRequestHelper.setAuthenticatedExtra(service, builder.toString(), challengeTypeSupport.toString())
        httpRequestHelper.request(service)
        // The event is posted only when the parsed response reports success, so failed attempts
        // publish nothing.
        if (bundleResponse.isSuccess()) {
            RxBus.getInstance().post(BundlePurchased(bundleResponse))
        }
        return bundleResponse
    }

    private fun applyStatus(purchaseStatus: BundleResponse, body: String) {
        purchaseStatus.message = body
    }

    private fun applyFullPrice(purchaseStatus: BundleResponse, body: String) {
        (purchaseStatus as BundlePrices).setBasePrice(body)
    }

    private fun applyDiscount(purchaseStatus: BundleResponse, body: String) {
        (purchaseStatus as BundlePrices).setMonthlyPrice(body)
    }

    private fun applyAdjustedPrice(purchaseStatus: BundleResponse, body: String) {
        (purchaseStatus as BundlePrices).setYearlyPrice(body)
    }

    /**
     * price is the one element handled for both response types: BundlePrice stores it as its
     * price, and BundlePrices stores it as its base price, the same setter that full-price uses.
     */
    private fun applyPrice(purchaseStatus: BundleResponse, body: String) {
        if (purchaseStatus is BundlePrice) {
            purchaseStatus.setPrice(body)
        } else {
            (purchaseStatus as BundlePrices).setBasePrice(body)
        }
    }

    private fun applyChallengeUrl(purchaseStatus: BundleResponse, body: String) {
        purchaseStatus.code = body
    }

    private fun applyOrderId(purchaseStatus: BundleResponse, body: String) {
        purchaseStatus.status = body
    }

    @JvmStatic
    fun getActiveUserBundles(service: Service?): Single<List<UserBundleProduct>> {
        // The callable runs on io and returns the collected list, which is empty when the reply
        // has no user-bundle elements.
        return Single.fromCallable { loadActiveUserBundles(service) }.subscribeOn(Schedulers.io())
    }

    private fun loadActiveUserBundles(service: Service?): List<UserBundleProduct> {
        val result = mutableListOf<UserBundleProduct>()

        val httpRequestHelper = HttpRequestHelper("get-active-user-bundles")
        val xml = httpRequestHelper.getResponseElement()
        // Bundle items are attached to the most recently parsed user bundle
        var userBundle: UserBundleProduct? = null
        val userBundles = xml.getChild("user-bundles").getChild("user-bundle")
        // Each user-bundle start tag builds a product, appends it to result and makes it the
        // target for the items that follow.
        userBundles.setStartElementListener { attrs ->
            userBundle = parseUserBundle(result, attrs)
        }
        val bundleItem = userBundles.getChild("bundle-items").getChild("item")
        // An item seen before any user-bundle finds userBundle still null and is dropped by the
        // safe call in parseBundleItem.
        bundleItem.setStartElementListener { attrs -> parseBundleItem(userBundle, service, attrs) }
        httpRequestHelper.request(service)
        return result
    }

    private fun parseUserBundle(result: MutableList<UserBundleProduct>, attrs: Attributes): UserBundleProduct {
        // Integer.valueOf throws NumberFormatException when the attribute is missing or not
        // numeric, and that exception propagates out of the parse.
        val userProductId = Integer.valueOf(attrs.getValue("user-product-id")).toInt()
        val productId = Integer.valueOf(attrs.getValue("product-id")).toInt()
        val productName = attrs.getValue("product-name")
        val isSubscription = "1" == attrs.getValue("is-subscription")
        val isConsumable = "1" == attrs.getValue("is-consumable")
        val isAutoRenewable = "1" == attrs.getValue("is-auto-renewable")
        val formattedBundlePrice = attrs.getValue("formatted-bundle-price")

        // issue-date-to is parsed in base 10, with 1 passed as the default, and is paired with its
        // period type name.
        val issueDatePeriod = Values.parseIntRadixOrDefault(attrs.getValue("issue-date-to"), 10, 1)
        val issuePeriodName = attrs.getValue("issue-date-to-type")
        val issuePeriod = BundleProduct.Period(issueDatePeriod, issuePeriodName)

        val product = BundleProduct(productId, productName, isSubscription, isConsumable, isAutoRenewable, formattedBundlePrice, issuePeriod)
        val statusName = attrs.getValue("status-name")
        // valueOf requires status-name to match a BundleStatus constant name exactly; otherwise it
        // throws IllegalArgumentException.
        val status = BundleStatus.valueOf(statusName)

        val item = UserBundleProduct(userProductId, product, status)
        // getIndex is negative when the attribute is absent, so renewDate stays unset. An
        // unparsable date is printed and also leaves it unset.
        if (attrs.getIndex("renew-date") >= 0) {
            try {
                val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                item.renewDate = format.parse(attrs.getValue("renew-date"))
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        result.add(item)
        return item
    }

    /**
     * Nothing is added when userBundle or its bundleItems is null.
     */
    private fun parseBundleItem(userBundle: UserBundleProduct?, service: Service?, attrs: Attributes) {
        userBundle?.bundleItems?.add(
            Publication.Builder()
                .withService(service)
                .withTitle(attrs.getValue("publication-name"))
                .withCid(attrs.getValue("publication-cid"))
                .build()
        )
    }

    @JvmStatic
    fun purchaseBundleForCid(service: Service, productId: Int, forPubCid: String?, forPurchaseIssueDate: Date?): BundleResponse {
        // A null cid gives a null list, so the purchase is sent without cid elements and parsed
        // into a BundlePrice. Otherwise one cid with its optional issue date is sent, and it is
        // flagged main-title because confirm is true.
        val forIssuesCids = forPubCid?.let { listOf(Pair(it, forPurchaseIssueDate)) }
        return purchaseBundle(service, productId, true, forIssuesCids, forPubCid, null)
    }
}
