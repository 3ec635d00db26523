/*
 * Requests a service's trial eligibility, maps the JSON to TrialEligibilityResponse with Gson and
 * stores it on that Service. getTrialEligibility does the same for the default service from the
 * injected ServiceRepository.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.banners.model.TrialEligibilityResponse;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRepository;

import io.reactivex.Single;

public class TrialEligibilityApi {

    private final ServiceRepository serviceProvider;

    public TrialEligibilityApi(ServiceRepository provider) {
        serviceProvider = provider;
    }

    private Single<JsonElement> requestEligibility(Service service) {
        return new ApiRequest(service, "subscriptions/trial/eligibility").get2();
    }

    public Single<TrialEligibilityResponse> getTrialEligibility() {
        return fetchTrialEligibility(serviceProvider.getDefaultService());
    }

    /**
     * Any failure, in the request or in the Gson mapping, yields a default-constructed
     * TrialEligibilityResponse instead of an error, and the service is then left unchanged. That
     * fallback instance is created once, when this method is called.
     */
    public Single<TrialEligibilityResponse> fetchTrialEligibility(Service service) {
        return requestEligibility(service)
                .map(el -> {
                            TrialEligibilityResponse response = new Gson().fromJson(el, TrialEligibilityResponse.class);
                            service.setTrialEligibility(response);
                            return response;
                        }
                ).onErrorReturnItem(new TrialEligibilityResponse());
    }

}
