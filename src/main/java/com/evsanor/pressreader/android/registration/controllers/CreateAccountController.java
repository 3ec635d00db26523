/*
 * Runs the account-creation form. setUpViews wires the toolbar, the form listener and the extra
 * field config. createAccount then validates the email, password and name fields, posts them to
 * AccountApi.registerAccount, and on completion signs the new user in through an
 * AuthorizationController. completeRegistration decides how to leave the screen: finish with a
 * result at once, show a confirmation alert that leads to switchToService, or show the news digest
 * dialog, whose onClose finishes the screen. The returnToPayment and navigateToTrialDialog flags
 * steer that choice, and subscription owns the pending registration call.
 */
package com.evsanor.pressreader.android.registration.controllers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.accounts.registration.view.CreateAccountView;
import com.evsanor.pressreader.android.accounts.registration.view.RegistrationFieldHelper;
import com.evsanor.pressreader.android.accounts.registration.view.RegistrationFormValidator;
import com.evsanor.pressreader.android.article.BaseController;
import com.evsanor.pressreader.android.article.DialogControllerKt;
import com.evsanor.pressreader.android.article.PointCallback;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.auth.AuthorizationController;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.events.ServiceHolder;
import com.evsanor.pressreader.android.core.net.AccountApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.onboarding.AuthDimens;
import com.evsanor.pressreader.android.resids.AuthIcons;
import com.evsanor.pressreader.android.resids.AuthStrings;
import com.evsanor.pressreader.android.onboarding.AuthStyles;
import com.evsanor.pressreader.android.onboarding.AuthViewIds;
import com.evsanor.pressreader.android.onboarding.AuthXmlIds;
import com.evsanor.pressreader.android.resids.LayoutIds;
import com.evsanor.pressreader.android.newsdigest.NewsDigestDialog;
import com.evsanor.pressreader.android.registration.fields.FormFieldReader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;

public class CreateAccountController extends BaseController implements PointCallback, NewsDigestDialog.CloseListener {

    private ViewGroup container;
    private Toolbar toolbar;
    /**
     * Maps each form view id to its field reader; bindFieldViews and the extra registration config
     * fill it, and sign-in reads the email and password back from it.
     */
    private SparseArray<FormFieldReader> fieldViews;
    private RegistrationFormValidator formValidator;
    /**
     * Owns the registration request; it is cleared when the view is destroyed and disposed when
     * the progress dialog is cancelled.
     */
    private CompositeDisposable subscription;
    /**
     * Read from the arguments in setUpViews; when either flag is set, completeRegistration
     * finishes directly and never shows the confirmation alert.
     */
    private boolean returnToPayment;
    private boolean navigateToTrialDialog;

    public CreateAccountController(Bundle arg) {
        super(arg);
    }

    /**
     * Shows the news digest dialog over the activity router; when a dialog is returned, its
     * onClose later finishes this screen with RESULT_OK, so the result is set only once the dialog
     * closes.
     */
    private void registerListener() {
        NewsDigestDialog digestDialog = (NewsDigestDialog) AppContainer.getInstance().getThemeHolder()
                .showNewsDigestDialog(getActivityRouter(), new Bundle(), -1);
        if (null != digestDialog) {
            digestDialog.setCloseListener(this);
        }
    }

    private void setupToolbar(View view) {
        toolbar = view.findViewById(AuthViewIds.toolbar);
        toolbar.findViewById(AuthViewIds.toolbar_title).setVisibility(View.GONE);

        if (shouldShowSkipButton()) {
            TextView button = toolbar.findViewById(AuthViewIds.toolbar_action);
            button.setText(getResources().getText(AuthStrings.skip));
            ViewGroup.LayoutParams params = button.getLayoutParams();
            // Stretching to full width (-1 is MATCH_PARENT) with right gravity pushes the Skip
            // label to the right edge; this is only done when the button sits in a LinearLayout.
            if (params instanceof LinearLayout.LayoutParams) {
                params.width = -1;
                button.setLayoutParams(params);
                button.setGravity(Gravity.RIGHT);
            }

            button.setOnClickListener(this::onSkipClicked);
        }

        ImageButton optionsButton = toolbar.findViewById(AuthViewIds.toolbar_options);
        if (optionsButton != null) {
            optionsButton.setVisibility(View.GONE);
        }

        ImageView closeButton = toolbar.findViewById(AuthViewIds.toolbar_close);
        if (closeButton != null) {
            closeButton.setImageResource(AuthIcons.ic_close);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(this::onCancelClicked);
        }
    }

