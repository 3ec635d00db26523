/*
 * Builds a TrialEligibilityApi around the given ServiceRepository, and ClientModuleFactory calls
 * it on every get().
 */
package com.evsanor.pressreader.android.core.net.client;

import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.net.TrialEligibilityApi;

public class ClientModule {

    TrialEligibilityApi createTrialEligibilityApi(ServiceRepository repository) {
        return new TrialEligibilityApi(repository);
    }
}
