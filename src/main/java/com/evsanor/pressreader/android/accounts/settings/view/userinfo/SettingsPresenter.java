package com.evsanor.pressreader.android.accounts.settings.view.userinfo;

import android.widget.Toast;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.AccountApi;
import com.evsanor.pressreader.android.core.net.exception.JsonException;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.util.Values;
import com.evsanor.pressreader.android.view.avatar.BasePresenter;
import com.evsanor.pressreader.android.view.model.UserInfo;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Saves a new email for the account of the settings view. The view's onDone runs once the server
 * took it; isBusy stays true from the start of an update until it fails.
 */
public class SettingsPresenter extends BasePresenter {

    private final AccountSettingsView view;
    private final Service service;
    private final UserInfo userInfo;
    private boolean busy;

    public SettingsPresenter(AccountSettingsView view, Service service, UserInfo userInfo) {
        this.view = view;
        this.service = service;
        this.userInfo = userInfo;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * With a current password the password changes together with the email; otherwise only the
     * email of the loaded user info is replaced.
     */
    public void updateEmail(String currentPassword, String email, String newPassword) {
        busy = true;
        Completable request;
        if (!Values.isEmpty(currentPassword)) {
            request = AccountApi.updateEmailAndPassword(service, email, currentPassword, newPassword);
        } else {
            UserInfo updated = new UserInfo(email, userInfo.getFirstName(), userInfo.getLastName(), userInfo.getNickname(),
                    userInfo.isPromotionalEnabled(), userInfo.isNewsDigestEnabled());
            request = AccountApi.updateUserInfo(service, userInfo, updated);
        }
        disposables.add(request
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::onDone, this::onUpdateError));
    }

    private void onUpdateError(Throwable throwable) {
        busy = false;
        String errorMessage = AppContainer.peekInstance().getAppContext().getString(StringIds.genericError);
        if (throwable instanceof JsonException) {
            errorMessage = throwable.getMessage();
        }
        Toast.makeText(view.getContext(), errorMessage, Toast.LENGTH_LONG).show();
    }
}
