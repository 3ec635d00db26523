/*
 * Decides whether a service can be reached by pinging it, at most twice with different timeouts.
 * Offline app mode skips the pings.
 */
package com.evsanor.pressreader.android.core.net;

import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.net.exception.ResponseException;

public class NetworkChecker {

    private final boolean offlineMode;

    public NetworkChecker(AppConfig appConfig) {
        offlineMode = appConfig.getAppMode().isOfflineMode();
    }

    /**
     * A ResponseException counts as reachable because the server did answer, even with an error.
     * Any other exception, such as a timeout or connection failure, counts as unreachable.
     */
    private boolean pingService(Service service, int timeout) {
        HttpRequestHelper helper =
                new HttpRequestHelper("ping")
                        .setRequireService(false)
                        .setIncludeClientInfo(false);
        try {
            helper.requestWithTimeout(service, timeout);
            return true;
        } catch (ResponseException e) {
            e.printStackTrace();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * With no network connection it returns false before offline mode is considered. For an
     * offline service the first timeout is raised to at least 1000 (300 becomes 1000) and the
     * retry uses 5000; otherwise the retry uses 30000. The second ping runs only if the first
     * fails.
     */
    public boolean isReachable(Service service, int timeout) {
        if(!NetworkMonitor.isNetworkConnected()) {
            return false;
        }

        if(service != null && service.isOffline()) {
            timeout = Math.max(timeout, 1000);
        }

        int timeoutForth = service != null && service.isOffline() ? 5000 : 30000;
        return offlineMode || pingService(service, timeout) || pingService(service, timeoutForth);
    }
}
