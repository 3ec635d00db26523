/*
 * Keeps the client config JSON in a BehaviorSubject, first from a private app file and then from a
 * copy fetched over the network. Construction starts an IO-thread read of the file. If a default
 * service exists, it also fetches at once; otherwise it waits for a trial-eligible ServicePair on
 * RxBus. A fetched config sets onlineLoaded, is published, and is then written back to the file so
 * a later start has it cached. Both publishers lock data, so a slow file read cannot replace a
 * network result.
 */
package com.evsanor.pressreader.android.core.books

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.evsanor.pressreader.android.core.ServiceRepository
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.core.net.ServiceContentClient
import com.evsanor.pressreader.android.eventbus.RxBus
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.InputStreamReader

class ConfigCache(private val context: Context, private val serviceManager: ServiceRepository) {
    /**
     * Set once a network config is published; after that the file copy is ignored and bus events
     * stop triggering fetches.
     */
    private var onlineLoaded: Boolean = false
    private var cacheFileName = ConfigCache::class.java.simpleName
    private val data = BehaviorSubject.create<JsonElement>()

    init {
        loadCachedConfig()
        val service = serviceManager.defaultService
        if (service != null) {
            fetchClientConfig()
        }

        // Without a default service, fetch the config once a suitable service appears
        if (service == null) {
            RxBus.getInstance()
                .ofType(ServicePair::class.java)
                .filter { isConfigRefreshNeeded(it) }
                .subscribe { onRefreshTrigger(it) }
        }
    }

    private fun isConfigRefreshNeeded(it: ServicePair): Boolean {
        val service = it.first
        return service.isTrialEligible && !onlineLoaded
    }

    private fun onRefreshTrigger(it: ServicePair) {
        fetchClientConfig()
    }

    private fun loadCachedConfig() {
        Single.fromCallable { readCacheFile() }
            .subscribeOn(Schedulers.io())
            .subscribe(this::onCachedConfigLoaded)
    }

    private fun readCacheFile(): JsonElement {
        // openFileInput throws when no cache exists, as on first run; the error reaches
        // onCachedConfigLoaded as ex and nothing is published.
        return InputStreamReader(context.openFileInput(cacheFileName)).use {
            JsonParser.parseReader(it)
        }
    }

    private fun onCachedConfigLoaded(config: JsonElement?, ex: Throwable?) {
        synchronized(data) {
            if (config != null && !onlineLoaded) {
                data.onNext(config)
            }
        }
    }

    private fun fetchClientConfig(): Disposable {
        return ServiceContentClient.requestClientConfig()
            .subscribe(this::onClientConfigLoaded)
    }

    private fun onClientConfigLoaded(config: JsonElement?, ex: Throwable?) {
        if (config != null) {
            synchronized(data) {
                onlineLoaded = true
                data.onNext(config)
            }
            // Written outside the lock and on an IO thread; MODE_PRIVATE below replaces the whole
            // previous file.
            saveCacheConfig(config)
        }
    }

    private fun saveCacheConfig(config: JsonElement) {
        Single.fromCallable { writeCacheFile(config) }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    private fun writeCacheFile(config: JsonElement) {
        context.openFileOutput(cacheFileName, Context.MODE_PRIVATE).use {
            it.write(
                config.toString().toByteArray()
            )
        }
    }
}
