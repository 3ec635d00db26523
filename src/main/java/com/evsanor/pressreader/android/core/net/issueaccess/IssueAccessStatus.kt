/*
 * Holds whether access to an issue is granted plus a mutable list of products, and answers lookups
 * by product name over that list. retainVerifiedProducts prunes the list in place, so later
 * lookups, getSkus, equality and hashing reflect only the names that survived pruning.
 */
package com.evsanor.pressreader.android.core.net.issueaccess

import com.evsanor.pressreader.android.iap.IapProduct

class IssueAccessStatus(
    private val isAccessGranted: Boolean,
    private val iapProducts: MutableList<IapProduct>
) {

    fun hasIapProduct(productName: String?) = iapProducts.any { it.productName == productName }

    fun hasAnyProductFlagged() = iapProducts.any { it.isFreeTrial }

    fun isAccessGranted() = isAccessGranted

    fun getSkus() = iapProducts.map { it.productName }

    /**
     * Mutates this instance instead of building a new one: products whose names are absent from
     * the given list are dropped, and survivors keep their order. An empty list clears every
     * product. Returns this for chaining.
     */
    fun retainVerifiedProducts(verifiedIapProduct: List<String>): IssueAccessStatus {
        val verifiedProducts = iapProducts.filter {
            verifiedIapProduct.contains(it.productName)
        }
        iapProducts.clear()
        iapProducts.addAll(verifiedProducts)

        return this
    }

    fun findSku(sku: String?) = iapProducts.firstOrNull { it.productName == sku }?.productName

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IssueAccessStatus) return false

        if (isAccessGranted != other.isAccessGranted) return false
        if (iapProducts != other.iapProducts) return false

        return true
    }

    override fun hashCode(): Int {
        var result = if (isAccessGranted) 1 else 0
        result = 31 * result + iapProducts.hashCode()
        return result
    }

    override fun toString(): String {
        return "IssueAccessStatus(isAccessGranted=$isAccessGranted, iapProducts=$iapProducts)"
    }
}
