/*
 * Replaces the toast that PersonalInfoPresenter shows for save errors with an alert dialog whose
 * message is the exception's message. One server resource key gets an "e-mail in use" title and
 * message instead, plus a second button that opens the account page. Every dialog has a dismiss
 * button.
 */
package com.evsanor.pressreader.android.accounts.settings.view.presenter;

import android.content.DialogInterface;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.accounts.settings.view.userinfo.UserInfoView;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.exception.JsonException;
import com.evsanor.pressreader.android.di.AppContainer;

public class PersonalInfoErrorPresenter extends PersonalInfoPresenter {

    /**
     * No UserInfo is passed, so the first loadUserInfo always fetches from the server.
     */
    public PersonalInfoErrorPresenter(Service service, UserInfoView view) {
        super(service, view);
    }

    @Override
    protected void onSaveError(Throwable e) {
        String title = AppContainer.peekInstance().getAppContext().getString(StringIds.saveErrorTitle);
        // This message is the one shown unless the e-mail-in-use case below replaces it.
        String message = e.getMessage();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(view.getContext())
                .setPositiveButton(StringIds.dismissLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Only a JsonException with exactly this resource key counts as the e-mail-in-use case.
        if (e instanceof JsonException && ((JsonException) e).getResourceKey().equals("Accounting.Validators.LogonEmailUniqueValidator.ErrorMessage")) {
            message = AppContainer.peekInstance().getAppContext().getString(StringIds.emailInUseMessage);
            title = AppContainer.peekInstance().getAppContext().getString(StringIds.emailInUseTitle);
            // The extra button opens the account page through the theme holder, using the dialog's
            // context.
            builder.setNegativeButton(StringIds.openAccountLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppContainer.peekInstance().getThemeHolder().openAccountPage(view.getContext());
                }
            });
        }
        builder.setTitle(title)
                .setMessage(message)
                .show();
    }
}