    private void finishWithResult(int result) {
        finishWithOptionalRefresh(result, true);
    }

    /**
     * There are two exits. A successful result with refresh true shows the news digest and leaves
     * finishing to onClose. Any other case finishes now, attaching the current service as
     * extra_created_service only on success; for example, (RESULT_CANCELED, true) finishes at once
     * with an empty intent.
     */
    private void finishWithOptionalRefresh(int result, boolean refresh) {

        boolean success = result == Activity.RESULT_OK;
        if (refresh && success) {
            registerListener();
        } else {
            Intent intent = new Intent();
            if (success) {
                intent.putExtra("extra_created_service", AppContainer.getInstance().getAccount().getCurrentService());
            }

            setResultAndFinish(result, intent);
        }
    }

    private boolean shouldShowSkipButton() {
        return getArgs().getBoolean("show_skip_button", false);
    }

    /**
     * Skip counts as success without refresh: completeRegistration(true, false) always reaches
     * finishWithOptionalRefresh(RESULT_OK, false) here, because a visible skip button rules out
     * the confirmation alert, so the screen finishes with the current service and no digest
     * dialog.
     */
    private void onSkipClicked(View v) {
        completeRegistration(true, false);
    }

    private void onCancelClicked(View v) {
        setKeyboardVisible(false, null);
        finishCancelled();
    }

    /**
     * Disposing drops the pending registration, so its completion cannot start sign-in after the
     * screen has been cancelled.
     */
    private void onDialogCancelled(DialogInterface dialog) {
        subscription.dispose();
        finishCancelled();
    }

    private void showError(Throwable error) {
        dismissProgressDialog();
        showErrorMessage(error.getLocalizedMessage());
    }

    /**
     * Follow-up alert shown after the authorized-on-other-host message; its text is formatted with
     * a fixed host name.
     */
    private void showAuthorizedOnOtherHost() {
        showAlert("", getActivity().getString(AuthStrings.authorized_on_other_host_followup, "newsstand.example"), null);
    }

    /**
     * Dismissal, whether by the Continue button or by cancelling the alert, is the single trigger
     * for switchToService.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        dialog.dismiss();
        switchToService();
    }

    private void onDialogRetry(DialogInterface dialog, int which) {
        // The button dismisses the dialog, and its dismissal switches (onDialogDismissed): a call
        // here too pushed the news digest twice.
    }

    /**
     * On success the result is set first, without refresh, and then the confirmation alert is
     * shown; dismissing the alert leads to switchToService. A failure finishes as cancelled.
     */
    private void showRegistrationResult(boolean success) {

        dismissProgressDialog();

        if (success) {
            finishWithOptionalRefresh(Activity.RESULT_OK, false);
            new AlertDialog.Builder(getActivity(), AuthStyles.dialog_theme)
                    .setMessage(AppContainer.getInstance().getAppContext().getString(AuthStrings.registration_dialog_you_will_receive_confirmation))
                    .setCancelable(true)
                    .setOnDismissListener(this::onDialogDismissed)
                    .setPositiveButton(getActivity().getString(AuthStrings.registration_dialog_continue), this::onDialogRetry)
                    .show();
        } else {
            finishCancelled();
        }
    }

    private void switchToService()
    {
        // After finishing with RESULT_OK, which shows the news digest, the tab router (if there is
        // one) opens the default home when the account's current service has a name, and otherwise
        // opens the accounts screen.
        Router router = getTabRouter();
        finishWithResult(Activity.RESULT_OK);
        if (router != null) {
            ScreenNavigator holder = AppContainer.getInstance().getThemeHolder();
            String currentService = AppContainer.getInstance().getAccount().getCurrentService() == null ? null : AppContainer.getInstance().getAccount().getCurrentService().getName();
            if (currentService != null) {
                holder.openDefaultHome(router);
            } else {
                holder.openAccounts(router);
            }
        }
    }

