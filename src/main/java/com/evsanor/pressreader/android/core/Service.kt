/*
 * Models one account a user holds with a publishing service: its identity, display names, account
 * type and flags. New objects come from factory.create or from a Parcel, and writeToParcel and
 * readFromParcel must handle the same fields in the same order. Several setters also mirror their
 * value into a "services" shared-preferences store, under keys built from name, so name has to be
 * set before them. equals and hashCode depend only on id.
 */
package com.evsanor.pressreader.android.core

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.evsanor.pressreader.android.banners.model.TrialEligibilityResponse
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.network.activation.DqActivation
import com.evsanor.pressreader.android.util.Values
import com.evsanor.pressreader.android.view.model.UserInfo

class Service : Parcelable {
    var id: Long = 0
    var userId: Long = 0
    /**
     * Set this before url, isOptedOut, isOffline or internalRefNumber, because their keys are name
     * plus a suffix. If name is unset, their setters throw internally, the exception is swallowed
     * and nothing is stored.
     */
    lateinit var name: String
    /**
     * Once name is set, reading label never yields null: an unset label reads as name.
     */
    var label: String? = null
        get() = field ?: name
    var region: String? = null
    var domain: String? = null
    var websiteUrl: String? = null
    var accountType: AccountType? = null
    var subscriberId: String? = null
    var activationNumber: String? = null
    lateinit var activationId: String
    var accountId: String? = null
    /**
     * Setting url updates the field and stores the value under name + "_url". A failure to reach
     * the store is ignored, so the field can differ from the stored copy.
     */
    var url: String? = null
        get() = field
        set(value) {
            field = value
            try {
                AppContainer.peekInstance()
                    .userProvider
                    .getSharedPreferences("services")
                    .edit()
                    .putString(name + "_url", value)
                    .apply();
            } catch (e: Exception) {}
        }

    /**
     * Only updateLastUpdated and readFromParcel change this value, which holds epoch milliseconds.
     */
    var lastUpdated: Long = 0
        private set
    var fallbackName: String? = null
    var title: String? = null
    var extraInfo: String? = null
    var isActive: Boolean = true
    var userInfo: UserInfo? = null
    /**
     * Reads prefer the stored copy under name + "_internalRefNumber". They fall back to the field
     * when nothing is stored or the store cannot be reached; writes update both.
     */
    var internalRefNumber: String? = null
        get() {
            return try {
                AppContainer.peekInstance()
                    .appContext
                    .getSharedPreferences("services", Context.MODE_PRIVATE)
                    .getString(name + "_internalRefNumber", field);
            } catch (e: Throwable) {
                field;
            }
        }
        private set(value) {field = value
            saveInternalRefNumber(value)
        }

    var hidden: Boolean = false
    var isShowPrintSubscriberPhone: Boolean = false
    var printSubscriberPhoneName: String? = null
    var ownerName: String? = null
    var isTrialEligible: Boolean = false
    var paymentMethod: IssueAccessState? = null
    var trialEligibility: TrialEligibilityResponse? = null

    enum class AccountType {
        RegisteredUser,
        DeviceAccount
    }

