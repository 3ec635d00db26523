/*
 * Shows a password-change form and sends checked input to a PasswordChangePresenter, which calls
 * back onDone when the server accepts it. bind() must run first: it inflates the layout, creates
 * the presenter and looks up every field that the other methods use. The UserInfo passed to bind
 * decides which optional fields appear, and the current-password field is required only when it is
 * shown. Each field shows its own error when it loses focus, and submit runs the same checks again
 * in validateInput. The listener from setListener receives close and success events.
 */
package com.evsanor.pressreader.android.accounts.settings.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.evsanor.pressreader.android.accounts.settings.view.presenter.PasswordChangePresenter;
import com.evsanor.pressreader.android.accounts.settings.view.userinfo.AccountSettingsView;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.resids.AuthIcons;
import com.evsanor.pressreader.android.resids.AuthStrings;
import com.evsanor.pressreader.android.resids.LayoutIds;
import com.evsanor.pressreader.android.resids.ViewIds;
import com.evsanor.pressreader.android.util.Values;
import com.evsanor.pressreader.android.view.model.UserInfo;

public class ChangePasswordView extends FrameLayout implements AccountSettingsView {

    private Toolbar toolbar;
    private ViewGroup container;
    private Button submitButton;
    private TextInputLayout emailLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout confirmPasswordLayout;
    private TextInputLayout currentPasswordLayout;
    /**
     * Set only in bind, when the user has no e-mail; it makes the current-password field visible
     * and mandatory.
     */
    private boolean currentPasswordRequired;
    private ChangePasswordListener listener;

    private PasswordChangePresenter presenter;

    public ChangePasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ChangePasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChangePasswordView(Context context) {
        super(context);
    }

    /**
     * Resolves strings through the application context held by AppContainer, not through this
     * view's context.
     */
    private String getString(int res) {
        return AppContainer.peekInstance().getAppContext().getString(res);
    }

    /**
     * Relies on setListener having been called; a null listener throws here and in onDone.
     */
    private void onCloseClick(View v) {
        listener.close();
    }

    /**
     * Clears the password errors, then stops at the first rule that fails, so at most one error is
     * shown per submit. The order is current password, new-password length, match, then e-mail.
     */
    private boolean validateInput() {
        String password1 = newPasswordLayout.getEditText().getText().toString();
        String password2 = confirmPasswordLayout.getEditText().getText().toString();
        String email = emailLayout.getEditText().getText().toString();

        currentPasswordLayout.setError(null);
        newPasswordLayout.setError(null);
        confirmPasswordLayout.setError(null);

        if(currentPasswordRequired && currentPasswordLayout.getEditText().getText().toString().isEmpty()){
            currentPasswordLayout.setError(getString(AuthStrings.errorCurrentPasswordEmpty));
            return false;
        }

        // The minimum is 6 characters: "abc12" (5) is rejected, "abc123" (6) passes.
        if (password1.length() < 6) {
            newPasswordLayout.setError(getString(AuthStrings.errorPasswordTooShort));
            return false;
        }
        if (!password1.equals(password2)) {
            confirmPasswordLayout.setError(getString(AuthStrings.errorPasswordsMismatch));
            return false;
        }
        // The e-mail is checked only while its field is visible; bind hides it for users with no
        // last password change date.
        if (emailLayout.getVisibility() == VISIBLE && TextUtils.isEmpty(email)) {
            emailLayout.setError(getString(AuthStrings.errorEmailEmpty));
            return false;
        }
        return true;
    }

    /**
     * Called by the presenter after the request succeeds.
     */
    @Override
    public void onDone() {
        listener.onPasswordChanged();
    }

    /**
     * Both heights are 0 until the views have been laid out.
     */
    public int getContentHeight() {
        return container.getHeight() + toolbar.getHeight();
    }

    /**
     * A null service falls back to the account's default service, so later code can call
     * service.getLabel() safely.
     */
    public void bind(Service service, UserInfo info) {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.layoutChangePassword, this);
        if (service == null) {
            service = AppContainer.peekInstance().getAccount().getDefaultService();
        }
        // The presenter is created before the fields are looked up; it only uses them after a
        // submit.
        presenter = new PasswordChangePresenter(this, service, info);

        toolbar = findViewById(ViewIds.toolbar);
        ImageView btnClose = toolbar.findViewById(ViewIds.closeButton);
        // The close button is optional in the layout; without it, this view never calls close.
        if(btnClose != null) {
            btnClose.setImageResource(AuthIcons.backIcon);
            btnClose.setOnClickListener(v -> onCloseClick(v));
        }
        container = findViewById(ViewIds.contentContainer);
        currentPasswordLayout = findViewById(ViewIds.currentPasswordLayout);
        emailLayout = findViewById(ViewIds.emailLayout);
        newPasswordLayout = findViewById(ViewIds.newPasswordLayout);
        confirmPasswordLayout = findViewById(ViewIds.confirmPasswordLayout);
        submitButton = findViewById(ViewIds.submitButton);
        // With no info, the e-mail field stays visible and the current-password field stays hidden
        // and optional.
        if(info!=null){
            if(Values.isEmpty(info.getLastPasswordChangeDate()))
                emailLayout.setVisibility(GONE);
            if(Values.isEmpty(info.getEmail())){
                currentPasswordRequired = true;
                currentPasswordLayout.setVisibility(VISIBLE);
            }
        }

        // The blur check is attached only when the field is required, so a hidden field never
        // shows this error.
        if(currentPasswordRequired)  currentPasswordLayout.getEditText().setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    currentPasswordLayout.setError(null);
                else if(currentPasswordLayout.getEditText().getText().toString().isEmpty())
                    currentPasswordLayout.setError(getString(AuthStrings.errorCurrentPasswordEmpty));
            }
        });

        newPasswordLayout.getEditText().setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus clears the error; leaving with fewer than 6 characters shows it
                // again.
                if (hasFocus)
                    newPasswordLayout.setError(null);
                else if (newPasswordLayout.getEditText().getText().toString().length() < 6)
                    newPasswordLayout.setError(getString(AuthStrings.errorPasswordTooShort));
            }
        });

        confirmPasswordLayout.getEditText().setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The mismatch check runs when leaving the confirm field, comparing against the
                // new password typed so far.
                if (hasFocus)
                    confirmPasswordLayout.setError(null);
                else if (!newPasswordLayout.getEditText().getText().toString().equals(confirmPasswordLayout.getEditText().getText().toString()))
                    confirmPasswordLayout.setError(getString(AuthStrings.errorPasswordsMismatch));
            }
        });

        TextView txtProviderName = findViewById(ViewIds.serviceName);
        txtProviderName.setText(service.getLabel());
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter chooses its request by whether the third argument, the
                // current-password text, is non-empty.
                if (validateInput()) {
                    presenter.submitPasswordChange(emailLayout.getEditText().getText().toString(), newPasswordLayout.getEditText().getText().toString(), currentPasswordLayout.getEditText().getText().toString());
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposes the presenter's pending requests, so no callback reaches a detached view. The
        // presenter exists only if bind has run.
        presenter.dispose();
    }

    public void setListener(ChangePasswordListener listener) {
        this.listener = listener;
    }

    public interface ChangePasswordListener {
        void onPasswordChanged();

        void close();
    }
}
