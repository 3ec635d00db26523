package com.evsanor.pressreader.android.core.net;

import com.evsanor.pressreader.android.core.Service;

import g.b.k0.a;
import g.b.x;

public class ServiceInfoApi {

    public static x<ServiceInfo> getServiceInfo(Service service, String url) {
        return x.y(() -> fetchServiceInfo(service, url)).O(a.c());
    }

    public static class ServiceInfo {
        public String serviceName;
        public boolean authorizedRequired;
    }

    /**
     * The listeners fill the holder while the reply is parsed. authorizedRequired is true only for
     * the exact text "1", and serviceName stays null if its element is absent.
     */
    private static ServiceInfo fetchServiceInfo(Service service, String url) {
        final ServiceInfo serviceInfo = new ServiceInfo();
        HttpRequestHelper request = new HttpRequestHelper("get-service-info");
        request.getRootElement().getChild("servicename").setEndTextElementListener(content -> serviceInfo.serviceName = content);
        request.getRootElement().getChild("authorizedRequire")
                .setEndTextElementListener(content -> serviceInfo.authorizedRequired = "1".equals(content));
        request.requestWithUrl(service, url);
        return serviceInfo;
    }

}
