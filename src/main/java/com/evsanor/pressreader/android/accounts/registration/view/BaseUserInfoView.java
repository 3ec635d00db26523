/*
 * Base form for editing a user's profile and consents: a subclass supplies the layout and the
 * Service, and shared code wires the toolbar close button, the continue button and two consent
 * checkboxes. initView must run first, because it assigns every field and creates the presenter,
 * which is built with this view and asked straight away to load the user. The UserInfoView
 * overrides let that presenter fill the fields, show or hide a progress dialog and finish, and
 * UserInfoListener passes close and continue events to the host.
 */
package com.evsanor.pressreader.android.accounts.registration.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evsanor.pressreader.android.accounts.settings.view.presenter.PersonalInfoPresenter;
import com.evsanor.pressreader.android.accounts.settings.view.userinfo.UserInfoView;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.resids.AuthIcons;
import com.evsanor.pressreader.android.resids.AuthStrings;
import com.evsanor.pressreader.android.resids.AuthViewIds;
import com.evsanor.pressreader.android.view.model.UserInfo;

import java.util.Locale;

public abstract class BaseUserInfoView extends FrameLayout implements UserInfoView {

    protected Toolbar toolbar;
    protected PersonalInfoPresenter presenter;
    protected CheckBox agreeCheckBox;
    protected CheckBox newsletterCheckBox;
    protected UserInfoListener listener;

    protected TextView fullNameField;
    protected TextView phoneField;
    protected TextView emailField;
    protected TextView passwordField;

    /**
     * Volatile, so a null written by the cancel listener or by hideLoading is seen by whichever
     * thread reads the field next.
     */
    protected volatile Dialog progressDialog;

    public BaseUserInfoView(Context context) {
        super(context);
    }

    public BaseUserInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseUserInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected abstract int getLayoutId();
    protected abstract Service getService();

    private String getString(int res) {
        return AppContainer.peekInstance().getAppContext().getString(res);
    }

    /**
     * Needs setListener to have been called before the close button is tapped.
     */
    private void onCloseClicked(View v) {
        listener.close();
    }

    @Override
    public void onDone() {
        listener.onContinue();
    }

    @Override
    public void hideLoading() {
        // Dismisses the dialog only if it is still showing, but clears the field in either case,
        // so a later onRetry builds a new dialog.
        if (progressDialog!=null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Overridable hook; the default passes the subclass's Service and this view to the presenter.
     */
    protected PersonalInfoPresenter createPresenter() {
        return new PersonalInfoPresenter(getService(), this);
    }

    @Override
    public void onRetry() {
        // A dialog already on screen is kept, so repeated calls never stack dialogs.
        if (progressDialog!=null && progressDialog.isShowing())
            return;

        progressDialog = AppContainer.peekInstance().getCacheProvider().createProgressDialog(getContext(), "",
                AppContainer.peekInstance().getAppContext().getResources().getString(AuthStrings.loadingMessage), true, true, null);

        progressDialog.setCanceledOnTouchOutside(true);
        // Cancelling by back or by an outside touch clears the field, so the next onRetry creates
        // a new dialog rather than finding a cancelled one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progressDialog = null;
            }
        });
    }

    /**
     * Call once before using the view. It inflates the subclass layout, looks up every field and
     * only then creates the presenter and starts loading, so presenter callbacks find the fields
     * ready.
     */
    public void initView(UserProfileRepository userProfileRepository) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(getLayoutId(), this);

        toolbar = findViewById(AuthViewIds.toolbar);
        ImageView buttonClose = toolbar.findViewById(AuthViewIds.toolbarClose);
        // A layout may omit the close button, and then no close event can be sent.
        if (buttonClose !=null) {
            buttonClose.setImageResource(AuthIcons.closeIcon);
            buttonClose.setOnClickListener((v) -> onCloseClicked(v));
        }

        agreeCheckBox = findViewById(AuthViewIds.firstConsentCheckbox);
        // The label is the title, a line break and then the description filled with its argument,
        // set in the secondary text color; the box is hidden right after.
        agreeCheckBox.setText(Html.fromHtml(String.format(Locale.US, "%s<br/><font color=\"%s\">%s</font>",
                getString(AuthStrings.firstConsentTitle),
                getResources().getColor(android.R.color.secondary_text_dark),
                String.format(getResources().getString(AuthStrings.firstConsentDescription), getResources().getString(AuthStrings.firstConsentDescriptionArg)))));
        agreeCheckBox.setVisibility(View.GONE);

        newsletterCheckBox = findViewById(AuthViewIds.secondConsentCheckbox);
        newsletterCheckBox.setText(Html.fromHtml(String.format(Locale.US, "%s<br/><font color=\"%s\">%s</font>",
                getString(AuthStrings.secondConsentTitle),
                getResources().getColor(android.R.color.secondary_text_dark),
                getString(AuthStrings.secondConsentDescription))));
        newsletterCheckBox.setVisibility(View.GONE);

        fullNameField = findViewById(AuthViewIds.fullNameInput);
        phoneField = findViewById(AuthViewIds.phoneInput);
        emailField = findViewById(AuthViewIds.emailInput);
        passwordField = findViewById(AuthViewIds.passwordInput);

        findViewById(AuthViewIds.continueButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitUserInfo();
            }
        });

        presenter = createPresenter();
        presenter.loadUserInfo(false);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Releases the presenter's work when the view leaves the window; initView must have run
        // before this.
        presenter.dispose();
    }

    /**
     * Reads all four inputs and both checkboxes at the moment of the tap and hands them to the
     * presenter to save; nothing is validated here.
     */
    protected void submitUserInfo() {
        // UserInfo takes email, first name, last name and nickname in that order, then the two
        // consent flags.
        presenter.saveUserInfo(new UserInfo(emailField.getText().toString(), fullNameField.getText().toString(),
                phoneField.getText().toString(), passwordField.getText().toString(),
                agreeCheckBox.isChecked(), newsletterCheckBox.isChecked()));
    }

    @Override
    public void showUser(UserInfo userInfo) {
        // Follows the same slots as submitUserInfo: first name fills the full-name field, last
        // name the phone field, email the email field and nickname the password field, while the
        // promotional and news-digest flags set the two checkboxes.
        fullNameField.setText(userInfo.getFirstName());
        phoneField.setText(userInfo.getLastName());
        emailField.setText(userInfo.getEmail());
        passwordField.setText(userInfo.getNickname());
        agreeCheckBox.setChecked(userInfo.isPromotionalEnabled());
        newsletterCheckBox.setChecked(userInfo.isNewsDigestEnabled());
    }

    public void setListener(UserInfoListener listener) {
        this.listener = listener;
    }

    /**
     * close comes from the toolbar button and onContinue from onDone.
     */
    public interface UserInfoListener {
        void onContinue();
        void onSkip();
        void close();
    }
}
