/*
 * Fetches a service's name, and whether it requires authorization, from a given URL through an XML
 * get-service-info request run on the io scheduler.
 */
package com.evsanor.pressreader.android.core.net;

import com.evsanor.pressreader.android.core.Service;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

public class ServiceInfoApi {

    public static Single<ServiceInfo> getServiceInfo(Service service, String url) {
        return Single.fromCallable(() -> fetchServiceInfo(service, url)).subscribeOn(Schedulers.io());
    }

    public static class ServiceInfo {
        public String serviceName;
        public boolean authorizedRequired;
    }

    /**
     * The element listeners fill the result while the reply is parsed. A missing element leaves
     * serviceName null and authorizedRequired false, and only the exact text "1" counts as true.
     */
    private static ServiceInfo fetchServiceInfo(Service service, String url) {
        final ServiceInfo serviceInfo = new ServiceInfo();
        HttpRequestHelper request = new HttpRequestHelper("get-service-info");
        request.getResponseElement().getChild("servicename").setEndTextElementListener(content -> serviceInfo.serviceName = content);
        request.getResponseElement().getChild("authorizedRequire")
                .setEndTextElementListener(content -> serviceInfo.authorizedRequired = "1".equals(content));
        request.requestWithUrl(service, url);
        return serviceInfo;
    }

}
