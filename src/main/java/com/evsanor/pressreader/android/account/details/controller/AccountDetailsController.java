/*
 * Shows and edits the account details of one stored Service, which is looked up again from the id
 * kept in the controller's arguments. onCreateView wires the fixed sections and sets their
 * visibility from config flags, the account type and network state, then calls refreshUi to draw
 * what is already known and loadData to start the requests. Each request result is stored in a
 * field (account, purchaseSubscriptions, purchases, behaviourProfiles, profileNames), and each
 * result handler calls refreshUi again, so the screen fills in step by step. User details arrive
 * separately when PersonalInfoPresenter calls showUser. Every Rx subscription except the one in
 * onUpgradeClicked goes into disposables4, which is cleared when the view is destroyed, and a
 * parent controller that implements ServiceActions performs edit, remove and reload.
 */
package com.evsanor.pressreader.android.account.details.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import com.bluelinelabs.conductor.Controller;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.resids.AuthConstants;
import com.evsanor.pressreader.android.resids.AuthIcons;
import com.evsanor.pressreader.android.resids.AuthStrings;
import com.evsanor.pressreader.android.account.DialogThemes;
import com.evsanor.pressreader.android.resids.LayoutIds;
import com.evsanor.pressreader.android.account.R;
import com.evsanor.pressreader.android.component.ComponentInjector;
import com.evsanor.pressreader.android.newsdigest.NewsDigestDialog;
import com.evsanor.pressreader.android.accounts.authorization.view.OvalButton;
import com.evsanor.pressreader.android.accounts.payment.view.SettingsActionView;
import com.evsanor.pressreader.android.accounts.payment.view.SettingsCheckBoxView;
import com.evsanor.pressreader.android.accounts.payment.view.SettingsPropertyView;
import com.evsanor.pressreader.android.accounts.settings.view.presenter.PersonalInfoPresenter;
import com.evsanor.pressreader.android.accounts.settings.view.userinfo.UserInfoView;
import com.evsanor.pressreader.android.article.BaseController;
import com.evsanor.pressreader.android.auth.AuthorizationDialog;
import com.evsanor.pressreader.android.auth.ExternalSystem;
import com.evsanor.pressreader.android.auth.ExternalSystemRepository;
import com.evsanor.pressreader.android.auth.ProviderInfo;
import com.evsanor.pressreader.android.core.IssueAccessState;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.events.ServiceUpdated;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.AccountApi;
import com.evsanor.pressreader.android.core.net.AuthService;
import com.evsanor.pressreader.android.core.net.BundleService;
import com.evsanor.pressreader.android.core.net.ExternalSystemApi;
import com.evsanor.pressreader.android.core.net.ManageSubscription;
import com.evsanor.pressreader.android.core.net.SubscriptionApi;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;
import com.evsanor.pressreader.android.core.purchase.UserBundleProduct;
import com.evsanor.pressreader.android.core.servicedb.ServiceDao;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.personalization.PremiumTrialController;
import com.evsanor.pressreader.android.registration.RegistrationConfig;
import com.evsanor.pressreader.android.registration.RegistrationField;
import com.evsanor.pressreader.android.registration.Subscription;
import com.evsanor.pressreader.android.util.Values;
import com.evsanor.pressreader.android.view.avatar.AvatarEditor;
import com.evsanor.pressreader.android.view.profile.AvatarHost;
import com.evsanor.pressreader.android.view.dialog.ProgressDialogObserver;
import com.evsanor.pressreader.android.view.model.UserInfo;

import io.reactivex.Single;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A Conductor controller that acts as the avatar host for AvatarEditor and as the view that
 * PersonalInfoPresenter fills with user details.
 */
public class AccountDetailsController extends BaseController implements AvatarHost, UserInfoView {
    private Toolbar toolbar;
    private ImageView avatarView;
    private View rootView;
    /**
     * Package-private and not assigned in this class; onCreateView passes this controller to the
     * component injector before the field is first read, both by AvatarEditor and by loadData.
     */
    UserProfileRepository settingsRouter;
    private Service service;
    /**
     * Subscription status from loadData; it stays null until onAccountLoaded runs and is reset in
     * onDestroyView. While it is null, the upgrade and payment taps do nothing and
     * populateSubscriptionInfo shows the inactive-service row or a loading row.
     */
    private IssueAccessState account;
    /**
     * Gets the first chance at every activity result and opens the avatar menu for both the avatar
     * and the help-and-terms taps.
     */
    private AvatarEditor subscriptionHelper;
    private PersonalInfoPresenter settingsPresenter;
    /**
     * Active bundles from loadData; null until loaded, and onPurchaseRemoved removes a cancelled
     * bundle from this list before redrawing.
     */
    private List<UserBundleProduct> purchases;
    /**
     * The running trial flow, if any; it is disposed before a new one starts and when the view is
     * destroyed.
     */
    private PremiumTrialController paymentTask;
    /**
     * Holds the Rx subscriptions; clear() is used instead of dispose() so the same container can
     * be reused if the view is created again.
     */
    private io.reactivex.disposables.CompositeDisposable disposables4 = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Registration fields paired with the subscription status; they are turned into billing info
     * for the payment and trial screens.
     */
    private SparseArray<RegistrationField> purchaseSubscriptions;
    /**
     * While behaviourProfiles or profileNames is null, populateProfiles shows a loading row
     * instead of profile rows.
     */
    private Collection<ExternalSystem> behaviourProfiles;
    private Map<String, ProviderInfo> profileNames;
    /**
     * Local copies of the two notification flags; each toggle sends both values together, so both
     * must reflect the last known server state.
     */
    private boolean promoEnabled = false;
    private boolean newsDigestEnabled = false;
    private SettingsActionView settingsActionView;

    /**
     * Implemented by a parent controller. Every call site checks instanceof first, so without such
     * a parent the edit, remove and reload requests are dropped and isEmbedded reports false.
     */
    public interface ServiceActions {
        void editService(Service service);