    private void bindFieldViews(View view, int... ids) {
        RegistrationFieldHelper.fillFields(fieldViews, view, ids);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.create_account, container, false);
        setUpViews(view);
        return view;
    }

    @Override
    protected void onDestroyView(View view) {
        this.container = null;
        this.toolbar = null;
        // clear rather than dispose disposes any pending registration but leaves the
        // CompositeDisposable usable.
        subscription.clear();

        super.onDestroyView(view);
    }

    public void createAccount(final View view) {
        // Binds the four form fields to their readers in fieldViews before they are validated.
        bindFieldViews(view,
                AuthViewIds.email,
                AuthViewIds.password,
                AuthViewIds.first_name, AuthViewIds.last_name);
        boolean valid = formValidator.validateFields(getActivity(), container, new int[]{
                AuthViewIds.email,
                AuthViewIds.password,
                AuthViewIds.first_name, AuthViewIds.last_name}, fieldViews);

        DialogControllerKt.refreshDialogLayout(this);

        if (valid) {
            // The progress dialog is cancellable; cancelling it goes to onDialogCancelled, which
            // disposes this request.
            showProgressDialog(this::onDialogCancelled, true);
            subscription.add(
                    AccountApi.registerAccount(formValidator.convertConfigs(fieldViews))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action() {

                                // Sign-in result: records the email notification event, then
                                // finishes with the authorized flag through completeRegistration
                                // with refresh on.
                                private void onAuthorized(boolean authorized, Service service) {
                                    AppContainer.getInstance().getPermissionsAdapter().trackNotification("email");
                                    finishAfterCreate(authorized);
                                }

                                private void onAuthFailed() {
                                    finishAfterCreate(false);
                                }

                                @Override
                                public void run() {
                                    DeviceIdentifier settings = AppContainer.getInstance().getSettings();
                                    AuthorizationController controller = AppContainer.getInstance().getThemeHolder().createAuthorizationController(getActivity());
                                    controller.withResultListener(this::onAuthorized);
                                    controller.setOnErrorListener(e -> onAuthFailed());
                                    // Signs in with the email and password held by their readers
                                    // in fieldViews, plus the device model and service name from
                                    // settings; onAuthorized or onAuthFailed then ends the flow.
                                    controller.authorizeServiceById(
                                            fieldViews.get(AuthViewIds.email).getDefaultValue(),
                                            fieldViews.get(AuthViewIds.password).getDefaultValue(),
                                            settings.getModel(),
                                            settings.getServiceName()
                                    );
                                }
                            }, this::showError));
        }
    }

    protected void finishAfterCreate(boolean result) {
        completeRegistration(result, true);
    }

    /**
     * Chooses the exit in this order: navigateToTrialDialog posts the current service on RxBus and
     * finishes; returnToPayment finishes; otherwise the confirmation alert is shown only when
     * there is no get_issues_result argument and no skip button. Example: after a successful
     * sign-in with none of these set, showRegistrationResult runs; with get_issues_result present,
     * finishWithOptionalRefresh(RESULT_OK, true) shows the news digest instead.
     */
    protected void completeRegistration(boolean result, boolean async) {
        GetIssuesResponse getIssuesResponse = getArgs().getParcelable("get_issues_result");
        dismissProgressDialog();
        setKeyboardVisible(false, null);

        int resultCode = result ? Activity.RESULT_OK : Activity.RESULT_CANCELED;

        if (navigateToTrialDialog) {
            //Triggering service changed
            RxBus.getInstance().post(new ServiceHolder(AppContainer.getInstance().getAccount().getCurrentService()));
            finishWithOptionalRefresh(resultCode, async);
            return;
        }

        // Skip alert if returning to payment
        if (returnToPayment) {
            finishWithOptionalRefresh(resultCode, async);
            return;
        }

        if (getIssuesResponse == null && !shouldShowSkipButton()) {

            showResultOnUiThread(result);
        } else {
            finishWithOptionalRefresh(resultCode, async);
        }
    }

    @Override
    public void onClose() {
        // Called when the news digest dialog closes; refresh is false, so this finishes the screen
        // instead of showing the digest again.
        finishWithOptionalRefresh(Activity.RESULT_OK, false);
    }

    @Override
    protected void onAttach(View view) {
        AppContainer.getInstance().getPermissionsAdapter().openAccount(getActivity());
        super.onAttach(view);
    }

    protected void setUpViews(View view) {
        // These are created before the feature-flag check, so onDestroyView can clear subscription
        // even when the screen closes straight away.
        subscription = new CompositeDisposable();
        fieldViews = new SparseArray<>();
        formValidator = new RegistrationFormValidator();
        container = view.findViewById(AuthViewIds.fields_container);

        // When the feature flag hides registration, the screen finishes as cancelled and none of
        // the toolbar or listener setup below runs.
        if (AppContainer.getInstance().getCoreServices().getFeatureFlags().isHideRegister()) {
            finishCancelled();
            return;
        }

        AppContainer.getInstance().getPermissionsAdapter().trackLogout();

        setupToolbar(view);
        returnToPayment = getArgs().getBoolean("return_to_payment", false);
        navigateToTrialDialog = getArgs().getBoolean("navigate_to_trial_dialog", false);

        CreateAccountView createAccountView = view.findViewById(AuthViewIds.create_account_view);
        createAccountView.setListener(new CreateAccountView.CreateAccountListener() {
            @Override
            public void onSubmit() {
                createAccount(view);
            }

            @Override
            public void onTermsClicked() {
                final Router router = getActivityRouter();
                // Temporary listener: when the router starts a change away from a controller whose
                // base controller is this one, the listener unregisters itself and pops this
                // controller, so the create-account screen leaves the stack behind the
                // authorization screen.
                router.addChangeListener(new ControllerChangeHandler.ControllerChangeListener() {
                    @Override
                    public void onChangeStarted(Controller to, Controller from, boolean isPush, ViewGroup container, ControllerChangeHandler handler) {
                        if (from instanceof BaseController && ((BaseController) from).getBaseController() == CreateAccountController.this) {
                            router.removeChangeListener(this);
                            getRouter().popController(CreateAccountController.this);
                        }
                    }

                    @Override
                    public void onChangeCompleted(Controller to, Controller from, boolean isPush, ViewGroup container, ControllerChangeHandler handler) {

                    }
                });
                Bundle args = getArgs();
                // The authorization screen gets a full copy of the arguments only when returning
                // to payment, and otherwise just the four flags below. Each flag is written
                // explicitly and is false when absent; for example, a missing show_skip_button
                // arrives as false.
                Bundle bundle = returnToPayment ? new Bundle(args) : new Bundle();

                String[] fields = new String[]{
                        "navigate_to_trial_dialog",
                        "skip_registration_confirmation",
                        "show_onboarding_text",
                        "show_skip_button"
                };

                for (String s : fields) {
                    bundle.putBoolean(s, getArgs().getBoolean(s, false));
                }

                AppContainer.getInstance().getThemeHolder()
                        .openAuthorization(router, bundle, getRequestCode());

            }
        });
        //add extra properties
        RegistrationFieldHelper.loadExtraConfig(fieldViews, AuthXmlIds.registration_config);

        // The first alert names the preferred_service argument; showAuthorizedOnOtherHost is
        // passed as its callback and shows a follow-up alert.
        if (getArgs().getBoolean("authorized_on_other_host", false)) {
            showAlert("", getFormattedString(AuthStrings.authorized_on_other_host_message, getArgs().getString("preferred_service")), this::showAuthorizedOnOtherHost);
        }

        View focusedView = view.findViewById(AuthViewIds.email);
        if (focusedView != null) {
            focusedView.requestFocus();
        }
    }

    @Override
    public void onPointSelected(int availableHeight, Point point) {
        View view = getView();
        if (view != null) {
            // The dialog height is the height of the content view's first child plus the toolbar,
            // and the width is the dialog_width dimension; nothing changes when the view is gone.
            point.y = ((ViewGroup) view.findViewById(AuthViewIds.content)).getChildAt(0).getHeight()
                    + toolbar.getHeight();
            point.x = view.getResources().getDimensionPixelOffset(AuthDimens.dialog_width);
        }
    }

    protected void showResultOnUiThread(final boolean result) {
        // runOnUiThread runs the action at once when already on the UI thread and posts it
        // otherwise, so callers on any thread can reach showRegistrationResult.
        getActivity().runOnUiThread(() -> showRegistrationResult(result));
    }
}
