package com.evsanor.pressreader.android.core.auth;

import com.evsanor.pressreader.android.core.net.ServiceInfoApi;

import io.reactivex.functions.Function;

/**
 * RxJava map step that hands each ServiceInfo to applyServiceInfo and passes the same object on.
 * The input is typed, so only a ServiceInfo can reach it.
 */
public final class AuthResponseCallback implements Function<ServiceInfoApi.ServiceInfo, ServiceInfoApi.ServiceInfo> {
    public final AuthorizationController authHandler;

    public AuthResponseCallback(AuthorizationController authHandler) {
        this.authHandler = authHandler;
    }

    @Override
    public final ServiceInfoApi.ServiceInfo apply(ServiceInfoApi.ServiceInfo serviceInfo) {
        AuthorizationController authorizationController = this.authHandler;
        authorizationController.applyServiceInfo(serviceInfo);
        return serviceInfo;
    }
}
