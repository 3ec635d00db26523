/*
 * Loads the account profile for a service, parses it either into a DisplayInfo or into a sparse
 * array of registration fields, and sends credit card updates. Profile reads go through
 * loadUserProfile, which serves a cached response unless forced and otherwise sends the request. A
 * network success is cached for one hour. It also copies phone display settings and the account
 * number onto the Service, saving the Service when the user id changes. getUserProfile
 * additionally writes display names back to the Service.
 */
package com.evsanor.pressreader.android.core.net.repository

import android.util.Pair
import android.util.SparseArray
import com.evsanor.pressreader.android.util.Values
import com.evsanor.pressreader.android.core.DisplayInfo
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.net.AccountApi
import com.evsanor.pressreader.android.core.net.injection.UserProfileRequests
import com.evsanor.pressreader.android.core.net.cache.ResponseCache
import com.evsanor.pressreader.android.core.net.parser.AccountParser
import com.evsanor.pressreader.android.core.net.parser.CreditUpdateParser
import com.evsanor.pressreader.android.core.net.parser.RegistrationParser
import com.evsanor.pressreader.android.core.net.parser.ResponseParser
import com.evsanor.pressreader.android.core.servicedb.ServiceDao
import com.evsanor.pressreader.android.network.activation.ActivationRequest
import com.evsanor.pressreader.android.network.activation.ActivationSuccess
import com.evsanor.pressreader.android.network.activation.DqError
import com.evsanor.pressreader.android.network.activation.DqResponse
import com.evsanor.pressreader.android.registration.RegistrationField
import com.evsanor.pressreader.android.registration.RegistrationFieldMap
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Date

class UserProfileRepository internal constructor(
    private val dqDataSource: UserProfileRequests,
    private val cacheDataSource: ResponseCache,
    private val mapperToProfile: AccountParser,
    private val mapperToSparseArray: RegistrationParser,
    private val mapperUpdateCCData: CreditUpdateParser
) {
    /**
     * Side effects come before parsing: the cache entry, the Service fields and any database
     * update happen even if mapper.parse then throws. Non-success responses throw their DqError
     * exception.
     */
    private fun <T> fetchAndCacheProfile(response: DqResponse, request: ActivationRequest, service: Service, mapper: ResponseParser<T>): T {
        return when (val networkResponse = response.response) {
            is ActivationSuccess -> {
                // Expiry is an absolute time: now plus 1*60*60*1000 = 3,600,000 ms, one hour.
                cacheDataSource.put(request, response, Date().time + 1 * 60 * 60 * 1000)
                val xml = networkResponse.xml

                val accountStatus = xml.getChild("account-status")

                // Only the exact attribute value "1" enables the flag; an absent or different
                // value sets it false.
                service.isShowPrintSubscriberPhone = "1" == accountStatus.attributes["show-print-subscriber-phone"]
                service.printSubscriberPhoneName = accountStatus.attributes["print-subscriber-phone-name"]

                // A missing or unparsable account number becomes 0, which is then stored as userId
                // if it differs.
                val uid = Values.parseLongOrDefault(xml.getChild("account-number").value, 0L)

                // The Service is saved only when the id changed, so an unchanged profile causes no
                // database write.
                if (service.userId != uid) {
                    service.userId = uid
                    ServiceDao.updateService(service)
                }
                mapper.parse(xml)
            }
            else -> throw (networkResponse as DqError).exception
        }
    }

    private fun <T> loadUserProfile(service: Service, additionalInfo: Boolean, force: Boolean, mapper: ResponseParser<T>): Single<T> {
        val request = dqDataSource.buildUserProfileRequest(service, additionalInfo)
        // The cache is keyed by request, so both parsers share the entries for the same service
        // and additionalInfo. A cache hit skips fetchAndCacheProfile and therefore leaves the
        // Service fields untouched.
        if (!force) {
            val cachedResponse = cacheDataSource.get(request)

            if (cachedResponse != null) {
               return Single.fromCallable { mapper.parse((cachedResponse.response as ActivationSuccess).xml) }
            }
        }
        return dqDataSource.send(request)
            .map { fetchAndCacheProfile(it, request, service, mapper) }
            .observeOn(Schedulers.io())
    }

    private fun applyProfileUpdate(service: Service, it: DisplayInfo) {
        // All three fields are overwritten and saved together when any one of them differs.
        if (service.title != it.displayName || service.extraInfo != it.subtitle || service.fallbackName != it.label) {
            service.fallbackName = it.label
            service.title = it.displayName
            service.extraInfo = it.subtitle
            ServiceDao.updateService(service)
        }
    }

    private fun mapCreditCardUpdate(networkResponse: DqResponse): AccountApi.UpdateAccountStatus {
        return when (val response = networkResponse.response) {
            is ActivationSuccess -> mapperUpdateCCData.parse(response.xml)
            else -> AccountApi.UpdateAccountStatus().apply {
                errors =
                    listOf(
                        Pair(
                            606,
                            (response as DqError).exception.message
                        )
                    )
            }
        }
    }

    fun getUserProfile(service: Service, force: Boolean, additionalInfo: Boolean): Single<DisplayInfo> {
        return loadUserProfile(service, additionalInfo, force, mapperToProfile)
            .doOnSuccess { applyProfileUpdate(service, it) }
    }

    /**
     * By default this fetches from the network and requests additional info.
     */
    fun getUserProfileSparseArray(service: Service, force: Boolean = true, additionalInfo: Boolean = true): Single<SparseArray<RegistrationField>> {
        return loadUserProfile(service, additionalInfo, force, mapperToSparseArray)
    }

    fun updateCreditCard(
        service: Service,
        updateData: RegistrationFieldMap
        ,
        isForTrial : Boolean
    ): Single<AccountApi.UpdateAccountStatus> {
        return dqDataSource.updateCreditCard(service, updateData, isForTrial)
            .map { mapCreditCardUpdate(it) }
    }
}
