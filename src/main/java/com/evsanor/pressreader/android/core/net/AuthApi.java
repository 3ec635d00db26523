package com.evsanor.pressreader.android.core.net;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.Completable;

/**
 * Signing out of a service as a Completable: the device authorization is dropped on the server
 * and the service leaves the repository when subscribed.
 */
public class AuthApi {

    public static Completable signOut(Service service) {
        return Completable.fromAction(() -> AppContainer.peekInstance().getAuthenticator().deauthorize(service));
    }
}
