/*
 * Keeps an in-memory map of services keyed by name, filled when constructed from database rows and
 * per-service shared preferences, and answers lookups by name, id and URL. addService and
 * removeService change that map and then fan out: they load user info and subscription status,
 * clear pending subscription cache entries, delete database rows and auto-delivery subscriptions,
 * and post events on RxBus. A removed service is held until the next addService, so the add event
 * can pair the new service with it.
 */
package com.evsanor.pressreader.android.core

import android.content.Context
import android.text.TextUtils
import com.evsanor.pressreader.android.core.autodelivery.AutoDeliveryManager
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.config.DeviceIdentifier
import com.evsanor.pressreader.android.core.events.ServiceFlag
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.core.net.AccountApi
import com.evsanor.pressreader.android.core.net.SubscriptionApi
import com.evsanor.pressreader.android.core.net.cache.SubscriptionCache
import com.evsanor.pressreader.android.core.servicedb.ServiceDao
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.view.model.UserInfo
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ServiceRepository internal constructor(val context: Context, db: DatabaseHelper, private val generalInfo: DeviceIdentifier, private val appConfiguration: AppConfig, private val subscriptionsCacheDataSource: SubscriptionCache) {
    /**
     * Keyed by Service.name, so adding a service whose name already exists replaces the earlier
     * entry.
     */
    private val services: HashMap<String, Service> = HashMap()
    /**
     * Set by removeService and used by the next addService, which posts it in a ServicePair and
     * then clears it.
     */
    private var removedService: Service? = null
    private var serviceNames: String? = null

    /**
     * Returns a fresh ArrayList on each call, so callers can iterate while the map changes; the
     * order follows HashMap iteration and is not defined.
     */
    val allServices: List<Service>
        get() = ArrayList(services.values)

    val currentService: Service?
        get() = if (AppContainer.peekInstance().coreServices.isWebRegistrationEnabled()) getActiveServices().firstOrNull() else defaultService

    val count: Int
        get() = services.size

    /**
     * The current service has a signed-in (registered) account.
     */
    val isAuthorized: Boolean
        get() = currentService?.isRegisteredUser == true

    /**
     * Picks the service with the largest id, and on a tie keeps the first one seen. For ids 3, 7
     * and 5 it returns 7; with no services it is null.
     */
    val newestService: Service?
        get() {
            var result: Service? = null
            for (current in allServices) {
                if (result == null || result.id < current.id) {
                    result = current
                }
            }
            return result
        }

    /**
     * Null when there are no services. In smart-edition mode it is the first map value, which with
     * a HashMap is not a defined choice; otherwise it is the service whose name equals the
     * device's serviceName, or null if none does.
     */
    val defaultService: Service?
        get() = if (count == 0) {
            null
        } else if (appConfiguration.appMode.isSmartEdition) {
            services.values.first()
        } else {
            findByName(generalInfo.serviceName)
        }

    /**
     * True if any service is unfinished and not offline; hasUnfinishedCurrentService applies the
     * same test only to defaultService.
     */
    val hasUnfinishedService: Boolean
        get() {
            for (service in allServices) {
                if (service.isUnfinished && !service.isOffline) {
                    return true
                }
            }
            return false
        }

    val hasUnfinishedCurrentService: Boolean
        get() {
            val service = defaultService
            return service != null && service.isUnfinished && !service.isOffline
        }

    /**
     * Services must be loaded before the name list is built from them.
     */
    init {
        loadServices(context, db, generalInfo)
        updateServiceNames()
    }

    fun getActiveServices(): List<Service> = allServices.filter { it.isOffline }

    // Load services from db
    private fun loadServices(context: Context, db: DatabaseHelper, deviceInfo: DeviceIdentifier) {
        // use closes the cursor after the loop, and a null cursor leaves the map empty. Column
        // indexes are looked up once by name before the rows are read.
        ServiceDao.queryAll(db.writableDatabase)?.use {
            val idIdx = it.getColumnIndex("id")
            val nameIdx = it.getColumnIndex("name")
            val labelIdx = it.getColumnIndex("display_name")
            val regionIdx = it.getColumnIndex("client_name")
            val domainIdx = it.getColumnIndex("url")
            val websiteUrlIdx = it.getColumnIndex("application_url")
            val subscriberIdIdx = it.getColumnIndex("user_name")
            val activationNumberIdx = it.getColumnIndex("activation_number")
            val accountTypeIdx = it.getColumnIndex("activation_type")
            val activationIdIdx = it.getColumnIndex("activation_id")
            val accountIdIdx = it.getColumnIndex("online_view_url")
            val fallbackNameIdx = it.getColumnIndex("logon_name")
            val titleIdx = it.getColumnIndex("full_name")
            val userInfoIdx = it.getColumnIndex("user_info")
            val extraInfoIdx = it.getColumnIndex("photo_url") // photo url
            val userIdIdx = it.getColumnIndex("account_number")
            while (it.moveToNext()) {
                val service = Service()
                service.id = it.getLong(idIdx)
                service.name = it.getString(nameIdx)
                service.label = it.getString(labelIdx)
                service.region = it.getString(regionIdx)
                service.domain = it.getString(domainIdx)
                service.websiteUrl = it.getString(websiteUrlIdx)
                service.subscriberId = it.getString(subscriberIdIdx)
                service.activationNumber = it.getString(activationNumberIdx)

                // Only an activation_type of 1 marks a registered user; any other value, 0
                // included, is a device account.
                val registeredUser = it.getInt(accountTypeIdx) == 1
                service.accountType = if (registeredUser) Service.AccountType.RegisteredUser else Service.AccountType.DeviceAccount

                service.activationId = it.getString(activationIdIdx)
                service.accountId = it.getString(accountIdIdx)

                // Per-service settings live in the services preferences under the service name
                // plus a suffix; removeService deletes the same three keys.
                val prefs = context.getSharedPreferences("services", Context.MODE_PRIVATE)
                service.url = prefs.getString(service.name + "_url", null)
                service.isOptedOut = prefs.getBoolean(service.name + "_optout", false)
                service.isOffline = prefs.getBoolean(service.name + "_offline", false)

                service.fallbackName = it.getString(fallbackNameIdx)

                service.title = it.getString(titleIdx)
                val userString = it.getString(userInfoIdx)
                service.userInfo = UserInfo(userString)
                service.extraInfo = it.getString(extraInfoIdx)
                // fall back to -1 when the value can't be read
                try {
                    service.userId = it.getLong(userIdIdx)
                } catch (exception: Exception) {
                    service.userId = -1
                }

                // In smart-edition mode every service is trial-eligible; otherwise only the one
                // whose name matches the device's serviceName, ignoring case.
                service.isTrialEligible = if (appConfiguration.appMode.isSmartEdition) true else deviceInfo.serviceName.equals(service.name, ignoreCase = true)

                // Rows with the same name overwrite each other, so the last row read wins.
                services[service.name] = service
            }
        }
    }

    private fun updateServiceNames() {
        // Joins the names with Kotlin's default separator, a comma followed by a space.
        serviceNames = allServices.joinToString { it.name }
    }

    /**
     * Scans every service in turn, comparing ids, and returns the first match or null.
     */
    fun findById(id: Long?): Service? {
        services.let {
            for (item in it.values) {
                if (id == item.id) {
                    return item
                }
            }
        }

        return null
    }

    /**
     * Exact, case-sensitive lookup by map key.
     */
    fun findByName(name: String?): Service? {
        return services[name]
    }

    /**
     * Falls back to defaultService when no service has this name, so the result is null only when
     * that is null too.
     */
    fun getServiceOrDefault(name: String?): Service? {
        return findByName(name) ?: defaultService
    }

    fun findByUrl(url: String): Service? {
        // An empty URL returns null at once, so it never matches a service whose url is empty.
        if (TextUtils.isEmpty(url)) {
            return null
        }

        services.let {
            for (item in it.values) {

                if (url == item.url) {
                    return item
                }
            }
        }

        return null
    }

    fun hasSameServices(services: List<Service>?): Boolean {
        // The argument must be non-null or !! throws. Lists of a different length are never the
        // same; lists of equal length are compared by the sum of their ids.
        if (services!!.size == count) {
            val sum1 = sumServiceIds(services)
            val sum2 = sumServiceIds(allServices)
            return sum1 == sum2
        }

        return false
    }

    fun addService(service: Service) {
        // Adds or replaces the service by name before any network work, so lookups already see it
        // while the calling thread waits on the latch.
        services[service.name] = service
        updateServiceNames()

        // The subscribe callback releases the latch. Without it the calling thread blocks for up to 60
        // seconds, then continues. An interrupt is only printed.
        val isCurrentProfileLoaded = CountDownLatch(1)
        // onErrorComplete turns an error into completion, so a failed user-info request also
        // releases the latch.
        AccountApi.getUserInfo(service).ignoreElement().onErrorComplete().subscribe { isCurrentProfileLoaded.countDown() }
        try {
            isCurrentProfileLoaded.await(60, TimeUnit.SECONDS)
        } catch (ex: InterruptedException) {
            ex.printStackTrace()
        }

        // Subscription status is requested only after the user-info wait ends, and its result is
        // not kept here.
        SubscriptionApi.observeSubscriptionStatus(service).subscribe()
        subscriptionsCacheDataSource.removePending(service)
        // Pairs the new service with the last removed one, which is null if nothing has been
        // removed since the previous add.
        RxBus.getInstance().post(ServicePair(service, removedService))
        removedService = null
    }

    fun removeService(name: String, fakeRemove: Boolean) {
        // The map entry and the three preference keys are cleared even when no service has this
        // name; database rows, auto-delivery subscriptions and cache entries are touched only for
        // a service that was found.
        val service = services[name]
        services.remove(name)
        updateServiceNames()
        context.getSharedPreferences("services", Context.MODE_PRIVATE).edit()
                .remove(name + "_url")
                .remove(name + "_optout")
                .remove(name + "_offline")
                .apply()

        if (service != null) {
            ServiceDao.deleteService(service)
            AutoDeliveryManager.removeServiceSubscriptions(service)
            subscriptionsCacheDataSource.removePending(service)
            removedService = service
            // fakeRemove is only passed on in the ServiceFlag event; this method removes the same
            // state either way.
            RxBus.getInstance().post(ServiceFlag(service, fakeRemove))
        }
    }

    companion object {
        /**
         * Sums the ids as a Long; an empty list gives 0.
         */
        @JvmStatic
        fun sumServiceIds(list: List<Service>): Long = list.map { it.id }.sum()
    }
}
