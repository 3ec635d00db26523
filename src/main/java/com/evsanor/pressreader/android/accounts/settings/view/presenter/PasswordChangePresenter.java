package com.evsanor.pressreader.android.accounts.settings.view.presenter;

import android.widget.Toast;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.accounts.settings.view.userinfo.AccountSettingsView;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.AccountApi;
import com.evsanor.pressreader.android.core.net.exception.JsonException;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.util.Values;
import com.evsanor.pressreader.android.view.avatar.BasePresenter;
import com.evsanor.pressreader.android.view.dialog.ProgressDialogObserver;
import com.evsanor.pressreader.android.view.model.UserInfo;

import g.b.b;
import g.b.f0.f_2;

public class PasswordChangePresenter extends BasePresenter {

    private Service service;
    private AccountSettingsView view;
    private UserInfo userInfo;
    private boolean saved;

    public PasswordChangePresenter(AccountSettingsView view, Service service, UserInfo userInfo) {
        this.service = service;
        this.view = view;
        this.userInfo = userInfo;
    }

    /**
     * Chooses the request as follows. A non-empty current password updates both email and
     * password. Otherwise, a user with no last password change date gets sendPasswordChange. Any
     * other case, including null userInfo, gets changePassword.
     */
    public void submitPasswordChange(String email, String newPassword, String currentPassword) {
        b request;
        if(!Values.isEmpty(currentPassword)){
            request = AccountApi.updateEmailAndPassword(service, currentPassword, email, newPassword);
        } else if (userInfo != null && Values.isEmpty(userInfo.getLastPasswordChangeDate()))
            request = AccountApi.sendPasswordChange(service, email, newPassword);
        else
            request = AccountApi.changePassword(service, email, newPassword);
        // The subscription goes into disposables so the view's dispose() call cancels it. The
        // progress dialog is bound to the view's context.
        disposables.add(request.z(g.b.d0.b.a.a())
                .h(new ProgressDialogObserver<>(view.getContext()))
                .F(new g.b.f0.a() {
                    @Override
                    public void run() {
                        // Set before onDone() so isSaved() is already true inside the view's
                        // callback.
                        saved = true;
                        view.onDone();
                    }
                }, new f_2<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        String errorMessage = AppContainer.peekInstance().getAppContext().getString(StringIds.genericError);
                        // Only a JsonException's message is shown to the user. Any other failure
                        // shows the generic error text.
                        if (throwable instanceof JsonException) {
                            errorMessage = throwable.getMessage();
                        }
                        Toast.makeText(view.getContext(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                }));
    }

    public boolean isSaved() {
        return saved;
    }

}