        void removeService(Service service);

        boolean isToolbarShown();

        void reloadContent();
    }

    /**
     * Only the id goes into the arguments, so the controller can be rebuilt from its Bundle, and
     * the Service is looked up again in onCreateView.
     */
    public static AccountDetailsController newInstance(Service service) {
        Bundle args = new Bundle();
        args.putLong("service_id", service.getId());
        return new AccountDetailsController(args);
    }

    public AccountDetailsController(Bundle args) {
        super(args);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedViewState) {
        // The injection has to run before settingsRouter is handed to AvatarEditor below.
        ComponentInjector.Companion.getComponent().injectTrial(this);
        rootView = inflater.inflate(LayoutIds.accountDetails, container, false);

        // If no stored service has this id, a blank View is returned and none of the listeners
        // below are wired; refreshUi later returns early because service is null.
        service = AppContainer.peekInstance().getAccount().findById(getArgs().getLong("service_id"));
        if (service == null) {
            return new View(getContext(), null);
        }

        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        updateToolbarVisibility();

        subscriptionHelper = new AvatarEditor(this, settingsRouter, service, getActivity());
        settingsPresenter = new PersonalInfoPresenter(service, this);

        // The panel state comes from the parent's isToolbarShown: when it is true, the close icon
        // is shown and the top divider is hidden, and when it is false the reverse applies.
        boolean inPanel = isEmbedded();
        int isVisible = inPanel ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.imageProfClose).setVisibility(isVisible);
        View divider = rootView.findViewById(R.id.dividerUp);
        if (divider != null) {
            divider.setVisibility(inPanel ? View.GONE : View.VISIBLE);
        }

        avatarView = rootView.findViewById(R.id.icon);
        settingsActionView = rootView.findViewById(R.id.managePressReader);
        settingsActionView.getName().setText(getStringRes((service != null && service.isDeviceAccount()) ? AuthStrings.manageDeviceAccount : AuthStrings.manageAccount));

        View containerManageProfileBtn = rootView.findViewById(R.id.containerManageProfileBtn);
        SettingsActionView manageTrialSAV = rootView.findViewById(R.id.manageTrial);
        TextView nameView = manageTrialSAV.getName();
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        nameView.setTextColor(androidx.core.content.ContextCompat.getColor(rootView.getContext(), AuthConstants.manageTrialTextColor));

        // The manage-trial button appears only for a trial-eligible, non-device account while
        // online; its click listener is set in both cases.
        if (service != null && service.isTrialEligible() && !service.isDeviceAccount() && NetworkMonitor.isNetworkConnected()) {
            containerManageProfileBtn.setVisibility(View.VISIBLE);
        } else {
            containerManageProfileBtn.setVisibility(View.GONE);
        }
        containerManageProfileBtn.setOnClickListener(this::onManageClicked);

        // For a device account or while offline, the help and offline sections are hidden and no
        // avatar tap is wired. Otherwise both the avatar and help-and-terms open the AvatarEditor
        // menu.
        if (service == null || service.isDeviceAccount() || !NetworkMonitor.isNetworkConnected()) {
            rootView.findViewById(R.id.helpAndTerms).setVisibility(View.GONE);
            rootView.findViewById(R.id.containerOffline).setVisibility(View.GONE);
        } else {
            avatarView.setOnClickListener(this::onHelpClicked);
            rootView.findViewById(R.id.helpAndTerms).setOnClickListener(this::onTermsClicked);
        }

        rootView.findViewById(R.id.security).setOnClickListener(this::onSecurityClicked);

        // The edit-account block depends only on the account-management setting; the edit and
        // remove buttons get listeners whether or not the block is visible.
        boolean isAccountMenuHidden = isAccountInfoHidden();
        rootView.findViewById(R.id.containerEditAccount).setVisibility(isAccountMenuHidden ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.editServiceBtn).setOnClickListener(this::onEditServiceClicked);
        rootView.findViewById(R.id.remove_service).setOnClickListener(this::onRemoveServiceClicked);

        // The auto-renew panel appears only for offline services. The switch shows the inverse of
        // the opted-out flag, so checked means renewal is on.
        if (service.isOffline()) {
            if (service.isOptedOut() || service.isOffline()) {
                View autoRenewPanel = rootView.findViewById(R.id.containerAutoRenew);
                autoRenewPanel.setVisibility(View.VISIBLE);

                SettingsCheckBoxView renewCheckBox = rootView.findViewById(R.id.autoRenew);
                SwitchCompat enabled = renewCheckBox.getCheckBox();
                enabled.setChecked(!service.isOptedOut());

                renewCheckBox.setOnClickListener(view -> toggleAutoRenew(enabled, view));
            }
        }

        // The promo, upsell and upgrade containers follow shouldShowSubscription. Upgrade is then
        // clickable only for a non-device account when subscription changes are allowed, and
        // otherwise its container is hidden.
        setPromoSectionsVisible(shouldShowSubscription());
        if (shouldShowSubscription()) {
            if (!service.isDeviceAccount() && hasSubscriptionAccess()) {
                rootView.findViewById(R.id.menuActionUpgradeAccount).setOnClickListener(this::onPaymentClicked);
            } else {
                rootView.findViewById(R.id.containerUpgrade).setVisibility(View.GONE);
            }
        }

