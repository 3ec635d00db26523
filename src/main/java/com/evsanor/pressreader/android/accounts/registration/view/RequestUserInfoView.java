/*
 * Shows a form asking the user for extra profile details: an email address, an avatar and consent
 * checkboxes. initView captures the current account service and wires the avatar, checkbox, close
 * and expand controls. showUser then creates the SettingsPresenter that onDone relies on to submit
 * a new email. Avatar picking goes through an AvatarEditor, which needs activity results forwarded
 * through onActivityResult. The presenter is disposed when the view leaves the window.
 */
package com.evsanor.pressreader.android.accounts.registration.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.evsanor.pressreader.android.accounts.settings.view.userinfo.SettingsPresenter;
import com.evsanor.pressreader.android.accounts.settings.view.presenter.PersonalInfoErrorPresenter;
import com.evsanor.pressreader.android.accounts.settings.view.presenter.PersonalInfoPresenter;
import com.evsanor.pressreader.android.accounts.settings.view.userinfo.AccountSettingsView;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.resids.AuthIcons;
import com.evsanor.pressreader.android.resids.LayoutIds;
import com.evsanor.pressreader.android.resids.ViewIds;
import com.evsanor.pressreader.android.view.avatar.AvatarEditor;
import com.evsanor.pressreader.android.view.profile.AvatarHost;
import com.evsanor.pressreader.android.view.model.UserInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

public class RequestUserInfoView extends BaseUserInfoView implements AvatarHost, AccountSettingsView {
    /**
     * Optional in the layout; when it is absent, the consent checkboxes get no listeners from this
     * class.
     */
    protected CheckBox selectAllBox;
    /**
     * Set near the end of initView; the avatar click handlers read it only when clicked.
     */
    private AvatarEditor registrationPresenter;
    private Service service;
    /**
     * Null until showUser runs, so onDone depends on showUser having been called.
     */
    private SettingsPresenter settingsPresenter;
    private ImageView avatarView;
    private EditText inputEdit;

    public RequestUserInfoView(Context context) {
        super(context);
    }

    public RequestUserInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RequestUserInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only unchecks "select all" when both boxes are off; checking both by hand does not check it.
     * When "select all" is unchecked, it clears both boxes. After the second one is cleared, this
     * method sets "select all" to false, which it already is, so no change event loops back.
     */
    private void updateSelectAllBox() {
        if (!agreeCheckBox.isChecked() && !newsletterCheckBox.isChecked()) {
            selectAllBox.setChecked(false);
        }
    }

    @Override
    public void onDone() {
        String email = inputEdit.getText().toString();

        // An empty email or a busy presenter continues at once. Otherwise only the email update is
        // started, and the listener is not called here.
        if (TextUtils.isEmpty(email)) {
            listener.onContinue();
        } else if (settingsPresenter.isBusy()) {
            listener.onContinue();
        } else {
            settingsPresenter.updateEmail(null, email, null);
        }
    }

    @Override
    protected PersonalInfoPresenter createPresenter() {
        return new PersonalInfoErrorPresenter(getService(), this);
    }

    @Override
    public void initView(UserProfileRepository userProfileRepository) {
        // Read before super.initView so that getService already returns it during the base class's
        // initialization.
        service = AppContainer.peekInstance().getAccount().getCurrentService();
        super.initView(userProfileRepository);
        avatarView = findViewById(ViewIds.avatarImage);
        inputEdit = findViewById(ViewIds.emailInput);
        // The avatar can only be edited for a non-device account while a network is connected;
        // otherwise no click handlers are attached.
        if (service != null && !service.isDeviceAccount() && NetworkMonitor.isNetworkConnected()) {
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registrationPresenter.showAvatarMenu();
                }
            });
            findViewById(ViewIds.takePhotoButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registrationPresenter.takePhoto();
                }
            });
        }
        registrationPresenter = new AvatarEditor(this, userProfileRepository, service, getContext());
        selectAllBox = findViewById(ViewIds.selectAllCheckbox);
        if (selectAllBox != null) {
            selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    agreeCheckBox.setChecked(isChecked);
                    newsletterCheckBox.setChecked(isChecked);
                }
            });
            agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateSelectAllBox();
                }
            });
            newsletterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateSelectAllBox();
                }
            });
        }
        findViewById(ViewIds.closeButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.close();
                }
            }
        });

        final ImageView expandButton = findViewById(ViewIds.expandButton);
        // Each tap toggles the section, rotates the arrow between 0 and 180 degrees over 200 ms,
        // and reports onSkip to the listener.
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = findViewById(ViewIds.expandableSection);
                boolean isVisible = view.getVisibility() != GONE;

                view.setVisibility(isVisible ? GONE : VISIBLE);

                ObjectAnimator.ofFloat(expandButton, "rotation",
                        new float[] {
                                isVisible ? 180.f : 0.f,
                                isVisible ? 0.f : 180.f
                        }
                ).setDuration(200).start();

                if (listener != null) {
                    listener.onSkip();
                }
            }
        });
    }

    @Override
    public ImageView getAvatarView() {
        return avatarView;
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.requestUserInfo;
    }

    @Override
    protected Service getService() {
        return this.service;
    }

    /**
     * The host must forward its activity results here for photo and avatar picking to finish.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        registrationPresenter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The service's extra info is used as the image URL. A square size of 100dp in pixels is
     * appended, using '&' when the URL already has a query. For example, "img?id=1" becomes
     * "img?id=1&width=300&height=300" on a screen where 100dp is 300px.
     */
    public void loadAvatar(final Service service) {
        if (service == null || TextUtils.isEmpty(service.getExtraInfo())) {
            return;
        }
        String imageUrl = service.getExtraInfo();
        String extBrandLogoUrl = String.format("%1$s" + (imageUrl.contains("?") ? "&" : "?") + "width=%2$s&height=%2$s",
                imageUrl, DisplayUtils.dpToPx(100));

        ((RequestBuilder) Glide.with(avatarView).load(extBrandLogoUrl).placeholder(AuthIcons.placeholder)).into(avatarView);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Null when showUser never ran.
        if (settingsPresenter != null) {
            settingsPresenter.dispose();
        }
    }

    @Override
    public void showUser(UserInfo user) {
        super.showUser(user);
        // A new presenter is created for each user shown, and the avatar is reloaded from the
        // current service.
        settingsPresenter = new SettingsPresenter(this, service, user);
        loadAvatar(service);
    }

    /**
     * The view's context must be an Activity, or this cast fails.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        ((Activity)getContext()).startActivityForResult(intent, requestCode);
    }
}
