package com.evsanor.pressreader.android.core.net;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.banners.model.TrialEligibilityResponse;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRepository;

import g.b.x;

/**
 * Fetches trial eligibility from a service and records the result on that same service.
 */
public class TrialEligibilityApi {

    private final ServiceRepository serviceProvider;

    public TrialEligibilityApi(ServiceRepository provider) {
        serviceProvider = provider;
    }

    private x<JsonElement> requestEligibility(Service service) {
        return new ApiRequest(service, "subscriptions/trial/eligibility").get2();
    }

    public x<TrialEligibilityResponse> getTrialEligibility() {
        return fetchTrialEligibility(serviceProvider.getDefaultService());
    }

    /**
     * setTrialEligibility runs only when a reply is parsed. The empty TrialEligibilityResponse
     * passed to G is never stored on the service.
     */
    public x<TrialEligibilityResponse> fetchTrialEligibility(Service service) {
        return requestEligibility(service)
                .C(el -> {
                            TrialEligibilityResponse response = new Gson().fromJson(el, TrialEligibilityResponse.class);
                            service.setTrialEligibility(response);
                            return response;
                        }
                ).G(new TrialEligibilityResponse());
    }

}
