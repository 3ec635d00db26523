/*
 * Sends a password change, or an e-mail-and-password update, for one service. It reports back to
 * an AccountSettingsView. submitPasswordChange picks the API call, runs it behind a progress
 * dialog, and delivers the result on the main thread. On success it marks the change saved and
 * calls view.onDone; on failure it shows a toast. Subscriptions go into the inherited disposables,
 * so disposing the presenter cancels pending calls.
 */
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

import io.reactivex.Completable;
import io.reactivex.functions.Consumer;

public class PasswordChangePresenter extends BasePresenter {

    private Service service;
    private AccountSettingsView view;
    private UserInfo userInfo;
    /**
     * Becomes true only in the success callback and is never reset.
     */
    private boolean saved;

    public PasswordChangePresenter(AccountSettingsView view, Service service, UserInfo userInfo) {
        this.service = service;
        this.view = view;
        this.userInfo = userInfo;
    }

    /**
     * A non-empty currentPassword selects updateEmailAndPassword. Otherwise, a known user with no
     * last password change date uses sendPasswordChange. Every other case, including a null
     * userInfo, uses changePassword.
     */
    public void submitPasswordChange(String email, String newPassword, String currentPassword) {
        Completable request;
        if(!Values.isEmpty(currentPassword)){
            // The view's names are swapped: currentPassword holds the new e-mail, email the current password.
            request = AccountApi.updateEmailAndPassword(service, currentPassword, email, newPassword);
        } else if (userInfo != null && Values.isEmpty(userInfo.getLastPasswordChangeDate()))
            request = AccountApi.sendPasswordChange(service, email, newPassword);
        else
            request = AccountApi.changePassword(service, email, newPassword);
        // The progress dialog is tied to the view's context for the length of the request.
        disposables.add(request.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .compose(new ProgressDialogObserver<>(view.getContext()))
                .subscribe(new io.reactivex.functions.Action() {
                    @Override
                    public void run() {
                        saved = true;
                        view.onDone();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        String errorMessage = AppContainer.peekInstance().getAppContext().getString(StringIds.genericError);
                        // A JsonException's message is shown as is; any other error falls back to
                        // the generic string.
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
