package com.evsanor.pressreader.android.core.auth;

import com.evsanor.pressreader.android.core.net.ServiceInfoApi;

import io.reactivex.functions.Function;

/**
 * RxJava map step that hands each ServiceInfo to prepareAndReturn and passes the same object on.
 * Any other input type throws ClassCastException.
 */
public final class AuthResponseCallback implements Function {
    public final AuthorizationController authHandler;

    public AuthResponseCallback(AuthorizationController authHandler) {
        this.authHandler = authHandler;
    }

    @Override
    public final Object apply(Object obj) {
        AuthorizationController authorizationController = this.authHandler;
        ServiceInfoApi.ServiceInfo serviceInfo = (ServiceInfoApi.ServiceInfo) obj;
        authorizationController.prepareAndReturn(serviceInfo);
        return serviceInfo;
    }
}
