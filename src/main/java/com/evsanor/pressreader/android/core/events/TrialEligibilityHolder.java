/*
 * Wraps one TrialEligibilityResponse in a final field set by the constructor.
 */
package com.evsanor.pressreader.android.core.events;

import com.evsanor.pressreader.android.banners.model.TrialEligibilityResponse;

public class TrialEligibilityHolder {
    private final TrialEligibilityResponse response;

    public TrialEligibilityHolder(TrialEligibilityResponse response) {
        this.response = response;
    }
}
