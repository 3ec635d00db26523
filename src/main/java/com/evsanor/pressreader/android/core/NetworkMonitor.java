/*
 * Static connectivity helper; init must run first, since it creates the subject, stores the
 * context every query uses and registers a receiver that publishes the current connected flag on
 * each connectivity broadcast. getNetworkState also publishes when the active network's state
 * differs from the last one it saw, so polling can emit changes too. The ignore_network_state
 * resource forces isNetworkConnected to false. Subscribers receive values on the Android main
 * thread. The Wi-Fi helpers read SSID, BSSID and scan results from WifiManager and fall back to
 * null, an empty string or an empty list.
 */
package com.evsanor.pressreader.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkMonitor {

    private static PublishSubject<Boolean> connectionSubject;
    private static Context appContext;
    private static NetworkInfo lastNetworkInfo;
    private static boolean ignoreNetworkState;

    /**
     * Converts a colon-separated MAC to a number. A 17-character string is taken as already
     * padded; otherwise each single-digit octet gets a leading zero, so "1:2:3:4:5:6" becomes
     * "010203040506" and parses in base 16 to 0x010203040506. Null, empty or non-hex input returns
     * null.
     */
    public static BigInteger parseMacAddress(String macAddress) {

        if (!TextUtils.isEmpty(macAddress)) {

            if (macAddress.length() != 17) {
                // fix mac address: pad single-digit octets with a leading zero
                String[] parts = macAddress.split(":");
                for (int i = 0; i < parts.length; i++) {
                    String part = parts[i];
                    if (part.length() == 1)
                        parts[i] = "0" + part;
                }

                // Joining with no separator drops the colons here, so the replace below only
                // matters for 17-character input.
                macAddress = TextUtils.join("", parts);
            }

            String mac = macAddress.replace(":", "");
            try {
                return new BigInteger(mac, 16);
            } catch (Throwable ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Null until init has run.
     */
    public static PublishSubject<Boolean> getConnectionSubject() {
        return connectionSubject;
    }


    /**
     * Returns the SSID exactly as WifiInfo reports it, and only while the active network is
     * connected Wi-Fi; otherwise null.
     */
    public static String getWifiSsid() {
        if (isWifiConnected()) {
            final WifiManager wifiManager =
                    (WifiManager) appContext.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {

                final WifiInfo connectionInfo = wifiManager.getConnectionInfo();

                if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID()))
                    return connectionInfo.getSSID();
            }
        }
        return null;
    }

    public static NetworkInfo.State getNetworkState() {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            try {
                final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    boolean isConnectionChange = false;
                    // A change is only detected when an earlier snapshot exists, so the first call
                    // never publishes.
                    if (lastNetworkInfo != null && lastNetworkInfo.getState() != activeNetworkInfo.getState())
                        isConnectionChange = true;
                    // Stored before publishing because isNetworkConnected calls back into this
                    // method; the nested call then sees no state change and does not publish a
                    // second time.
                    lastNetworkInfo = activeNetworkInfo;
                    if (isConnectionChange)
                        connectionSubject.onNext(isNetworkConnected());
                    return activeNetworkInfo.getState();
                }
            } catch (SecurityException ignored) {
            }
        }
        // Reached with no manager, no active network or a SecurityException; UNKNOWN makes
        // isNetworkConnected return false.
        return NetworkInfo.State.UNKNOWN;
    }

    public static List<ScanResult> getWifiScanResults() {
        try {
            final WifiManager wifiManager =
                    (WifiManager) appContext.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {

                List<ScanResult> scanResults = wifiManager.getScanResults();
                if (scanResults != null && !scanResults.isEmpty()) {
                    // Sorts the manager's list in place by compareSignalLevel, which puts weaker
                    // signals first.
                    Collections.sort(scanResults, (first, second) -> WifiManager.compareSignalLevel(first.level, second.level));
                    return scanResults;
                }
            }
        } catch (Throwable ignored) {
        }

        // An empty list stands for no results as well as for any error thrown while reading them.
        return new ArrayList<>();
    }

    /**
     * Unlike getWifiSsid, this does not check that Wi-Fi is connected; a null manager ends in the
     * catch and yields an empty string.
     */
    public static String getWifiBssid() {

        WifiManager wifiManager = (WifiManager) appContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        try {
            WifiInfo info = wifiManager.getConnectionInfo();
            return info != null ? info.getBSSID() : "";
        } catch (Throwable tx) {
            tx.printStackTrace();
        }

        return "";
    }

    public static void init(final Context context) {

        connectionSubject = PublishSubject.create();
        // Read once here; a changed resource value takes effect only through a new init.
        ignoreNetworkState = context.getResources().getBoolean(R.bool.ignore_network_state);

        appContext = context;
        final IntentFilter changeConnectionReceiverFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connectionSubject.onNext(isNetworkConnected());
            }
        }, changeConnectionReceiverFilter);
    }

    public static boolean isNetworkConnected() {
        // The override is checked first, so when it is set no system query runs and nothing is
        // published.
        return !ignoreNetworkState && NetworkInfo.State.CONNECTED == getNetworkState();
    }

    public static boolean isWifiConnected() {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean result = false;
        if (connectivityManager == null)
            return result;

        try {
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            result = activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI && activeNetworkInfo.isConnected();
        } catch (Throwable ignored) {
        }

        return result;
    }

    /**
     * True only when the user setting allows mobile data, Wi-Fi is not the active connected
     * network, and some network is connected.
     */
    public static boolean shouldUseMobileData() {
        return AppContainer.peekInstance().getUserProvider().isMobileDataEnabled() &&
                !NetworkMonitor.isWifiConnected() &&
                NetworkMonitor.isNetworkConnected();
    }

    /**
     * Emits the current state now; a PublishSubject gives late subscribers no earlier value.
     */
    public static void publishConnectionState() {
        connectionSubject.onNext(NetworkMonitor.isNetworkConnected());
    }

    public static Disposable subscribeToConnectionChanges(Consumer<? super Boolean> action) {
        // Errors are only printed.
        return subscribeToConnectionChangesWithErrors(action, e -> e.printStackTrace());
    }

    /**
     * The caller owns the returned Disposable and must dispose it to stop receiving values.
     */
    public static Disposable subscribeToConnectionChangesWithErrors(Consumer<? super Boolean> action, Consumer<? super Throwable> error) {
        return NetworkMonitor.connectionSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action, error);
    }

}
