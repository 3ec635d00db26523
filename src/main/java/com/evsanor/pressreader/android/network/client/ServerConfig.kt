/*
 * Keeps one process-wide server choice by mapping a mode key to a URL and saving the key in
 * SharedPreferences. A saved key is restored at construction only while the debug_mode preference
 * is true.
 */
package com.evsanor.pressreader.android.network.client

import android.content.SharedPreferences

class ServerConfig private constructor(
    productionUrl: String,
    private val prefs: SharedPreferences
) {
    private val servers = mapOf(
        "Productive" to productionUrl,
        "test/dq" to "test/dq/services",
        "test/andriip" to "test/andriip-dq/services",
        "test/qa" to "test/qa/services"
    )

    var mode = "Productive"

    init {
        if (prefs.getBoolean("debug_mode", false)) {
            prefs.getString("debug_mode.server_mode", "Productive")?.let { mode ->
                selectServer(mode)
            }
        }
    }

    /**
     * An unknown key gives an empty string, while "test/qa" gives "test/qa/services".
     */
    val serverUrl: String
        get() = servers[mode] ?: ""

    fun selectServer(key: String) {
        mode = key
        prefs.edit().putString("debug_mode.server_mode", key).apply()
    }

    companion object {
        @Volatile
        private var instance: ServerConfig? = null
        fun getOrCreate(
            productionUrl: String,
            sharedPreferences: SharedPreferences
        ): ServerConfig {
            // The first call creates the instance, and later calls return it and ignore their
            // arguments.
            return synchronized(this) {
                instance ?: ServerConfig(productionUrl, sharedPreferences).also { instance = it }
            }
        }
    }
}