        // refreshUi first draws from the fields that are still empty, which mostly gives loading
        // rows, and loadData then fetches the real values asynchronously.
        refreshUi();
        loadData();
        return rootView;
    }

    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);
        // Tears down the trial flow, the presenter and all pending requests, and forgets the
        // account, so a recreated view starts again from loading rows.
        disposePaymentTask();

        if (settingsPresenter != null) {
            settingsPresenter.dispose();
        }
        account = null;
        disposables4.clear();
    }

    @Override
    protected void onAttach(View view) {
        super.onAttach(view);
        if (settingsPresenter != null) {
            // The presenter starts on attach and is disposed on detach, so its work is tied to the
            // view being attached, not just created.
            settingsPresenter.onViewReady();
        }
    }

    @Override
    protected void onDetach(View view) {
        super.onDetach(view);
        if (settingsPresenter != null) {
            settingsPresenter.dispose();
        }
    }

    public void setToolbarHidden(boolean isHidden) {
        // Stored in the arguments so that the choice survives recreation; updateToolbarVisibility
        // does nothing until the view has created the toolbar.
        getArgs().putBoolean("hideToolbar", isHidden);
        updateToolbarVisibility();
    }

    private void updateToolbarVisibility() {
        if (toolbar != null) {
            toolbar.setVisibility(isToolbarHidden() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onDone() {

    }

    @Override
    public void onRetry() {
        // Appends a loading layout under the settings container, after the rows already there.
        ViewGroup holder = rootView.findViewById(R.id.containerSettings);
        LayoutInflater.from(getContext()).inflate(LayoutIds.loading, holder, true);
    }

    public void onLoginRequired() {

    }

    @Override
    public void hideLoading() {

    }

    public void loadServiceLogo(Service service) {
        // The service's extra info is used as an image URL, with width and height both set to
        // 160dp in pixels. For example, at density 3 "a/logo.png" becomes
        // "a/logo.png?width=480&height=480", and "a/logo.png?v=2" gets "&width=480&height=480",
        // because "?" is chosen only when the URL has none.
        if (!TextUtils.isEmpty(service.getExtraInfo())) {
            String url = service.getExtraInfo();
            url = String.format("%1$s" + (url.contains("?") ? "&" : "?") + "width=%2$s&height=%2$s", url, DisplayUtils.dpToPx(160));

            ImageView imageView = getAvatarView();

            com.bumptech.glide.Glide.with(imageView)
                    .load(url)
                    .placeholder(AuthIcons.avatarPlaceholder)
                    .into(imageView);
        }
    }

    @Override
    public ImageView getAvatarView() {
        return avatarView;
    }

    @Override
    public String getTitle() {
        // Uses the title, or the label when the title is empty, and null when there is no service;
        // a device account always gets the fixed device-account string instead.
        String title = service != null ? Values.isEmpty(service.getTitle()) ? service.getLabel() : service.getTitle() : null;
        return service != null && service.isDeviceAccount() ? getStringRes(AuthStrings.deviceAccountTitle) : title;
    }

    private void setSubscriptionSectionVisible(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.containerProfiles1).setVisibility(visibility);
        rootView.findViewById(R.id.menuActionProfile).setVisibility(visibility);
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    private boolean isAccountInfoHidden() {
        return !AppContainer.peekInstance().getCoreServices().getSettingsOptions().isAccountManagementEnabled();
    }

    private boolean isAccountActive() {
        // True in SDK mode; loadProfileObservable uses it to choose sign-in systems over
        // manage-account systems.
        return AppContainer.peekInstance().getCoreServices().getAppMode().isSdkMode();
    }

    public boolean isToolbarHidden() {
        // Defaults to false, so the toolbar is shown unless setToolbarHidden(true) was called.
        return getArgs().getBoolean("hideToolbar", false);
    }

    private void onEditServiceClicked(View view) {
        if (service == null) {
            return;
        }

        Controller ctrl = getParentController();
        if (ctrl instanceof ServiceActions) {
            ((ServiceActions) ctrl).editService(service);
        }
    }

    private void onRemoveServiceClicked(View view) {
        if (service == null) {
            return;
        }

        Controller ctrl = getParentController();
        if (ctrl instanceof ServiceActions) {
            ((ServiceActions) ctrl).removeService(service);
        }
    }

    private void toggleAutoRenew(SwitchCompat checkBox, View view) {
        // Flips opted-out, makes the switch show the new renewal state and saves the service right
        // away on the calling thread.
        service.setOptedOut(!service.isOptedOut());
        checkBox.setChecked(!service.isOptedOut());
        ServiceDao.updateService(service);
    }

    private void onNavigationClick(View view) {
        getRouter().handleBack();
    }

    private void onClearCacheClicked(View view) {
        // Used by the device-account row. It shows the loading layout, signs the service out and
        // registers the device again on the thread-pool executor, and only prints the exceptions
        // that step throws. Afterwards it asks a ServiceActions parent to reload, unless the
        // activity is gone.
        onRetry();

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    AppContainer.peekInstance().getAuthenticator().signOut(service, false);
                    AppContainer.peekInstance().getAuthenticator().registerDevice(service.getUrl(), service.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (isActivityGone())
                    return;
                hideLoading();
                if (getParentController() instanceof ServiceActions) {
                    ((ServiceActions) getParentController()).reloadContent();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onUpgradeClicked(View view) {
        // Works only for a registered user after the account has loaded. With a label, it asks for
        // the manage action and opens the URL it returns. Without one, it opens the subscription
        // list with request code 2001, which onActivityResult handles.
        if (!service.isRegisteredUser()) {
            return;
        }

        if (account == null) {
            return;
        }

        if (account.getLabel() != null) {
            ManageSubscription.getManageAction(account.getLabel())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            _map -> {
                                openUrlFromParams(_map);
                            },
                            _error -> {
                                showErrorToast(_error);
                            }
                    );
        } else {
            getNavigationController().openSubscriptionList(getActivityRouter(), service, null, account.getKey(), 2001);
        }
    }

    private void showErrorToast(Throwable t) {
        Toast.makeText(getActivity(), t.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void openUrlFromParams(JsonObject params) {
        // Expects a response shaped like {"params":{"url":"..."}}, and the URL is opened with the
        // user's access token appended.
        params = params.getAsJsonObject("params");
        openAuthorizedUrl(params.get("url").getAsString());
    }

    private void onManageClicked(View view) {
        ((ServicePickerFragment.ServicePickerListener) getParentController()).openManageTrial();
    }

    private void onSecurityClicked(View view) {
        ((ServicePickerFragment.ServicePickerListener) getParentController()).openSecurity();
    }

    private void onTermsClicked(View view) {
        subscriptionHelper.showAvatarMenu();
    }

    private void onHelpClicked(View view) {
        subscriptionHelper.showAvatarMenu();
    }

    private void onPaymentClicked(View view) {
        // Needs the loaded account. It opens billing edit with request code 2000, so a successful
        // result reloads the data.
        if (account == null)
            return;

        getNavigationController().startBillingEdit(getActivityRouter(), RegistrationConfig.toBillingInfo(purchaseSubscriptions), service, 2000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, and AvatarEditor's own request codes are
        // consumed before the codes below are checked. 2001 comes from the subscription list, 2000
        // from billing or trial screens, and 20002 from profile or account editing.
        if (resultCode != Activity.RESULT_OK)
            return;

        if (subscriptionHelper.onActivityResult(requestCode, resultCode, data))
            return;

        if (requestCode == 2001) {
            Subscription selectedSubscription = data.getParcelableExtra("selected_subscription");

            // A promo subscription starts the trial flow instead of the payment screen
            if (selectedSubscription != null && selectedSubscription.getPromo() != null) {
                disposePaymentTask();
                // A successful trial reloads everything through loadData.
                paymentTask = new PremiumTrialController(getActivity())
                        .setSuccessListener(() -> loadData())
                        .start();
            } else {
                // A plain subscription continues to the trial/payment screen with code 2000, so
                // finishing there triggers a reload.
                getNavigationController().openSubscriptionTrial(getActivityRouter(), selectedSubscription, RegistrationConfig.toBillingInfo(purchaseSubscriptions), service, false, 2000);
            }
        } else if (requestCode == 2000) {
            loadData();
        } else if (requestCode == 20002) {
            if (shouldShowLocalStore()) {
                // Forces a fresh user-info load after an edit, but only when the local-store
                // conditions still hold.
                settingsPresenter.loadUserInfo(true);
            }
        }
    }

    private void disposePaymentTask() {
        if (paymentTask != null) {
            paymentTask.dispose();
            paymentTask = null;
        }
    }

    private boolean shouldShowSubscription() {
        AppConfig config = AppContainer.peekInstance().getCoreServices();
        // Hidden in SDK mode. Otherwise it is shown when either subscription changes are allowed
        // or subscription management is enabled, so with changes disallowed but management enabled
        // the section still appears.
        return !config.getAppMode().isSdkMode() &&
                (hasSubscriptionAccess() || config.getSettingsOptions().isSubscriptionManagementEnabled());
    }

    private boolean shouldShowLocalStore() {
        boolean isNetworkAvailable = NetworkMonitor.isNetworkConnected();
        // All four must hold: a known service, not a device account, network available, and an
        // active service.
        return service != null && !service.isDeviceAccount() && isNetworkAvailable && service.isActive();
    }

    private boolean shouldShowProfiles() {
        // Requires the social sign-in feature flag together with a trial-eligible service that is
        // not offline.
        return AppContainer.peekInstance().getCoreServices().getFeatureFlags().isSocialSigninEnabled() && service.isTrialEligible() && !service.isOffline();
    }

    private boolean hasSubscriptionAccess() {
        return AppContainer.peekInstance().getCoreServices().getSettingsOptions().isSubscriptionChangeAllowed();
    }

    private void openLocalStore(Service service) {
        // The local store is opened with a flag, plus the service's domain as SERVER_URL when the
        // service is offline; -1 is passed as the request code.
        Bundle params = new Bundle();
        params.putBoolean("toLocalStore", true);
        if (service != null && service.isOffline()) {
            params.putString("SERVER_URL", service.getDomain());
        }

        getNavigationController().pushWithBundleAndResult(getActivityRouter(), params, -1);
    }

    private void populateSubscriptionInfo() {
        // Keeps the container's first child and rebuilds the rows below it. Loaded account data
        // gives detail rows, an inactive service without account data gives one action row, and
        // any other case shows a loading row.
        ViewGroup container = rootView.findViewById(R.id.containerSubProperties);
        clearRowsExceptFirst(container);

        if (account != null) {
            if (service.isRegisteredUser()) {
                // Upgrade shows only when the account has no label and changes are allowed, and a
                // tap anywhere in the subscription block goes to onUpgradeClicked.
                rootView.findViewById(R.id.containerUpgrade).setVisibility(account.getLabel() == null && hasSubscriptionAccess() ? View.VISIBLE : View.GONE);
                container.setOnClickListener(this::onUpgradeClicked);
            }

            addPropertyRow(container, account.getIssueId(), getStringRes(AuthStrings.nameCaption));

            // Promo accounts get no expiry row, even when they have an expiry date.
            if (account.getExpiryDate() != null && !account.getPromo()) {
                String expiryDate = new SimpleDateFormat(getStringRes(AuthStrings.expiryDateFormat), Locale.getDefault()).format(account.getExpiryDate());
                addPropertyRow(container, expiryDate, getStringRes(AuthStrings.expiresCaption));
            }

            AppConfig config = AppContainer.peekInstance().getCoreServices();
            // The days-left row appears only for accessible accounts below the threshold; with a
            // threshold of 30, a duration of 12 adds a row reading 12 and a duration of 45 adds
            // nothing.
            if (account.getAccessible() && account.getDuration() < config.getCatalogSettings().getOrderDurationThreshold()) {
                addPropertyRow(container, String.valueOf(account.getDuration()), getStringRes(AuthStrings.daysLeftCaption));
            }

            populatePurchases();
        } else if (!service.isActive()) {
            if (service.isDeviceAccount()) {
                // A device account gets a row that re-registers the device, while any other
                // inactive service shows its subscriber id and opens the local store.
                addPropertyRow(container, getStringRes(AuthStrings.deviceAccountAction), getStringRes(AuthStrings.deviceAccountDescription))
                        .setOnClickListener(this::onClearCacheClicked);
            } else {
                addPropertyRow(container, service.getSubscriberId(), getStringRes(AuthStrings.subscriberIdCaption))
                        .setOnClickListener(this::onLocalStoreClicked);
            }
        } else {
            LayoutInflater.from(getContext()).inflate(LayoutIds.loading, container, true);
        }
    }

    private void populateProfiles(View root) {
        // Unlike the other sections, this one removes every child and not just the rows after a
        // header.
        ViewGroup container = root.findViewById(R.id.containerProfiles1);
        container.removeAllViews();

        if (behaviourProfiles == null || profileNames == null) {
            LayoutInflater.from(getContext()).inflate(LayoutIds.loading, container, true);
        } else {
            // An empty loaded list hides the whole profiles section rather than leaving an empty
            // container.
            if (behaviourProfiles.isEmpty()) {
                setSubscriptionSectionVisible(false);
            } else {
                for (final ExternalSystem p : behaviourProfiles) {
                    // When the names map has no entry for this system, the row has no second line
                    // and tapping it starts authentication.
                    ProviderInfo info = profileNames != null ? profileNames.get(p.getId()) : null;
                    String profileName = info != null ? info.displayName : null;
                    addProfileRow(container, p, profileName)
                            .setOnClickListener(view -> onProfileClicked(info, p, view));
                }
            }
        }
    }

    private void onProfileClicked(ProviderInfo info, ExternalSystem system, View view) {
        openProfile(view, info, system);
    }

    private void openProfile(View anchor, ProviderInfo info, ExternalSystem system) {
        // Without provider info, the tap starts authentication with an empty callback. Otherwise a
        // linked behaviour profile name fetches a manage action whose URL is offered in the menu,
        // and a failed fetch or no profile name gives a menu with unlink only.
        if (info == null) {
            system.authenticate(getActivity(), service, true, null, new ExternalSystem.AuthCallback() {
            });
            return;
        }

        final String profile = info.associatedSubscriptionBehaviourProfileName;
        if (profile != null) {
            disposables4.add(ManageSubscription.getManageAction(profile)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            _map -> {
                                showProfileOptions(anchor, system, _map);
                            },
                            _error -> {
                                onProfileError(anchor, system, _error);
                            }));
        } else {
            showDefaultProfileMenu(anchor, system);
        }
    }

    private void showProfileOptions(View anchor, ExternalSystem system, JsonObject info) {
        // The menu title comes from the response's "title" only when it is a JSON primitive;
        // otherwise the default manage title is used.
        JsonObject params = info.getAsJsonObject("params");
        final String url = params.get("url").getAsString();
        String title = getStringRes(AuthStrings.manageDefaultTitle);
        showProfileMenu(anchor, system, info.has("title") && info.get("title").isJsonPrimitive() ? info.get("title").getAsString() : title, url);
    }

    private void showDefaultProfileMenu(View anchor, ExternalSystem system) {
        showProfileMenu(anchor, system, null, null);
    }

    private void onProfileError(View anchor, ExternalSystem system, Throwable err) {
        err.printStackTrace();
        showDefaultProfileMenu(anchor, system);
    }

    private void showProfileMenu(View anchor, final ExternalSystem system, String title, final String url) {

        // Item 2 opens the URL and is added only when a URL exists; item 1, unlink, is always
        // present.
        androidx.appcompat.widget.PopupMenu popupMenu = new androidx.appcompat.widget.PopupMenu(getActivity(), anchor);

        if (url != null) {
            popupMenu.getMenu().add(0, 2, 0, title);
        }
        popupMenu.getMenu().add(0, 1, 0, AuthStrings.unlink);

        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(item -> onProfileMenuItem(system, url, item));
    }

    private boolean onProfileMenuItem(ExternalSystem system, String url, MenuItem item) {
        // Always returns true, so every item click counts as handled. A successful unlink clears
        // the profiles and reloads them, and a failed one shows the generic error toast.
        switch (item.getItemId()) {
            case 1:
                disposables4.add(ExternalSystemApi.unlinkExternalSystem(system.getId())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                () -> {
                                    resetProfilesAndReload();
                                },
                                e -> onPurchaseLoadError(e)));
                break;
            case 2:
                openAuthorizedUrl(url);
                break;
        }
        return true;
    }

    private void onPurchaseLoadError(Throwable _error) {
        _error.printStackTrace();
        Toast.makeText(getContext(), AuthStrings.errorMessage, Toast.LENGTH_SHORT).show();
    }

    private void openAuthorizedUrl(String url) {
        // Gets an access token for the service first and opens the web dialog only once the token
        // arrives; a failure shows the error message.
        disposables4.add(AuthService.getTokenAsync(service)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        _map -> {
                            openWebAuthorization(url, _map);
                        },
                        _error -> {
                            onAuthError(_error);
                        }));
    }

    private void openWebAuthorization(String url, String accessToken) {
        // Uri.Builder encodes the token as the accessToken query parameter, keeping any query the
        // URL already has.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("accessToken", accessToken);
        new AuthorizationDialog(getActivity(), builder.build().toString(), new AuthorizationDialog.Callback() {
            @Override
            public void onSuccess(Bundle assets) {
                // A successful authorization redraws from the stored fields; it does not fetch
                // again.
                refreshUi();
            }

            @Override
            public void onDone() {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(String reason) {
                Toast.makeText(getActivity(), reason, Toast.LENGTH_LONG).show();
            }
        }).show();
    }

    private void onAuthError(Throwable _error) {
        Toast.makeText(getContext(), _error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void populatePurchases() {
        // With no loaded purchases, or an empty list, the upsell block is hidden and nothing is
        // rebuilt.
        ViewGroup containerUpsell = rootView.findViewById(R.id.containerUpsell);
        if (purchases == null || purchases.isEmpty()) {
            containerUpsell.setVisibility(View.GONE);
            return;
        } else {
            containerUpsell.setVisibility(View.VISIBLE);
        }

        ViewGroup subscriptionsLayout = rootView.findViewById(R.id.containerSubscriptions);

        // The first child stays as the section header, and only the old product rows are removed.
        while (subscriptionsLayout.getChildCount() > 1) {
            subscriptionsLayout.removeViewAt(1);
        }

        for (UserBundleProduct prd : purchases) {
            View row = LayoutInflater.from(getContext()).inflate(LayoutIds.subscriptionRow, subscriptionsLayout, false);
            ((TextView) row.findViewById(R.id.textSubscriptionName)).setText(prd.getBundleProduct().getName());
            // With no renew date, the description is just the product name. Otherwise it reads
            // name, a bar, the renews-on text and the date as two-digit day, full month name and
            // four-digit year.
            if (prd.getRenewDate() == null) {
                ((TextView) row.findViewById(R.id.textSubscriptionDesc)).setText(prd.getBundleProduct().getName());
            } else {
                ((TextView) row.findViewById(R.id.textSubscriptionDesc)).setText(String.format("%s | %s %s ", prd.getBundleProduct().getName(), getStringRes(AuthStrings.renewsOn),
                        new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(prd.getRenewDate())));
            }

            row.setOnClickListener(v -> onPurchaseClicked(prd, v));

            subscriptionsLayout.addView(row);
        }
    }

    private void onPurchaseClicked(UserBundleProduct purchase, View anchor) {
        showPurchaseMenu(anchor, purchase);
    }

    private void showPurchaseMenu(View anchor, UserBundleProduct purchaseProduct) {
        // The positive button cancels the bundle; the negative one only closes the dialog.
        new androidx.appcompat.app.AlertDialog.Builder(getContext(), DialogThemes.resourceId)
                .setTitle(AuthStrings.cancelBundleTitle)
                .setMessage(AuthStrings.cancelBundleMessage)
                .setPositiveButton(AuthStrings.cancelBundleConfirm, (dialog, which) -> {
                    onDeleteConfirmed(purchaseProduct, dialog, which);
                })
                .setNegativeButton(AuthStrings.cancelBundleDismiss, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    private void onDeleteConfirmed(UserBundleProduct purchaseProduct, DialogInterface dialog, int which) {
        dialog.dismiss();
        deletePurchase(purchaseProduct);
    }

    private void deletePurchase(UserBundleProduct purchase) {
        // A progress dialog stays up during the cancel request. On success, the bundle is dropped
        // from the local list and the screen redrawn without reloading from the server.
        disposables4.add(BundleService.cancelBundle(service, purchase.getUserProductId())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .compose(new ProgressDialogObserver<>(getContext()))
                .subscribe(
                        () -> {
                            onPurchaseRemoved(purchase);
                        },
                        e -> onPurchaseError(e)));
    }

    private void onPurchaseError(Throwable e) {
        Toast.makeText(getContext(), AuthStrings.errorMessage, Toast.LENGTH_SHORT).show();
    }

    private void onPurchaseRemoved(UserBundleProduct purchase) {
        purchases.remove(purchase);
        refreshUi();
    }

    // The second text line is hidden when it is empty
    private View addPropertyRow(ViewGroup container, String value, String key) {
        // Passes value to the caption view and key to valueTextView, adds the row at the end of
        // the container, and returns it so callers can attach a click listener.
        View row = LayoutInflater.from(getContext()).inflate(LayoutIds.propertyRow, container, false);
        ((TextView) row.findViewById(R.id.caption)).setText(value);
        TextView keyView;
        (keyView = row.findViewById(R.id.valueTextView)).setText(key);
        keyView.setVisibility(TextUtils.isEmpty(key) ? View.GONE : View.VISIBLE);
        container.addView(row);
        return row;
    }

    private View addProfileRow(ViewGroup container, ExternalSystem system, String profileName) {
        // The system title is the first line and the profile name the optional second line; the
        // left and right padding are both set to the scaled 16dp.
        View row = addPropertyRow(container, system.getTitle(), profileName);

        Resources res = container.getContext().getResources();
        int paddingRight = res.getDimensionPixelOffset(R.dimen.__scaled_16dp);

        row.setPadding(paddingRight, row.getPaddingTop(), paddingRight, row.getPaddingBottom());

        // The SSO button only decorates the row and is disabled; its fill and border colours come
        // from the system's sign-out and sign-in text resources.
        OvalButton btn = row.findViewById(R.id.buttonSso);
        btn.setVisibility(View.VISIBLE);
        btn.setEnabled(false);
        btn.setImageResource(system.getLogoResId());
        btn.setColor(getResources().getColor(system.getSignOutTextResId()));
        btn.setBorderColor(getResources().getColor(system.getSignInTextResId()));
        return row;
    }

    private SettingsPropertyView addServiceRow(ViewGroup subscriptionLayout) {
        // The row shows the service's label under the service caption and is appended to the given
        // layout.
        SettingsPropertyView serviceRow = new SettingsPropertyView(subscriptionLayout.getContext());
        serviceRow.getName().setText(getStringRes(AuthStrings.serviceCaption));
        serviceRow.getValue().setText(service.getLabel());
        subscriptionLayout.addView(serviceRow);
        return serviceRow;
    }

    private void onEditAccountClicked(UserInfo userInfo, View view) {
        // Only registered users can edit. The result arrives with code 20002, which reloads user
        // info.
        if (!service.isRegisteredUser()) {
            return;
        }

        getNavigationController().openEditProfile(getActivityRouter(), service.getId(), userInfo, 20002);
    }

    private void clearRowsExceptFirst(ViewGroup subscriptionLayout) {
        // For example, a container with 4 children has the view at index 1 removed three times,
        // leaving only the header.
        while (subscriptionLayout.getChildCount() > 1) {
            subscriptionLayout.removeViewAt(1);
        }
    }

    private void onProfilesLoaded(Pair<Map<String, ExternalSystem>, Map<String, ProviderInfo>> result) {
        // Only the values of the first map are kept; its keys are not used, and rows are later
        // matched to names by each system's id.
        behaviourProfiles = result.first.values();
        profileNames = result.second;
        refreshUi();
    }

    private void onPurchasesLoaded(List<UserBundleProduct> result) {
        purchases = result;
        refreshUi();
    }

    private void onAccountLoaded(Pair<IssueAccessState, SparseArray<RegistrationField>> result) {
        // Both halves of the zipped result are stored together, so the account and its
        // registration fields always come from the same response.
        account = result.first;
        purchaseSubscriptions = result.second;
        refreshUi();
    }

    private void onLocalStoreClicked(View view) {
        // The local store is opened only while the activity is still there.
        if (isActivityGone()) {
            return;
        }
        openLocalStore(service);
    }

    private void onLoadError(Throwable error) {
        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private synchronized void refreshUi() {
        // Does nothing before the view and service exist or after the activity is gone. Every
        // result handler calls it, and it redraws all sections from the current fields.
        if (isActivityGone() || rootView == null || service == null)
            return;

        loadServiceLogo(service);

        if (shouldShowSubscription()) {
            populateSubscriptionInfo();
        }

        // The profiles section shows only with the social sign-in flag on and a trial-eligible
        // service that is neither a device account nor offline.
        if (!shouldShowProfiles() || !service.isTrialEligible() || service.isDeviceAccount() || service.isOffline()) {
            setSubscriptionSectionVisible(false);
        } else {
            populateProfiles(rootView);
        }
    }

    private void loadData() {
        // While online, the subscription status and profile fields are zipped, so both must
        // succeed or an error is only logged; bundles load separately. Offline, the network-only
        // sections are hidden instead.
        if (NetworkMonitor.isNetworkConnected()) {
            if (shouldShowSubscription()) {

                disposables4.add(SubscriptionApi.getSubscriptionStatusSingle(service)
                        .zipWith(settingsRouter.getUserProfileSparseArray(service, true, true), Pair::new)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                result -> onAccountLoaded(result),
                                error -> Logger.error("AccountDetails", error)));

                disposables4.add(BundleService.getActiveUserBundles(service)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                _map -> {
                                    onPurchasesLoaded(_map);
                                },
                                _error -> {
                                    Logger.error("AccountDetails", _error);
                                }));
            }

            if (shouldShowProfiles()) {
                Single<Map<String, ExternalSystem>> profileAction = loadProfileObservable();
                // Profiles load only together with the provider names; if either request fails, a
                // toast shows the error and the section stays in its loading state.
                disposables4.add(Single.zip(profileAction, ExternalSystemApi.getExternalSystems(), Pair::new)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                result -> onProfilesLoaded(result),
                                error -> onLoadError(error)
                        ));
            }

        } else {
            hideSectionsOffline();
        }

        // Either the presenter loads user info, which arrives in showUser, or the settings list is
        // reduced to the service row with its divider hidden.
        if (shouldShowLocalStore()) {
            settingsPresenter.loadUserInfo(false);
        } else {
            ViewGroup container = rootView.findViewById(R.id.containerSettings);
            clearRowsExceptFirst(container);
            SettingsPropertyView serviseItem = addServiceRow(container);
            serviseItem.getDivider().setVisibility(View.GONE);
        }
    }

    private Single<Map<String, ExternalSystem>> loadProfileObservable() {
        // Uses the sign-in systems in SDK mode and the manage-account systems otherwise.
        ExternalSystemRepository repository = AppContainer.peekInstance().getTranslationProvider();
        return isAccountActive() ? repository.loadSignInSystems() : repository.loadManageAccountSystems();
    }

    private void resetProfilesAndReload() {
        // Clearing the profiles makes the next redraw show a loading row; loadData then fetches
        // every section again, not just profiles.
        behaviourProfiles = null;
        loadData();
    }

    private void onManageSubscriptionClicked(UserInfo userInfo, View view) {
        // A non-empty update-account URL from the OEM build params is opened directly. Otherwise
        // the manage-account screen opens with code 20002.
        String url = AppContainer.peekInstance().getCoreServices().getOemBuildParams().getUpdateAccountUrl();
        if (!url.isEmpty()) {
            getNavigationController().openUrl(getMainHost(), url);
        } else {
            getNavigationController().openManageAccount(getActivityRouter(), service, userInfo, 20002);
        }
    }

    @Override
    public void showUser(UserInfo userInfo) {
        // Presenter results that arrive after detach are dropped.
        if (!isAttached())
            return;

        ViewGroup container = rootView.findViewById(R.id.containerSettings);
        // The settings list is rebuilt in this order: service row when subscriptions are shown,
        // name when present, username, email, and the edit button.
        clearRowsExceptFirst(container);

        if (shouldShowSubscription()) {
            addServiceRow(container);
        }

        if (!TextUtils.isEmpty(userInfo.getFullName())) {
            SettingsPropertyView serviseItem = new SettingsPropertyView(container.getContext());
            serviseItem.getName().setText(getStringRes(AuthStrings.nameCaption));
            serviseItem.getValue().setText(userInfo.getFullName());
            // The name row's divider is hidden only when it follows the header directly and the
            // screen is not embedded; for example, with subscriptions hidden and no panel, the
            // child count is 1 and the divider is gone.
            serviseItem.getDivider().setVisibility(container.getChildCount() != 1 || isEmbedded() ? View.VISIBLE : View.GONE);
            container.addView(serviseItem);
        }

        {
            SettingsPropertyView usernameItem = new SettingsPropertyView(container.getContext());
            usernameItem.getName().setText(getStringRes(AuthStrings.usernameCaption));
            usernameItem.getValue().setText(userInfo.getNickname());
            container.addView(usernameItem);
        }

        SettingsPropertyView emailItem = new SettingsPropertyView(container.getContext());
        emailItem.getName().setText(getStringRes(AuthStrings.emailCaption));
        emailItem.getValue().setText(userInfo.getEmail());
        container.addView(emailItem);

        SettingsActionView editAccountButton = new SettingsActionView(container.getContext());
        editAccountButton.getName().setText(getStringRes(AuthStrings.editAccount));
        editAccountButton.setOnClickListener(view -> onEditAccountClicked(userInfo, view));
        container.addView(editAccountButton);


        rootView.findViewById(R.id.menuActionManageAccount).setOnClickListener(v -> {
            onManageSubscriptionClicked(userInfo, v);
        });


        View newsMagazines = rootView.findViewById(R.id.newsAndMagazines);
        SettingsCheckBoxView newsDigest = rootView.findViewById(R.id.newsDigest);
        SettingsCheckBoxView promo = rootView.findViewById(R.id.promo);

        // The notification toggles and their heading are hidden in SDK mode.
        int isGone = AppContainer.peekInstance().getCoreServices().getAppMode().isSdkMode() ? View.GONE : View.VISIBLE;
        newsMagazines.setVisibility(isGone);
        newsDigest.setVisibility(isGone);
        promo.setVisibility(isGone);

        String digestInfo = getResources().getString(AuthStrings.newsDigestDescription);
        newsDigest.getDescription().setText(digestInfo);
        newsDigest.getDescription().setVisibility(View.VISIBLE);

        String promotionalInfo = getResources().getString(AuthStrings.promoDescription);
        // The promo description is a format string whose placeholder is filled with the app name.
        promotionalInfo = String.format(promotionalInfo, getResources().getString(AuthStrings.appName));
        promo.getDescription().setText(promotionalInfo);
        promo.getDescription().setVisibility(View.VISIBLE);

        // The server values are copied into the fields, so each later toggle starts from the state
        // shown.
        newsDigestEnabled = userInfo.isNewsDigestEnabled();
        newsDigest.getCheckBox().setChecked(userInfo.isNewsDigestEnabled());
        newsDigest.setOnClickListener(v -> {
            onNewsDigestToggled(newsDigest, v);
        });

        promoEnabled = userInfo.isPromotionalEnabled();
        promo.getCheckBox().setChecked(userInfo.isPromotionalEnabled());
        promo.setOnClickListener(v -> onPromoToggled(promo, v));
    }

    private void onNewsDigestToggled(SettingsCheckBoxView view, View sender) {
        // The switch is updated before the request. Success broadcasts the service update and
        // tracks the toggle, and failure flips the flag and switch back and shows an error.
        newsDigestEnabled = !newsDigestEnabled;
        view.getCheckBox().setChecked(newsDigestEnabled);

        disposables4.add(AccountApi.updateNotificationFlags(service, promoEnabled, newsDigestEnabled)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        () -> notifyNewsDigestChanged(),
                        e -> onNewsDigestError(view, e)));
    }

    private void notifyNewsDigestChanged() {
        RxBus.getInstance().post(new ServiceUpdated(service));
        AppContainer.peekInstance().getPermissionsAdapter().trackToggle("newsdigest", newsDigestEnabled);
    }

    private void onNewsDigestError(SettingsCheckBoxView view, Throwable e) {
        // Flips the flag back, so the field and switch match the server value again before the
        // error toast.
        newsDigestEnabled = !newsDigestEnabled;
        view.getCheckBox().setChecked(newsDigestEnabled);
        e.printStackTrace();

        Toast.makeText(rootView.getContext(), AppContainer.peekInstance().getAppContext().getString(StringIds.notificationSettingsError), Toast.LENGTH_LONG).show();
    }

    private void onPromoToggled(SettingsCheckBoxView view, View sender) {
        // Same optimistic pattern as the news digest: the promo flag is sent together with the
        // current digest flag.
        promoEnabled = !promoEnabled;
        view.getCheckBox().setChecked(promoEnabled);

        disposables4.add(AccountApi.updateNotificationFlags(service, promoEnabled, newsDigestEnabled)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        () -> onPromoChanged(),
                        e -> onPromoError(view, e)));
    }

    private void onPromoChanged() {
        RxBus.getInstance().post(new ServiceUpdated(service));
        AppContainer.peekInstance().getPermissionsAdapter().trackToggle("promo", promoEnabled);
    }

    private void onPromoError(SettingsCheckBoxView view, Throwable e) {
        // Flips the promo flag back, so the field and switch match the server value again.
        promoEnabled = !promoEnabled;
        view.getCheckBox().setChecked(promoEnabled);
        e.printStackTrace();

        Toast.makeText(rootView.getContext(), AppContainer.peekInstance().getAppContext().getString(StringIds.notificationSettingsError), Toast.LENGTH_LONG).show();
    }

    private void hideSectionsOffline() {
        // Offline, the profiles and promo sections are hidden and the upgrade action stays visible
        // but is disabled.
        setSubscriptionSectionVisible(false);
        rootView.findViewById(R.id.containerPromoSettings).setVisibility(View.GONE);
        rootView.findViewById(R.id.menuActionUpgradeAccount).setEnabled(false);
    }

    private boolean isEmbedded() {
        // A parent without ServiceActions counts as not embedded.
        Controller c = getParentController();
        if (c instanceof ServiceActions) {
            return ((ServiceActions) c).isToolbarShown();
        } else {
            return false;
        }
    }

    private void setPromoSectionsVisible(boolean isVisible) {
        // Shows or hides the promo, upsell and upgrade containers together; other code can later
        // hide upsell or upgrade again.
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.containerPromoSettings).setVisibility(visibility);
        rootView.findViewById(R.id.containerUpsell).setVisibility(visibility);
        rootView.findViewById(R.id.containerUpgrade).setVisibility(visibility);
    }
}
