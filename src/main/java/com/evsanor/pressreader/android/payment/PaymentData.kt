/*
 * Builds the list of billing products to offer for an issue purchase from the subscription plans,
 * the issue response and optional premium product info, and gives value equality over those
 * inputs. orderItems is computed once, at construction, and in the premium case it also removes
 * the chosen products from the response's iapProducts and iapProductIds, so creating this class
 * changes the response object passed in.
 */
package com.evsanor.pressreader.android.payment

import android.util.SparseArray
import com.evsanor.pressreader.android.core.GetIssuesResponse
import com.evsanor.pressreader.android.core.accessmode.BillingProduct
import com.evsanor.pressreader.android.core.accessmode.PremiumProductInfo
import com.evsanor.pressreader.android.registration.RegistrationField
import com.evsanor.pressreader.android.registration.Subscription

class PaymentData(
        val subscriptionPlans: List<Subscription>,
        val userData: SparseArray<RegistrationField>,
        val getIssuesResponse: GetIssuesResponse,
        val premiumInfo: PremiumProductInfo? = null
) {
    /**
     * Branches are tried in order: a premium product id wins, then a PressDisplay service, then
     * the general plan list.
     */
    val orderItems: List<BillingProduct> =
            when {
                premiumInfo?.premiumProductId != null -> {
                    // Matches are copied into their own list first, so the removals below walk
                    // that copy and not the list being changed; e.g. premium id P with products
                    // [P, Q] gives one IAP item for P and leaves only Q in the response.
                    val products = ArrayList(getIssuesResponse.iapProducts.filter { it.productName == premiumInfo.premiumProductId})
                    products.map { product ->
                        getIssuesResponse.iapProducts.remove(product)
                        getIssuesResponse.iapProductIds.remove(product.productName)
                        BillingProduct.createIapProduct(product, premiumInfo.isTrialEligible)
                    }
                }
                getIssuesResponse.service.isPressDisplay ->
                    subscriptionPlans.filter { it.isActive}
                            .map { BillingProduct.createSubscription(it) }
                else -> {
                    val collection = subscriptionPlans.filter { !it.isFree }
                            .map { BillingProduct.createSubscription(it) }
                    when {
                        // If every plan is free, the first plan is offered anyway; e.g. [free A,
                        // free B] gives [A], [free A, paid B] gives [B], and no plans give an
                        // empty list.
                        collection.isEmpty() -> {
                            if (subscriptionPlans.isNotEmpty()) {
                                listOf(BillingProduct.createSubscription(subscriptionPlans[0]))
                            } else {
                                listOf()
                            }
                        }
                        else -> collection
                    }
                }
            }


    /**
     * Equality and hashing cover only the four constructor properties; orderItems is left out.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PaymentData) return false

        if (subscriptionPlans != other.subscriptionPlans) return false
        if (userData != other.userData) return false
        if (getIssuesResponse != other.getIssuesResponse) return false
        if (premiumInfo != other.premiumInfo) return false

        return true
    }

    override fun hashCode(): Int {
        var result = subscriptionPlans.hashCode()
        result = 31 * result + userData.hashCode()
        result = 31 * result + getIssuesResponse.hashCode()
        result = 31 * result + (premiumInfo?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PaymentData(subscriptionPlans=$subscriptionPlans, userData=$userData, getIssuesResponse=$getIssuesResponse, premiumInfo=$premiumInfo)"
    }
}
