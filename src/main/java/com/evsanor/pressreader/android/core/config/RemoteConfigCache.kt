/*
 * Holds a string-to-string remote config map in a BehaviorSubject that callers read through
 * getInt, getBoolean or a subscription. On construction it loads a config cached in a private XML
 * file on an io thread. It then fetches from the network, either at once when a default service
 * exists or when a matching RxBus ServicePair arrives. Each successful fetch is written to the
 * file, and a non-empty one sets loaded and replaces the subject value. The loaded flag stops a
 * slower file read from overwriting fetched data.
 */
package com.evsanor.pressreader.android.core.config

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.ServiceRepository
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.core.net.ServiceContentClient
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.util.Values
import com.evsanor.pressreader.android.util.xml.XmlNode
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.Locale

class RemoteConfigCache(private val context: Context, private val serviceManager: ServiceRepository) {

    private val fileName = RemoteConfigCache::class.java.simpleName
    private val configSubject = BehaviorSubject.create<Map<String, String>>()

    /**
     * This is set only on the main thread after a non-empty fetch, and both shouldFetch and
     * onConfigLoaded check it.
     */
    private var loaded = false
    val isLoaded get() = loaded

    init {
        loadSavedConfig()
        if (serviceManager.defaultService == null) {
            // Without a default service, it waits for events whose first service is trial eligible
            // and ignores them once a fetch has succeeded.
            RxBus.getInstance().ofType(ServicePair::class.java)
                .filter { shouldFetch(it) }
                .subscribe { onServiceReady(it) }
        } else {
            fetchConfig(serviceManager.defaultService)
        }
    }

    fun getConfigSubject() = configSubject

    fun getInt(key: String, defaultValue: Int): Int {
        // Returns the default when no map has been published yet or the key is absent; otherwise
        // the value goes through Values.parseIntOrDefault with the same default.
        val v = configSubject.value?.run {
            if (containsKey(key)) {
                Values.parseIntOrDefault(get(key), defaultValue)
            } else null
        }

        return v ?: defaultValue
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        val v = configSubject.value?.run {
            // toBoolean is true only for "true", ignoring case, so any other stored value gives
            // false rather than the default.
            if (containsKey(key)) {
                get(key).toBoolean()
            } else null
        }

        return v ?: defaultValue
    }

    private fun shouldFetch(it: ServicePair) = it.first.isTrialEligible && !isLoaded

    private fun onServiceReady(event: ServicePair) {
        fetchConfig(event.first)
    }

    @SuppressLint("CheckResult")
    private fun fetchConfig(service: Service?) {
        service ?: return
        // The file is written on an io thread before switching to main, so onConfigFetched runs
        // after the cache is saved, and a write error reaches it as e.
        ServiceContentClient.fetchConfig(service)
            .observeOn(Schedulers.io())
            .doOnSuccess { writeConfigFile(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { static, e ->  onConfigFetched(static, e) }
    }

    private fun onConfigFetched(static: Map<String, String>?, e: Throwable?) {
        // A null or empty result leaves the previous value and the loaded flag unchanged.
        if (static != null && static.isNotEmpty()) {
            loaded = true
            configSubject.onNext(static)
        }

        e?.let {
            Logger.error("RCU FAILED", it)
        }
    }

    // Caches the fetched config as a string resources XML file
    private fun writeConfigFile(static: Map<String, String>?) {
        // Values are HTML-encoded, so a&b is stored as a&amp;b.
        val xmlHeader = "<?xml version=\"1.0\" encoding=\"utf-8\"?>".let {
            val sb = StringBuilder(it)
            sb.append("<resources>")
            static?.forEach {
                val key = it.key
                val value = TextUtils.htmlEncode(it.value)
                sb.append("<string name=\"$key\">$value</string>")
            }
            sb.append("</resources>")
            sb.toString()
        }

        context.openFileOutput(fileName, Context.MODE_PRIVATE).use { it.write(xmlHeader.toByteArray()) }
    }

    @SuppressLint("CheckResult")
    private fun loadSavedConfig() {

        val result = Single.fromCallable { readConfigFile() }
        result.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { map, throwable -> onConfigLoaded(map, throwable) }
    }

    private fun readConfigFile(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        // Each child's name attribute, lowercased with Locale.US, becomes a key and its text the
        // value. A missing file makes the callable fail.
        context.openFileInput(fileName).use { XmlNode(it).children.forEach { map[it.getAttribute("name").lowercase(Locale.US)] = it.value } }
        return map
    }

    private fun onConfigLoaded(map: Map<String, String>?, throwable: Throwable?) {
        // Publishes the saved map only while no fetch has succeeded. A read error is dropped, so
        // the subject stays empty until a fetch arrives.
        if (!loaded) map?.let { configSubject.onNext(it) }
    }
}
