/*
 * Holds a bundle's price, period and coverage data and restores it from an Android Parcel. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them. The computed
 * properties derive price, frequency, display name and coverage from that restored state. Coverage
 * is decided by the attached NewspaperBundleInfo entries, whose cid values are matched against
 * requested ids, with "all" matching everything.
 */
package com.evsanor.pressreader.android.core.catalog.bundles

import android.os.Parcel
import android.os.Parcelable
import com.evsanor.pressreader.android.core.Frequency
import com.evsanor.pressreader.android.core.catalog.BaseItem
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.utils.PriceFormatter
import com.evsanor.pressreader.android.iap.IapProduct
import com.evsanor.pressreader.android.util.Values
import java.util.Date

class Bundle() : BaseItem(), Parcelable {

    var productId: String? = null
        private set
    private var subscriptionId: String? = null
    private var periodCount: Int? = null
    private var periodUnit: String? = null
    private var priceText: String? = null
    private var rawPriceLabel: String? = null
    var iapProduct: IapProduct? = null
        private set
    private var type: BundleKind = BundleKind.Undefined
    /**
     * Kept as text; quantityValue converts it with toInt, so a non-numeric value makes that getter
     * throw NumberFormatException.
     */
    private var quantity = "0"
    private var periodCode: String? = null
    // -1 marks a price that has not been parsed yet
    private var cachedPrice: Float? = -1f

    private var active = false
    private var issueLimit = 0
    private var locked = false
    private var renewable = false
    val isRenewable: Boolean get() = renewable
    private var cancelled: Boolean? = null
    private var allAccess = false
    private var validUntil: Date? = null
    private var trial = false
    private var autoRenew = false

    private val bundleInfos = mutableListOf<NewspaperBundleInfo>()
    private val publications = mutableListOf<Publication>()
    private val cids = mutableListOf<String>()
    private val extras = linkedMapOf<String, String>()
    private var lastUpdate = 0L
    private var beginDate: String? = null
    private var finishDate: String? = null
    private var issueMode = 0

    private var customName: String? = null

    enum class BundleKind {
        Undefined, PrepaidIssueDates, PrepaidIssues, PrepaidIssueDateList
    }

    /**
     * Reads must mirror writeToParcel field for field, since changing one order without the other
     * shifts every later value.
     */
    constructor(parcel: Parcel) : this() {
        lastUpdate = parcel.readLong()
        quantity = parcel.readString() ?: "0"
        // The kind travels as its ordinal, so reordering BundleKind changes the meaning of parcels
        // already written.
        type = BundleKind.values()[parcel.readInt()]
        productId = parcel.readString()
        subscriptionId = parcel.readString()
        // writeToParcel stores a null periodCount as 0, so it comes back as 0 rather than null.
        periodCount = parcel.readInt()
        periodUnit = parcel.readString()
        // For example, periodCount 3 and periodUnit "m" give "3m", which frequency maps to
        // Quarterly; a null unit gives "3null", which falls through to Months.
        periodCode = "$periodCount$periodUnit"
        trial = parcel.readByte() != 0.toByte()
        renewable = parcel.readByte() != 0.toByte()
        autoRenew = parcel.readByte() != 0.toByte()
        active = parcel.readByte() != 0.toByte()
        issueLimit = parcel.readInt()
        beginDate = parcel.readString()
        finishDate = parcel.readString()
        // readValue and writeValue keep null, so an unknown cancelled state survives the round
        // trip.
        cancelled = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        locked = parcel.readByte() != 0.toByte()
        issueMode = parcel.readInt()
        val time = parcel.readLong()
        validUntil = if (time != -1L) Date(time) else null
        priceText = parcel.readString()
        rawPriceLabel = parcel.readString()
        parcel.readStringList(cids)
        parcel.readTypedList(bundleInfos, NewspaperBundleInfo.CREATOR)
    }

    /**
     * The lazy delegate reads iapProduct once, on first access, and later changes to iapProduct
     * are not reflected.
     */
    private val productName: String? by lazy { iapProduct?.productName }

    val price: Float
        get() {
            try {
                // Parsing runs only on the first call and later calls return the cached value;
                // both the 0f default and a thrown exception cache 0f.
                if (cachedPrice == -1f) {
                    cachedPrice = Values.parseFloatOrDefault(priceText, 0f)
                }
            } catch (ex: Exception) {
                cachedPrice = 0f
            }
            return cachedPrice!!
        }

    val priceLabel: String
        get() = rawPriceLabel ?: ""

    val quantityValue get() = quantity.toInt()

    val frequency: Frequency
        get() = when (periodCode) {
            "1m" -> Frequency.Monthly
            "3m" -> Frequency.Quarterly
            "6m" -> Frequency.HalfYearly
            "7d" -> Frequency.Weekly
            "14d" -> Frequency.BiWeekly
            "12m" -> Frequency.Yearly
            "24m" -> Frequency.BiYearly
            else -> Frequency.Months
        }

    /**
     * With allAccess false and no bundle infos, this is false.
     */
    val hasAllAccess get() = allAccess || bundleInfos.any { bundleInfo -> bundleInfo.cid == "all" }

    /**
     * An info with cid "all" matches any request, even an empty one; otherwise some info cid must
     * equal one of the given ids. Unlike hasAllAccess, this ignores the allAccess flag.
     */
    fun containsCid(vararg cid: String): Boolean {
        return bundleInfos.any { bundleInfo -> bundleInfo.cid == "all" }
                || bundleInfos.any { bundleInfo -> cid.contains(bundleInfo.cid) }
    }

    val isSingleIssue get() = issueMode == 1

    val isPrepaidIssueDateList get() = type == BundleKind.PrepaidIssueDateList

    /**
     * customName wins; otherwise the parsed price is formatted with priceLabel, which is "" when
     * rawPriceLabel is null.
     */
    val displayName: String
        get() = customName ?: PriceFormatter.formatPrice(price, priceLabel)

    val isActive get() = active

    /**
     * iapProduct, customName, allAccess, publications and extras are not written, so a restored
     * Bundle has them at their defaults; a null validUntil is written as -1.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(lastUpdate)
        parcel.writeString(quantity)
        parcel.writeInt(type.ordinal)
        parcel.writeString(productId)
        parcel.writeString(subscriptionId)
        parcel.writeInt(periodCount ?: 0)
        parcel.writeString(periodUnit)
        parcel.writeByte(if (trial) 1 else 0)
        parcel.writeByte(if (renewable) 1 else 0)
        parcel.writeByte(if (autoRenew) 1 else 0)
        parcel.writeByte(if (active) 1 else 0)
        parcel.writeInt(issueLimit)
        parcel.writeString(beginDate)
        parcel.writeString(finishDate)
        parcel.writeValue(cancelled)
        parcel.writeByte(if (locked) 1 else 0)
        parcel.writeInt(issueMode)
        parcel.writeLong(validUntil?.time ?: -1)
        parcel.writeString(priceText)
        parcel.writeString(rawPriceLabel)
        parcel.writeStringList(cids)
        parcel.writeTypedList(bundleInfos)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Bundle> {
        override fun createFromParcel(parcel: Parcel): Bundle {
            return Bundle(parcel)
        }

        override fun newArray(size: Int): Array<Bundle?> {
            return arrayOfNulls(size)
        }
    }
}
