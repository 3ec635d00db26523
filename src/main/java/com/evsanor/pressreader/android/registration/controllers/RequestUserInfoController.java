/*
 * Shows a RequestUserInfoView as a dialog-style controller. onCreateView injects dependencies,
 * builds the view, wires its listener and hands it the injected UserProfileRepository. Continue
 * and close both finish the controller as cancelled, while skip only re-lays out the dialog.
 * Activity results are forwarded to the view, and onPointSelected reports the size used for the
 * dialog.
 */
package com.evsanor.pressreader.android.registration.controllers;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.DimenIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.accounts.registration.view.BaseUserInfoView;
import com.evsanor.pressreader.android.accounts.registration.view.RequestUserInfoView;
import com.evsanor.pressreader.android.article.BaseController;
import com.evsanor.pressreader.android.article.DialogControllerKt;
import com.evsanor.pressreader.android.article.PointCallback;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;
import com.evsanor.pressreader.android.component.ComponentInjector;

public class RequestUserInfoController extends BaseController implements PointCallback {

    private RequestUserInfoView userInfoView;

    /**
     * Package-private so that RequestUserInfoInjector can assign it; it must be set before
     * initView reads it in onCreateView.
     */
    UserProfileRepository clientService;

    public RequestUserInfoController(Bundle args) {
        super(args);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedViewState) {
        // Injection runs first because initView reads clientService below.
        ComponentInjector.Companion.getComponent().injectRegistration(this);

        userInfoView = new RequestUserInfoView(getActivity(), null);
        userInfoView.setId(ViewIds.request_user_info_view);
        userInfoView.setListener(new BaseUserInfoView.UserInfoListener() {
            @Override
            public void onContinue() {
                finishCancelled();
            }

            @Override
            public void onSkip() {
                // Skipping keeps the dialog open and only recomputes its layout.
                DialogControllerKt.refreshDialogLayout(RequestUserInfoController.this);
            }

            @Override
            public void close() {
                finishCancelled();
            }
        });

        DialogControllerKt.refreshDialogLayout(this);

        userInfoView.initView(clientService);

        return userInfoView;
    }

    @Override
    protected void onDestroyView(View view) {

        userInfoView = null;
        super.onDestroyView(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The view receives each activity result after the base controller has handled it.
        userInfoView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPointSelected(int availableHeight, final Point point) {
        View view = getView();
        if (view != null) {

            // The height is that of the view's first grandchild, the first child inside its first
            // child; the width comes from the dialog_width dimension.
            point.y = ((ViewGroup) userInfoView.getChildAt(0)).getChildAt(0).getHeight();
            point.x = view.getResources().getDimensionPixelOffset(DimenIds.dialog_width);
        }
    }
}
