/*
 * Sets the controller's package-private clientService field, the repository that onCreateView
 * passes to the view's initView.
 */
package com.evsanor.pressreader.android.registration.controllers;

import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;

public final class RequestUserInfoInjector {
    public static void setClientService(RequestUserInfoController controller, UserProfileRepository clientService) {
        controller.clientService = clientService;
    }
}