    /**
     * Builds Service objects. The companion's create and createFromParcel both forward here.
     */
    object factory {
        fun create(
            id: Long,
            name: String,
            label: String?,
            region: String?,
            domain: String?,
            websiteUrl: String?,
            subscriberId: String?,
            activationNumber: String,
            accountType: AccountType?,
            activationId: String,
            url: String?,
            fallbackName: String?,
            firstName: String?,
            lastName: String?,
            extraInfo: String?,
            internalRefNumber: String?
        ): Service {
            val service = Service()
            // The id argument is stored in userId; the id field keeps its default of 0.
            service.userId = id
            service.name = name
            service.label = label
            service.region = region
            service.domain = domain
            // A null or empty websiteUrl is replaced by a fixed default address.
            service.websiteUrl = if (TextUtils.isEmpty(websiteUrl)) "http://www.publisher.example/reader/" else websiteUrl
            service.subscriberId = subscriberId
            service.activationNumber = activationNumber
            service.accountType = accountType
            service.activationId = activationId
            service.fallbackName = fallbackName

            // title is built as "first last", with a missing part read as empty, and then trimmed
            // by the loop below.
            var chars = String.format("%s %s", firstName ?: "", lastName ?: "");
            var start = 0;
            var end = chars.length - 1;
            // middle is false while the loop skips from the front and true once a visible char is
            // found, after which it trims from the back. Any char at or below ' ' counts as
            // whitespace. Example: first name null and last name "Lee" give " Lee", start moves to
            // 1, and title becomes "Lee". Both null give " ", start passes end, and title is
            // empty.
            var middle = false;

            // strip leading and trailing whitespace from the full name
            loop@ while (start <= end) {
                val index = if (!middle) start else end
                val match = chars.get(index) <= ' '

                if (!middle) {
                    if (!match) {
                        middle = true
                    } else {
                        start++
                    }
                } else if (match) {
                    end--
                } else {
                    break@loop
                }
            }

            service.title = chars.subSequence(start, end + 1).toString()
            service.extraInfo = extraInfo
            // Both setters run after name is assigned, so they store under this service's keys.
            service.url = url
            service.internalRefNumber = internalRefNumber
            // isTrialEligible is true only when name matches settings.serviceName ignoring case; it
            // stays false if the container is unavailable.
            try {
                AppContainer.peekInstance()
                    .settings
                    .let { settings ->
                        service.isTrialEligible = settings.serviceName.equals(name, true)
                    };
            } catch (e: Exception) {}
            return service
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them, so a change to either
         * method must be mirrored in the other.
         */
        fun readFromParcel(parcel: Parcel): Service {
            var service = Service()
            service.id = parcel.readLong()
            service.name = parcel.readString()!!
            service.label = parcel.readString()
            service.region = parcel.readString()
            service.domain = parcel.readString()
            service.websiteUrl = parcel.readString()
            // accountType is read back by ordinal, matching the ordinal that writeToParcel writes.
            service.accountType = AccountType.values()[parcel.readInt()]
            service.subscriberId = parcel.readString()
            service.activationNumber = parcel.readString()
            service.activationId = parcel.readString()!!
            service.accountId = parcel.readString()
            // Assigning url and isOptedOut here also writes them to the preferences store through
            // their setters.
            service.url = parcel.readString()
            service.isOptedOut = parcel.readInt() == 1
            service.lastUpdated = parcel.readLong()
            service.fallbackName = parcel.readString()
            service.title = parcel.readString()
            service.extraInfo = parcel.readString()
            service.userId = parcel.readLong()
            // writeToParcel sends an empty string when userInfo is missing, and this line always
            // builds a UserInfo from whatever it reads. A null userInfo therefore comes back
            // non-null.
            service.userInfo = UserInfo(parcel.readString());
            service.internalRefNumber = parcel.readString()
            return service
        }
    }

    /**
     * Returns the first non-empty value among title and subscriberId, else fallbackName, which may
     * itself be empty or null.
     */
    val displayName: String?
        get() = if (!TextUtils.isEmpty(title)) title
        else if (!TextUtils.isEmpty(subscriberId)) subscriberId
        else fallbackName

    val userName: String?
        get() = userInfo?.userProfileId
    /**
     * Uses the nickname when userInfo exists and has one, otherwise title. A null result throws at
     * the !!.
     */
    val accountName: String
        get() = (if (userInfo != null)
            if (!Values.isEmpty(userInfo?.nickname)) userInfo?.nickname else title
        else title)!!

    /**
     * Built from toString, so it carries label, or name when label is unset.
     */
    val contentDescription: String
        get() = "ServiceContentDescription_" + this

    val isDeviceAccount: Boolean
        get() = accountType === AccountType.DeviceAccount

    val isRegisteredUser: Boolean
        get() = accountType === AccountType.RegisteredUser

    val isPressDisplay: Boolean
        get() = name == "PressDisplay.com"

