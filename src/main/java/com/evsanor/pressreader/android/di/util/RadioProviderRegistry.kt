/*
 * Looks up RequestCounter entries by name; radioKey names the radio one.
 */
package com.evsanor.pressreader.android.di.util

object RadioProviderRegistry {
    val radioKey: String = "radio"
    private val providers = mutableMapOf<String, RequestCounter>()

    fun getProvider(name: String): RequestCounter? {
        return providers[name]
    }
}
