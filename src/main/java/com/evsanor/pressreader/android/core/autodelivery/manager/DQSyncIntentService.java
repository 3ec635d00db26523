/*
 * Runs a library sync when an incoming intent's extras signal it, reading the flags either from
 * the top-level extras or from a bundle nested inside them; any failure is logged instead of
 * propagated.
 */
package com.evsanor.pressreader.android.core.autodelivery.manager;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.di.AppContainer;

@Deprecated
public class DQSyncIntentService extends IntentService {

    public DQSyncIntentService() {
        super("DQSyncIntentService");
        Logger.debug("DQSyncIntentService", "created");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("DQSyncIntentService", "onHandleIntent bundle: " + intent);
        Bundle bundle = intent != null ? intent.getExtras() : null;
        // When the extras wrap a nested bundle under this key, the nested one is read instead.
        if (bundle != null && bundle.containsKey("")) {
            bundle = bundle.getBundle("");
        }
        try {
            if (bundle != null && !bundle.isEmpty()) {
                Object content = null;
                // content-available wins when both keys are present.
                if (bundle.containsKey("content-available"))
                    content = bundle.get("content-available");
                else if (bundle.containsKey("do-get-messages-only"))
                    content = bundle.get("do-get-messages-only");

                // Comparing toString() with "1" accepts both a numeric 1 and the string "1".
                if (content != null && "1".equals(content.toString())) {
                    AppContainer.peekInstance().getLibrary().syncAllReactive(true);
                }
            }
        } catch (Exception e) {
            Logger.error("DQSyncIntentService", e);
        }
    }
}
