/*
 * Reports whether the active network uses one of four transports. On API 23 and up it reads
 * network capabilities; on older versions it falls back to NetworkInfo.isConnected.
 */
package com.evsanor.pressreader.android.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

class ConnectivityChecker(private val manager: ConnectivityManager) {
    fun isNetworkAvailable(): Boolean {
        val noNetwork = false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A missing active network or missing capabilities yields false.
            val activeNetwork = manager.activeNetwork ?: return noNetwork
            val networkCapabilities =
                manager.getNetworkCapabilities(activeNetwork)
                    ?: return noNetwork

            // This is true if any of Wi-Fi, cellular, Ethernet or Bluetooth is present. A network
            // with only other transports gives false.
            val devKit =
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            devKit
        } else {
            // A null activeNetworkInfo yields false.
            manager.activeNetworkInfo?.isConnected ?: noNetwork
        }
    }
}
