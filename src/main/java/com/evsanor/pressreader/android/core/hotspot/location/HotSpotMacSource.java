package com.evsanor.pressreader.android.core.hotspot.location;

import com.evsanor.pressreader.android.core.NetworkMonitor;

import android.net.wifi.ScanResult;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * The MAC addresses of the Wi-Fi hotspots the device sees, which the hot zone status request
 * sends along.
 */
public class HotSpotMacSource {

    public List<BigInteger> getAddresses() {
        List<BigInteger> addresses = new ArrayList<>();
        for (ScanResult result : NetworkMonitor.getWifiScanResults()) {
            BigInteger address = NetworkMonitor.parseMacAddress(result.BSSID);
            if (address != null) {
                addresses.add(address);
            }
        }
        return addresses;
    }
}