    /**
     * A device account: the user has not yet signed in to finish it.
     */
    val isUnfinished: Boolean
        get() = isDeviceAccount

    /**
     * Each set is mirrored under name + "_optout", as url is. The getter reads only the field,
     * never the store.
     */
    var isOptedOut: Boolean = false
        get() = field
        set(value) {
            field = value
            try {
                AppContainer.peekInstance()
                    .userProvider
                    .getSharedPreferences("services")
                    .edit()
                    .putBoolean(name + "_optout", value)
                    .apply()
            } catch (e: Throwable) {}
        }

    /**
     * Stored under name + "_offline" when set, but never written to a Parcel, so a parcelled copy
     * starts as false.
     */
    var isOffline: Boolean = false
        set(value) {
            field = value
            try {
                AppContainer.peekInstance()
                    .userProvider
                    .getSharedPreferences("services")
                    .edit()
                    .putBoolean(name + "_offline", value)
                    .apply()
            } catch (e: Throwable) {}
        }

    fun updateLastUpdated() {
        lastUpdated = System.currentTimeMillis()
    }

    fun toAnalyticsModel(): DqActivation =
        DqActivation(
            name,
            subscriberId,
            activationNumber,
            url,
            isActive
        )

    /**
     * Failures to reach the store are ignored, since the field already holds the value.
     */
    private fun saveInternalRefNumber(internalRefNumber: String?) {
        try {
            AppContainer.peekInstance()
                .appContext
                .getSharedPreferences("services", Context.MODE_PRIVATE)
                .edit()
                .putString(name + "_internalRefNumber", internalRefNumber)
                .apply()
        } catch (e: Exception) {}

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The classes must match exactly, so an instance of a subclass never equals a plain
        // Service.
        if (other == null || Service::class.java != other::class.java) return false

        val service = other as Service

        return id == service.id
    }

    /**
     * Keeps the low 32 bits of id, e.g. 4294967297 hashes to 1. Equal ids still give equal hashes.
     */
    override fun hashCode(): Int {
        return id.toInt()
    }

    override fun toString(): String = label ?: name

    /**
     * accountType must be set before parcelling, because a null value throws NullPointerException
     * at the !!.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        // label's getter already falls back to name, so the reader receives name when no label was
        // set.
        dest.writeString(label ?: name)
        dest.writeString(region)
        dest.writeString(domain)
        dest.writeString(websiteUrl)
        dest.writeInt(accountType!!.ordinal)
        dest.writeString(subscriberId)
        dest.writeString(activationNumber)
        dest.writeString(activationId)
        dest.writeString(accountId)
        dest.writeString(url)
        dest.writeInt(if (isOptedOut) 1 else 0)
        dest.writeLong(lastUpdated)
        dest.writeString(fallbackName)
        dest.writeString(title)
        dest.writeString(extraInfo)
        dest.writeLong(userId)
        dest.writeString(userInfo?.toJsonObject()?.toString() ?: "");
        dest.writeString(internalRefNumber)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Serves Android's Parcelable lookup and gives Java callers a static create that forwards to
     * factory.create.
     */
    companion object CREATOR : Parcelable.Creator<Service> {
        @JvmStatic
        fun create(
            id: Long,
            name: String,
            label: String?,
            region: String?,
            domain: String?,
            websiteUrl: String?,
            subscriberId: String?,
            activationNumber: String,
            accountType: AccountType?,
            activationId: String,
            url: String?,
            fallbackName: String?,
            firstName: String?,
            lastName: String?,
            extraInfo: String?,
            internalRefNumber: String?
        ): Service {
            return factory.create(
                id,
                name,
                label,
                region,
                domain,
                websiteUrl,
                subscriberId,
                activationNumber,
                accountType,
                activationId,
                url,
                fallbackName,
                firstName,
                lastName,
                extraInfo,
                internalRefNumber
            )
        }

        override fun createFromParcel(parcel: Parcel): Service {
            return factory.readFromParcel(parcel)
        }

        override fun newArray(size: Int): Array<Service?> {
            return arrayOfNulls(size)
        }
    }
}
