/*
 * Edits the user's personal details, reusing BaseUserInfoView for the form and its flow, and
 * supplying the layout, service and presenter. setService must run before initView, which reads
 * the service label. Submitting requires a non-empty full name and then a non-empty phone. Any
 * edit clears that field's error.
 */
package com.evsanor.pressreader.android.accounts.settings.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.evsanor.pressreader.android.accounts.registration.view.BaseUserInfoView;
import com.evsanor.pressreader.android.accounts.settings.view.presenter.PersonalInfoPresenter;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.resids.AuthStrings;
import com.evsanor.pressreader.android.resids.LayoutIds;
import com.evsanor.pressreader.android.resids.ViewIds;
import com.evsanor.pressreader.android.view.model.UserInfo;

public class EditPersonalInfoView extends BaseUserInfoView {

    private Service service;
    private UserInfo userInfo;
    /**
     * The given UserInfo is handed to the presenter in createPresenter, so a non-null value lets
     * the presenter reuse it instead of fetching.
     */
    public EditPersonalInfoView(Context context, UserInfo userInfo) {
        super(context);
        this.userInfo = userInfo;
    }

    @Override
    protected PersonalInfoPresenter createPresenter() {
        return new PersonalInfoPresenter(getService(), this, userInfo);
    }

    @Override
    public void initView(UserProfileRepository account) {
        super.initView(account);
        // The watchers clear the error as soon as the text changes, so the error from
        // submitUserInfo disappears once the user edits.
        fullNameField.addTextChangedListener(new FieldErrorWatcher((TextInputLayout) findViewById(ViewIds.fullNameLayout)));
        phoneField.addTextChangedListener(new FieldErrorWatcher((TextInputLayout) findViewById(ViewIds.phoneLayout)));
        ((TextView)findViewById(ViewIds.serviceName)).setText(service.getLabel());
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.layoutEditPersonalInfo;
    }

    @Override
    protected Service getService() {
        return service;
    }

    @Override
    protected void submitUserInfo() {
        // Name is checked before phone; if both are empty, only the name error is shown until it
        // is filled.
        if (TextUtils.isEmpty(fullNameField.getText())) {
            ((TextInputLayout) findViewById(ViewIds.fullNameLayout)).setError(getContext().getString(AuthStrings.errorFieldRequired));
        } else if (TextUtils.isEmpty(phoneField.getText())) {
            ((TextInputLayout) findViewById(ViewIds.phoneLayout)).setError(getContext().getString(AuthStrings.errorFieldRequired));
        } else {
            super.submitUserInfo();
        }
    }

    /**
     * An id that findById cannot resolve falls back to the default service, so service ends up
     * non-null whenever the default exists.
     */
    public void setService(long serviceId) {
        service = AppContainer.peekInstance().getAccount().findById(serviceId);
        if (service == null) {
            service = AppContainer.peekInstance().getAccount().getDefaultService();
        }
    }

    /**
     * Only afterTextChanged acts: it clears the error on the layout given at construction.
     */
    private class FieldErrorWatcher implements TextWatcher {

        private TextInputLayout layout;

        public FieldErrorWatcher(TextInputLayout layout) {
            this.layout = layout;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            layout.setError(null);
        }
    }
}
