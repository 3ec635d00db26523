/*
 * Runs the premium trial flow for one activity. start first checks the current service, then calls
 * the trial eligibility API and zips its result with the user profile, the promo subscription list
 * and the refreshed subscription status. The combined result leads to a not-eligible dialog, a
 * direct promo subscription screen, or a confirm dialog. Accepting the confirm dialog starts a
 * purchase and then shows a success dialog. All Rx subscriptions share one CompositeDisposable,
 * including the two bus listeners set up in the constructor, and the dialogs' dismiss or cancel
 * handlers clear it. Callers set optional cancel, billing and success actions with the fluent
 * setters before calling start.
 */
package com.evsanor.pressreader.android.personalization;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;

import androidx.appcompat.app.AlertDialog;

import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.banners.model.TrialEligibilityResponse;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;
import com.evsanor.pressreader.android.core.events.ServiceHolder;
import com.evsanor.pressreader.android.core.events.SubscriptionClearedEvent;
import com.evsanor.pressreader.android.core.events.TrialEligibilityHolder;
import com.evsanor.pressreader.android.core.net.SubscriptionApi;
import com.evsanor.pressreader.android.core.net.TrialEligibilityApi;
import com.evsanor.pressreader.android.core.net.repository.SubscriptionRepository;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.registration.RegistrationConfig;
import com.evsanor.pressreader.android.registration.RegistrationField;
import com.evsanor.pressreader.android.registration.BillingInfoUiData;
import com.evsanor.pressreader.android.registration.Subscription;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.util.Quad;
import com.evsanor.pressreader.android.view.dialog.ProgressDialogObserver;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class PremiumTrialController {
    private final Activity activity;
    /**
     * Navigator taken from the container's theme holder. It opens the trial response, promo
     * subscription and subscription trial screens.
     */
    private ScreenNavigator dialogHelper;

    /**
     * These optional callbacks stay null until the setters fill them. Each handler checks for
     * null, then prints and swallows any exception the action throws.
     */
    private Action billingAction;
    private Action cancelAction;
    private Action successAction;

    /**
     * clear disposes every subscription held here, including the bus listeners. After dispose, the
     * controller no longer reacts to account or subscription events, though later checks can still
     * add to it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * These fields are package-private so that the container's inject call or PremiumTrialInjector
     * can assign them. They are null until assigned.
     */
    TrackerDispatcher tracker;
    SubscriptionRepository trialService;
    TrialEligibilityApi api;
    UserProfileRepository subscriptionService;

    public PremiumTrialController(Activity activity) {
        // Injection must run first, because the tracker, API and repositories are used by every
        // later handler.
        AppContainer.peekInstance().getAppComponent().inject(this);
        this.activity = activity;
        dialogHelper = AppContainer.peekInstance().getThemeHolder();

        // An account change whose service is trial-eligible and online reruns the check in
        // direct-purchase mode.
        disposables.add(RxBus.getInstance().ofType(ServiceHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAccountChanged));

        // A cleared subscription reruns the check in confirm-dialog mode instead of opening the
        // promo screen directly.
        disposables.add(RxBus.getInstance().ofType(SubscriptionClearedEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSubscriptionCleared));
    }

    private void onEligibilityError(Throwable e) {
        showGenericFailure();
    }

    /**
     * Buys the chosen subscription with the promo code carried by the eligibility response.
     */
    private void onPromoConfirmed(Subscription subscription, TrialEligibilityResponse trialResponse, DialogInterface dialog, int which) {
        dialog.dismiss();
        startPurchase(subscription, trialResponse.promoCode);
    }

    /**
     * Rejecting stops all pending work and the bus listening before the rejection page is tracked.
     */
    private void onRejectedConfirmed(DialogInterface dialog, int which) {
        dispose();
        trackPage("/premiumtrial/fail/rejected-confirmation");
        dialog.dismiss();
    }

    private void onConfirmDismissed(DialogInterface dialog) {
        dispose();
    }

    private void onAccountChanged(ServiceHolder holder) {
        // The null check comes first, so a missing service never reaches isTrialEligible.
        if (holder.getService() != null && holder.getService().isTrialEligible() && !holder.getService().isOffline()) {
            checkEligibility(true);
        }
    }

    private void onSubscriptionCleared(SubscriptionClearedEvent e) {
        checkEligibility(false);
    }

    private void onCancelClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (cancelAction != null) {
            try {
                cancelAction.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onFailureDismissed(DialogInterface dialog) {
        dispose();
    }

    private void onSuccessClick(DialogInterface dialog, int which) {
        trackPage("/premiumtrial/success");
        dialog.dismiss();
        if (successAction != null) {
            try {
                successAction.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onSuccessDismissed(DialogInterface dialog) {
        dispose();
    }

    /**
     * Returns the first active subscription, or null when the list is empty or none is active.
     */
    private Subscription findActiveSubscription(List<Subscription> subscriptions) {

        for (Subscription subscription : subscriptions) {
            if (subscription.isActive()) {
                return subscription;
            }
        }

        return null;
    }

    /**
     * The first subscription that carries a promo is treated as the trial offer. Returns null when
     * there is none.
     */
    private Subscription findTrialSubscription(List<Subscription> subscriptions) {

        for (Subscription subscription : subscriptions) {
            if (subscription.getPromo() != null) {
                return subscription;
            }
        }

        return null;
    }

    /**
     * The single button dismisses the dialog and runs the cancel action. The dismiss listener then
     * clears all subscriptions.
     */
    private void showGenericFailure() {
        trackPage("/premiumtrial/fail/generic");
        new AlertDialog.Builder(getContext())
                .setTitle(StringIds.genericFailureTitle)
                .setMessage(StringIds.genericFailureMessage)
                .setNegativeButton(StringIds.retryButton, this::onCancelClick)
                .setOnDismissListener(this::onFailureDismissed)
                .show();
    }

    /**
     * billingEnabled is the refreshed subscription status from the zip. When true, the dialog has
     * an OK button only. When false, it offers a subscribe button that leads to billing with the
     * given details and fields.
     */
    private void showNotEligible(Boolean billingEnabled,
                                 Subscription details,
                                 Service service,
                                 BillingInfoUiData fields,
                                 TrialEligibilityResponse trialResponse) {
        // The not-eligible page is tracked in both branches, before either dialog is shown.
        trackPage("/premiumtrial/fail/not-eligible-billing");
        if (billingEnabled) {
            new AlertDialog.Builder(getContext())
                    .setTitle(StringIds.notEligibleTitle)
                    .setMessage(StringIds.notEligibleBillingMessage)
                    .setNegativeButton(StringIds.okButton, this::onFailClick)
                    .setOnDismissListener(this::onNotEligibleDismissed)
                    .show();
        } else {
            new AlertDialog.Builder(getContext())
                    .setTitle(StringIds.notEligibleTitle)
                    .setMessage(StringIds.notEligibleMessage)
                    .setPositiveButton(StringIds.subscribeButton, (d, w) -> onBillingClick(details, fields, service, d, w))
                    .setNegativeButton(StringIds.cancelButton, this::onNotEligibleCancel)
                    .setOnDismissListener(this::onNotEligibleDismiss)
                    .show();
        }
        // The eligibility response is posted on the bus after the dialog is shown, whichever
        // branch ran.
        RxBus.getInstance().post(new TrialEligibilityHolder(trialResponse));

    }

    private void showSuccessDialog() {
        new AlertDialog.Builder(getContext(),
                StyleIds.alertTheme)
                .setTitle(StringIds.purchaseSuccessTitle)
                .setMessage(StringIds.purchaseSuccessMessage)
                .setPositiveButton(StringIds.continueButton, this::onSuccessClick)
                .setOnDismissListener(this::onSuccessDismissed)
                .show();
    }

    /**
     * Changes the user's subscription to the given id using the promo code, behind a progress
     * dialog. Success marks the service and shows the success dialog; failure shows the generic
     * failure dialog.
     */
    private void startPurchase(Subscription subscription, String promoCode) {
        final Service service = currentService();
        // The service is captured once, so the success handler updates the same service the
        // request used.
        disposables.add(SubscriptionApi.changeSubscription(activity, service, subscription.getId(), promoCode)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(new ProgressDialogObserver<>(getContext()))
                .subscribe(() -> onServiceLoaded(service),
                        this::onPurchaseFailure));
    }

    private void trackPage(String url) {
        tracker.onPageUrlLoaded(url);
    }

    /**
     * When eligible, directPurchase true opens the promo subscription screen directly, and false
     * shows the confirm dialog first.
     */
    private void checkEligibility(boolean directPurchase) {
        final Service service = currentService();

        // The API call and the zip run on the io scheduler. Results return on the main thread
        // behind a progress dialog, and a failure anywhere in the chain shows the generic failure
        // dialog.
        disposables.add(api.getTrialEligibility()
                .flatMap(trialResult -> buildEligibility(service, trialResult))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(new ProgressDialogObserver<>(getContext()))
                .subscribe(quad -> onEligibilityResult(
                        directPurchase, quad),
                        this::onEligibilityError));
    }

    private void showConfirmDialog(Subscription subscription, TrialEligibilityResponse trialResponse) {
        // The dialog message is the promo price template filled in from the subscription.
        String promoPrice = subscription.formatTemplate(
                activity.getString(StringIds.promoPriceTemplate));
        // Only a cancel, such as back or a touch outside, clears subscriptions here. The buttons
        // call dismiss, which does not trigger the cancel listener.
        new AlertDialog.Builder(getContext(), StyleIds.alertTheme)
                .setTitle(StringIds.confirmTitle)
                .setMessage(promoPrice)
                .setPositiveButton(StringIds.confirmButton, (d, w) -> onPromoConfirmed(subscription, trialResponse, d, w))
                .setNegativeButton(StringIds.rejectButton, this::onRejectedConfirmed)
                .setOnCancelListener(this::onConfirmDismissed)
                .show();
    }

    private Router getRouter() {
        return ScreenNavigator.findRouter(activity);
    }

    /**
     * This is static so that other code can read the account's current service. It may be null,
     * which start handles.
     */
    public static Service currentService() {
        return AppContainer.peekInstance().getAccount().getCurrentService();
    }

    private void onFailClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (cancelAction != null) {
            try {
                cancelAction.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onNotEligibleDismissed(DialogInterface dialog) {
        dispose();
    }

    /**
     * Runs the billing action if one is set; otherwise it opens the subscription trial screen with
     * these details. Either way, it then dismisses the dialog and also runs the cancel action.
     */
    private void onBillingClick(Subscription details, BillingInfoUiData fields, Service service, DialogInterface d, int w) {
        if (billingAction != null) {
            try {
                billingAction.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dialogHelper.openSubscriptionTrial(getRouter(), details, fields, service, true, -1);
        }
        d.dismiss();
        if (cancelAction != null) {
            try {
                cancelAction.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onNotEligibleCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (cancelAction != null) {
            try {
                cancelAction.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onNotEligibleDismiss(DialogInterface dialog) {
        dispose();
    }

    /**
     * Success path of startPurchase: it replaces the service's stored trial eligibility with a
     * newly constructed response, then shows the success dialog.
     */
    private void onServiceLoaded(Service service) {
        service.setTrialEligibility(new TrialEligibilityResponse());
        showSuccessDialog();
    }

    private void onPurchaseFailure(Throwable e) {
        showGenericFailure();
    }

    private SingleSource<Quad<SparseArray<RegistrationField>,
            TrialEligibilityResponse, List<Subscription>, Boolean>>
    buildEligibility(Service service, TrialEligibilityResponse trialResult) {
        // Zips four sources in Quad order: profile fields, the eligibility result wrapped again
        // with Single.just, the subscription list for its promo code, and the refreshed status. If
        // any source fails, the whole zip fails.
        return Single.zip(subscriptionService.getUserProfileSparseArray(service, true, true),
                Single.just(trialResult),
                trialService.getSubscriptionList(service, trialResult.promoCode),
                SubscriptionApi.refreshSubscriptionStatus(service),
                Quad::new);
    }

    private void onEligibilityResult(boolean directPurchase, Quad<SparseArray<RegistrationField>,
            TrialEligibilityResponse, List<Subscription>, Boolean> quad) {
        SparseArray<RegistrationField> map = quad.first;
        TrialEligibilityResponse trialResult = quad.second;
        List<Subscription> subscriptions = quad.third;
        Subscription details = findTrialSubscription(subscriptions);
        // Example: if eligible is true but no listed subscription has a promo, the flow still goes
        // to not-eligible, passing the first active subscription, or null, as details.
        if (details == null || !trialResult.eligible) {
            showNotEligible(quad.fourth,
                    details == null ? findActiveSubscription(subscriptions) : details,
                    currentService(), RegistrationConfig.toBillingInfo(map), trialResult);
        } else {
            // Both branches pass the same promo-bearing subscription. Only the step of asking the
            // user for confirmation differs.
            if (directPurchase) {
                dialogHelper.openPromoSubscription(getRouter(), RegistrationConfig.toBillingInfo(map),
                        currentService(), details, true, -1);
            } else {
                showConfirmDialog(details, quad.second);
            }
        }
    }

    public PremiumTrialController setCancelListener(Action action) {
        cancelAction = action;
        return this;
    }

    public PremiumTrialController setBillingListener(Action action) {
        billingAction = action;
        return this;
    }

    public PremiumTrialController setSuccessListener(Action action) {
        successAction = action;
        return this;
    }

    /**
     * When there is no service or the account is a device account, start opens the trial response
     * screen instead of checking eligibility. Otherwise it runs the check in direct-purchase mode.
     */
    public PremiumTrialController start() {
        final Service service = currentService();

        if (service == null || service.isDeviceAccount()) {
            dialogHelper.openResponseTrial(getRouter(), null, true);
            return this;
        }
        checkEligibility(true);
        return this;
    }

    /**
     * This clears the constructor's bus listeners as well as any request in flight.
     */
    public void dispose() {
        disposables.clear();
    }

    /**
     * Each call builds a new theme wrapper around the activity, so all dialogs and progress
     * dialogs get that theme.
     */
    public Context getContext() {
        return new androidx.appcompat.view.ContextThemeWrapper(activity, StyleIds.wrapperTheme);
    }
}
