/*
 * Orders one issue for the host activity and shows each dialog on the way. startOrder resolves a
 * service and its access state on an io thread, choosing one with chooseService when none is set,
 * and for trial-eligible online services also loads a library profile. handleOrderResult then
 * shows a retry error, a duration confirmation or a purchase path, or calls loadIssue. loadIssue
 * fetches the issue, and showOrderResult branches on the response metadata into the issue screen,
 * a payment prompt, a price confirmation leading to startPurchase, or an error. The steps share
 * the mutable OrderState, the loading flag that blocks re-entry, and a dismiss callback that fires
 * at most once.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.articleview.ArticleViewBuilder;
import com.evsanor.pressreader.android.auth.ExternalSystem;
import com.evsanor.pressreader.android.auth.ExternalSystemRepository;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.analytics.tracker.TrackerRepository;
import com.evsanor.pressreader.android.core.article.Issue;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.events.Confirm3DSResult;
import com.evsanor.pressreader.android.core.events.ServiceEvent;
import com.evsanor.pressreader.android.core.hotspot.HotZoneManager;
import com.evsanor.pressreader.android.core.hotzone.model.HotZone;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.IssueApi;
import com.evsanor.pressreader.android.core.net.SubscriptionApi;
import com.evsanor.pressreader.android.core.net.exception.ResponseException;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.iap.IapData;
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.payment.threeds.model.DqResponseWithOptional3ds;
import com.evsanor.pressreader.android.registration.NotValidCCException;
import com.evsanor.pressreader.android.view.dialog.ProgressDialogObserver;

import dagger.Lazy;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Orders an issue: picks the service, checks access and payment, and shows the dialogs along the way.
 */
public class IssueOrderHelper {

    /**
     * Tag for the Logger.error calls in showOrderResult.
     */
    private static final String TAG = "OrderHelper";
    /**
     * Host for every dialog, string lookup and navigation here; most UI steps check isFinishing
     * first so nothing is shown on a closing activity.
     */
    protected Activity activity;
    private final NewspaperDao newspaperDao;
    private final HotZoneManager hotZoneManager;
    private final AppConfig appConfig;
    private final MyLibraryEvents myLibraryEvents;
    private final ScreenNavigator screenNavigator;
    private final NotificationHelper notificationHelper;
    private final AnalyticsTracker analyticsTracker;
    /**
     * Resolved with get() only at use, in trackIssueOpen.
     */
    private final Lazy<TrackerRepository> trackerRepositoryProvider;
    /**
     * Resolved with get() only in openLibrary.
     */
    private final Lazy<ExternalSystemRepository> externalSystemRepositoryProvider;

    /**
     * Posted on RxBus and received by onIssueChanged once openIssueView has subscribed; issueCode
     * is compared with the code held in OrderState.
     */
    public static class IssueSelectedEvent {

        public String issueCode;
        public boolean flag;
        public Service service;

        public IssueSelectedEvent(Service service, String issueCode, boolean flag) {
            this.issueCode = issueCode;
            this.flag = flag;
            this.service = service;
        }
    }

    public IssueOrderHelper(Activity activity, NewspaperDao newspaperDao,
                           HotZoneManager hotZoneManager, AppConfig appConfig,
                           MyLibraryEvents myLibraryEvents, ScreenNavigator screenNavigator,
                           NotificationHelper notificationHelper, AnalyticsTracker analyticsTracker,
                           Lazy<TrackerRepository> trackerRepositoryProvider,
                           Lazy<ExternalSystemRepository> externalSystemRepositoryProvider) {
        this.activity = activity;
        this.newspaperDao = newspaperDao;
        this.hotZoneManager = hotZoneManager;
        this.appConfig = appConfig;
        this.myLibraryEvents = myLibraryEvents;
        this.screenNavigator = screenNavigator;
        this.notificationHelper = notificationHelper;
        this.analyticsTracker = analyticsTracker;
        this.trackerRepositoryProvider = trackerRepositoryProvider;
        this.externalSystemRepositoryProvider = externalSystemRepositoryProvider;
        this.orderState = new OrderState();
    }

    /**
     * Mutable record of the order in progress, shared by the helper and the static chooseService,
     * which fills service and serviceInfo. The outer class also reads issueCode, issueDate and
     * service directly instead of through the getters.
     */
    public static class OrderState {

        /**
         * Holds the publication cid: withIssueCode stores only the first four characters of the
         * issue code here.
         */
        private String issueCode;
        private IssueDateInfo issueDate;
        private boolean singleIssue;
        /**
         * Set through setProcessed and sent with both IssueApi.getIssues and
         * IssueApi.purchaseIssue.
         */
        private boolean opened;
        private Service service;
        /**
         * Access state for the chosen service, from chooseService or resolveServiceInfo;
         * handleOrderResult decides the flow from it.
         */
        private IssueAccessState serviceInfo;
        /**
         * Set through setBuyable and sent with the issue and purchase requests.
         */
        private boolean preferred;
        /**
         * Library profile loaded by startAccessCheck only for trial-eligible online services;
         * showOrderResult opens the library when it has an external id, and onIssueLoadError
         * clears it.
         */
        private SubscriptionApi.LibraryProfile accessInfo;

        public String getIssueCode() {
            return issueCode;
        }

        public IssueDateInfo getIssueDate() {
            return issueDate;
        }

        public Service getService() {
            return service;
        }

        public IssueAccessState getServiceInfo() {
            return serviceInfo;
        }

        public SubscriptionApi.LibraryProfile getAccessInfo() {
            return accessInfo;
        }

        public boolean isOpened() {
            return opened;
        }

        public boolean isPreferred() {
            return preferred;
        }

        public boolean isSingleIssue() {
            return singleIssue;
        }

        public void setIssueCode(String issueCode) {
            this.issueCode = issueCode;
        }

        public void setIssueDate(IssueDateInfo issueDate) {
            this.issueDate = issueDate;
        }

        public void setService(Service service) {
            this.service = service;
        }

        public void setServiceInfo(IssueAccessState serviceInfo) {
            this.serviceInfo = serviceInfo;
        }

        public void setAccessInfo(SubscriptionApi.LibraryProfile accessInfo) {
            this.accessInfo = accessInfo;
        }

        public void setOpened(boolean opened) {
            this.opened = opened;
        }

        public void setPreferred(boolean preferred) {
            this.preferred = preferred;
        }

        public void setSingleIssue(boolean singleIssue) {
            this.singleIssue = singleIssue;
        }
    }

    /**
     * One instance per helper, created in the constructor and handed to callers by getOrderState.
     */
    protected final OrderState orderState;
    /**
     * Holds every subscription made here; dispose clears it, which cancels work still running.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    protected OrderListener orderListener;
    /**
     * Set by startOrder and reset on the paths that end an order; while true, startOrder returns
     * at once, and showOrderResult shows its closing error dialog only once this is false.
     */
    protected boolean loading;
    /**
     * Passed to IssueApi.getIssues; onIssueFetched does its service check only when this is set.
     */
    protected IapData billingService;
    private boolean isLong;
    private NewspaperInfo newspaperInfo;
    private boolean processAfterSignIn;
    protected DismissCallback dismissCallback;
    private ServiceChoiceListener stateListener;
    /**
     * Created by showProgress during a purchase and closed by dismissProgressDialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by runPaymentCheck when purchaseIssue throws NotValidCCException; written on the io
     * thread and read on the main thread in onPurchaseFinished.
     */
    private boolean paymentError;
    /**
     * Last exception from runPaymentCheck; when set, showOrderError shows the generic
     * purchase-failed text instead of the message reference.
     */
    private Throwable lastError;
    /**
     * Copied into the fetched response through setCacheable in fetchIssue.
     */
    private boolean forceRefresh;
    /**
     * These three flags are read only by openIssueView: the premium confirmation entry is true
     * only when all three are false.
     */
    private boolean subscriptionFlag;
    private boolean premiumFlag;
    private boolean singleIssueFlag;
    /**
     * Sent to the issue screen, and in showOrderResult it lets a user with an active subscription
     * go straight to the issue view.
     */
    private boolean showSingleIssueAsLatest;

    /**
     * Called through notifyCallback, which clears the field after the call, so one registration is
     * notified at most once; opened is true on the paths that reach the issue.
     */
    public interface DismissCallback {
        
        void onDismissed(boolean opened);
    }

    /**
     * Called only from the payment prompt buttons in SDK mode, after the dismiss callback has been
     * notified with false.
     */
    public interface OrderListener {
        
        void onOrderSucceeded(GetIssuesResponse result);
        
        void onOrderDeferred(GetIssuesResponse result);
    }

    /**
     * Notified by onIssueChanged when a selected issue arrives with a service different from the
     * order's.
     */
    public interface ServiceChoiceListener {
        
        void onServiceChosen(Service service);
    }

    /**
     * Builder-style setters return this so the order can be configured in one chain before
     * startOrder.
     */
    public IssueOrderHelper withListener(OrderListener listener) {
        orderListener = listener;
        return this;
    }

    public void setSubscriptionFlag(boolean flag) {
        this.subscriptionFlag = flag;
    }

    public void setPremiumFlag(boolean flag) {
        this.premiumFlag = flag;
    }

    public void setSingleIssueFlag(boolean flag) {
        this.singleIssueFlag = flag;
    }

    public void setShowSingleIssueAsLatest(boolean show) {
        this.showSingleIssueAsLatest = show;
    }

    public IssueOrderHelper withPaymentService(IapData paymentService) {
        billingService = paymentService;
        return this;
    }

    /**
     * Expects at least twelve characters: four for the cid, then eight parsed as yyyyMMdd in the
     * US locale. A shorter string throws StringIndexOutOfBoundsException from substring, and an
     * unparsable date segment becomes IllegalArgumentException. Only the cid part is kept as the
     * issue code.
     */
    public IssueOrderHelper withIssueCode(String issueCode, Service service) {
        String cid = issueCode.substring(0, 4);
        Date date;
        try {
            date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(issueCode.substring(4, 12));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid issue format");
        }
        orderState.setIssueCode(cid);
        orderState.setIssueDate(new IssueDateInfo(date));
        orderState.setService(service);
        return this;
    }

    /**
     * Same as withIssueCode but takes the cid and date already split, so nothing is parsed or
     * validated.
     */
    public IssueOrderHelper withIssueDate(String cid, Date date, Service service) {
        orderState.setIssueCode(cid);
        orderState.setIssueDate(new IssueDateInfo(date));
        orderState.setService(service);
        return this;
    }

    /**
     * Sent to the issue screen under "is_long".
     */
    public IssueOrderHelper withLongIssue(boolean isLong) {
        this.isLong = isLong;
        return this;
    }

    public void setNewspaperInfo(NewspaperInfo newspaperInfo) {
        this.newspaperInfo = newspaperInfo;
    }

    public void setStateListener(ServiceChoiceListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Applied to the fetched response through setCacheable.
     */
    public IssueOrderHelper withForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
        return this;
    }

    public IssueOrderHelper withDismissCallback(DismissCallback callback) {
        this.dismissCallback = callback;
        return this;
    }

    /**
     * Sent to the issue screen under "process_after_sign_in".
     */
    public void setProcessAfterSignIn(boolean processAfterSignIn) {
        this.processAfterSignIn = processAfterSignIn;
    }

    /**
     * Stored as OrderState.preferred and sent with the issue and purchase requests.
     */
    public void setBuyable(boolean preferred) {
        orderState.setPreferred(preferred);
    }

    public OrderState getOrderState() {
        return orderState;
    }

    /**
     * Stored as OrderState.opened and sent with the issue and purchase requests.
     */
    public void setProcessed(boolean isProcessed) {
        orderState.setOpened(isProcessed);
    }

    /**
     * clear rather than dispose keeps the container usable, so the helper can start another order
     * later; dropping the callback stops any late notification.
     */
    public void dispose() {
        disposables.clear();
        if (dismissCallback != null) {
            dismissCallback = null;
        }
    }

    /**
     * Lets a selection made on the opened issue screen close this order; the subscription stays in
     * disposables until dispose.
     */
    private void subscribeIssueEvents() {
        disposables.add(RxBus.getInstance().ofType(IssueSelectedEvent.class).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onIssueChanged)
        );
    }

    /**
     * Runs on the main thread. A differing service is reported to stateListener first, then a
     * matching issue code closes the order with opened set to true.
     */
    public synchronized void onIssueChanged(IssueSelectedEvent state) {
        if (stateListener != null && !state.service.equals(orderState.service)) {
            stateListener.onServiceChosen(state.service);
        }

        if (orderState.getIssueCode().equals(state.issueCode)) {
            notifyCallback(true);
        }
    }

    /**
     * Returns at once while an order is running or the activity is finishing. Otherwise it
     * resolves the service on io, runs the optional library profile check, shows a loading dialog
     * for the duration, and hands the filled OrderState to loadIssueOrder on the main thread.
     * loading stays true until one of the ending paths resets it.
     */
    public void startOrder() {
        if (loading || activity.isFinishing()) {
            return;
        }
        loading = true;

        disposables.add(Single.fromCallable(this::resolveServiceInfo).subscribeOn(Schedulers.io())
                .flatMap(this::startAccessCheck)
                .compose(new ProgressDialogObserver<>(activity, StringIds.loading_message))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::loadIssueOrder));
    }

    /**
     * Used as the map step after the library profile request, so the chain keeps emitting the
     * shared OrderState.
     */
    private OrderState setAccessAndReturn(SubscriptionApi.LibraryProfile accessInfo){
        orderState.setAccessInfo(accessInfo);
        return orderState;
    }

    /**
     * Runs on Schedulers.io, so its synchronous lookups stay off the main thread. With no service,
     * the publication is looked up by cid and chooseService picks one, getting that publication's
     * sole service as the preferred one when exactly one exists. The status is then fetched fresh
     * for the chosen service. A service without info gets a fetch, and when both are known the
     * stored info is reused unchanged.
     */
    private IssueAccessState resolveServiceInfo() {
        if (orderState.getService() == null) {
            Publication publication = newspaperDao.findByCid(orderState.getIssueCode());
            List<Service> services = publication.getServices();
            chooseService(publication, services.size() == 1 ? services.get(0) : null, new ArrayList<>(), orderState);
            return SubscriptionApi.fetchSubscriptionStatus(orderState.getService());
        } else if (orderState.getServiceInfo() == null) {
            return SubscriptionApi.fetchSubscriptionStatus(orderState.getService());
        }
        return orderState.getServiceInfo();
    }

    /**
     * The returned info replaces whatever chooseService stored. Only a trial-eligible service that
     * is not offline triggers the profile request; every other case emits the state unchanged.
     */
    private SingleSource<OrderState> startAccessCheck(IssueAccessState serviceInfo) {
        orderState.setServiceInfo(serviceInfo);
        return orderState.getService() != null
                && orderState.getService().isTrialEligible()
                && !orderState.getService().isOffline() ?
                SubscriptionApi.getLibraryProfile(orderState.getService())
                        .map(this::setAccessAndReturn) : Single.just(orderState);
    }

    /**
     * Reads the hot zone state at the moment the order resumes on the main thread.
     */
    private void loadIssueOrder(OrderState result) {
        handleOrderResult(result.getServiceInfo(), hotZoneManager.getState());
    }

    /**
     * Picks the service from the publication's per-cid list and writes it into orderState;
     * allServices collects every usable candidate. A candidate must be reachable, active, and have
     * access state from its payment method or a status fetch. preferredService wins first,
     * compared by identity. Then a saved per-cid preference is tried, then the first service whose
     * duration reaches the catalog threshold, and finally a fallback.
     */
    public static void chooseService(Publication publication, Service preferredService, List<Service> allServices, OrderState orderState) {
        List<Service> services = publication.getServicesForCid();
        // With no services orderState is left as it was, so callers may still see a null service.
        if (services.isEmpty()) {
            return;
        }

        for (Service service : services) {
            // == is intended: only the very instance passed as preferredService matches.
            if (service == preferredService && AppContainer.peekInstance().getSubscriptionsProvider().isReachable(service) && service.isActive()) {
                IssueAccessState serviceInfo = service.getPaymentMethod() != null ?
                        service.getPaymentMethod() : SubscriptionApi.fetchSubscriptionStatus(service);
                if (serviceInfo != null) {
                    allServices.add(service);
                    orderState.setService(service);
                    orderState.setServiceInfo(serviceInfo);
                    break;
                }
            }
        }

        if (orderState.getService() == null) {
            // The preference is stored per cid under "Order-PreferService-" plus the cid; the
            // default -1, and any id of zero or less, means no saved choice.
            long preferredServiceId = AppContainer.peekInstance().getUserProvider().getPreferences()
                    .getLong("Order-PreferService-" + orderState.getIssueCode(), -1);
            Service trialService = null;
            Service otherService = null;

            for (Service service : services) {
                if (AppContainer.peekInstance().getSubscriptionsProvider().isReachable(service) && service.isActive()) {
                    IssueAccessState serviceInfo = service.getPaymentMethod() != null ?
                            service.getPaymentMethod() : SubscriptionApi.fetchSubscriptionStatus(service);
                    if (serviceInfo != null) {
                        allServices.add(service);
                        // A saved-preference match is applied even if a service was already set
                        // earlier in this loop.
                        if (preferredServiceId > 0 && preferredServiceId == service.getId()) {
                            orderState.setService(service);
                            orderState.setServiceInfo(serviceInfo);
                        } else if (service.isTrialEligible()) {
                            trialService = service;
                        } else if (serviceInfo.getDuration() >=
                                AppContainer.peekInstance().getCoreServices().getCatalogSettings().getOrderDurationThreshold()
                                && orderState.getService() == null) {
                            orderState.setService(service);
                            orderState.setServiceInfo(serviceInfo);
                        } else {
                            otherService = service;
                        }
                    }
                }
            }

            // Fallback order: the trial service when mobile data is enabled or its own duration
            // reaches the threshold, then the last other candidate, then the first usable
            // candidate.
            if (orderState.getService() == null) {
                if (trialService != null &&
                        (AppContainer.peekInstance().getUserProvider().isMobileDataEnabled()
                                || trialService.getPaymentMethod().getDuration() >=
                                AppContainer.peekInstance().getCoreServices().getCatalogSettings().getOrderDurationThreshold())
                ) {
                    orderState.setService(trialService);
                    orderState.setServiceInfo(trialService.getPaymentMethod());
                } else if (otherService != null) {
                    orderState.setService(otherService);
                    orderState.setServiceInfo(otherService.getPaymentMethod());
                } else if (allServices.size() > 0) {
                    orderState.setService(allServices.get(0));
                    orderState.setServiceInfo(allServices.get(0).getPaymentMethod());
                }
            }
        }
    }

    /**
     * Overridable purchase test; an inactive access state means the issue must still be bought.
     */
    protected boolean needsPurchase(IssueAccessState accessState) {
        return !accessState.isActive();
    }

    /**
     * Checks in order: missing service or info gives a retry or cancel dialog; a free publication
     * loads at once; a priced, accessible but not yet available issue outside a sponsored zone,
     * with prices visible, asks for confirmation showing the duration; an issue needing purchase
     * that is not accessible, on a non-device account, goes to handleEmptyLink; anything else
     * loads.
     */
    protected void handleOrderResult(IssueAccessState serviceInfo, HotZone hotZone) {
        boolean isFreePublication = false;
        if (orderState != null && orderState.getService() != null) {
            Publication publication = newspaperDao.findByCid(orderState.getService(), orderState.getIssueCode());
            if (publication != null && publication.isFree()) {
                isFreePublication = true;
            }
        }

        final boolean isFilePublication = isFreePublication;
        // One-shot guard shared by the dialog buttons so a double tap or a second button cannot
        // run an action twice; MutableRef lets the lambdas change it.
        final MutableRef<Boolean> actionConfirmed = new MutableRef<>(false);

        if (serviceInfo == null || orderState.getService() == null) {
            if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity).setTitle(StringIds.error_title)
                        .setMessage(StringIds.service_unavailable_message)
                        .setPositiveButton(StringIds.retry, (dialog, i) -> {
                            if (actionConfirmed.value) {
                                return;
                            }
                            actionConfirmed.value = true;
                            if (!activity.isFinishing()) {
                                dialog.dismiss();
                                // loading must be cleared first, because startOrder returns
                                // without doing anything while it is true.
                                loading = false;
                                startOrder();
                            }
                        })
                        .setNegativeButton(StringIds.cancel, (dialog, i) -> {
                            if (actionConfirmed.value) {
                                return;
                            }
                            actionConfirmed.value = true;
                            if (!activity.isFinishing()) {
                                dialog.dismiss();
                                loading = false;
                                notifyCallback(false);
                            }
                        })
                        .show();
            }
        } else if (isFilePublication) {
            loadIssue();
        } else if (serviceInfo.getDuration() > 0
                && serviceInfo.getAccessible() && !serviceInfo.isAvailable() && !hotZone.isSponsored()
                && appConfig.getCatalogSettings().isPriceVisible()) {
            // Two label and value rows separated by tabs and a blank line; the duration value is
            // formatted into its string resource.
            String message = activity.getString(StringIds.issue_info_label) + "\t\t" + activity.getString(StringIds.issue_info_value) + "\n\n"
                    + activity.getString(StringIds.duration_label) + "\t\t" + activity.getString(StringIds.duration_value, serviceInfo.getDuration());
            if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(StringIds.alert_title))
                        .setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(activity.getString(StringIds.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (actionConfirmed.value) {
                                    return;
                                }
                                actionConfirmed.value = true;
                                dialog.dismiss();
                                loadIssue();
                            }
                        })
                        .setNegativeButton(activity.getString(StringIds.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (actionConfirmed.value) {
                                    return;
                                }
                                actionConfirmed.value = true;
                                dialog.dismiss();
                                loading = false;
                                notifyCallback(false);
                            }
                        })
                        .show();
            }
        } else if (needsPurchase(serviceInfo) && !serviceInfo.getAccessible()
                && !orderState.getService().isDeviceAccount()) {
            handleEmptyLink(actionConfirmed, serviceInfo);
        } else {
            loadIssue();
        }
    }

    /**
     * When the access state carries a label it is opened as subscription info. Otherwise the
     * configured purchase URL is opened as a link, and only when that URL is empty does an alert
     * end the order with opened false. The first two branches leave loading set and do not notify
     * the callback.
     */
    protected void handleEmptyLink(MutableRef<Boolean> actionConfirmed, IssueAccessState serviceInfo) {
        if (!activity.isFinishing()) {
            if (!TextUtils.isEmpty(serviceInfo.getLabel())) {
                showSubscriptionInfo(serviceInfo.getLabel());
            } else {
                String purchaseUrl = appConfig.getOemBuildParams().getPurchaseUrl();
                if (!purchaseUrl.isEmpty()) {
                    AppContainer.peekInstance().getThemeHolder().openLink(activity, purchaseUrl);
                } else {
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(StringIds.alert_title))
                            .setMessage(activity.getString(StringIds.purchase_unavailable_message))
                            .setPositiveButton(activity.getString(StringIds.ok), (dialog, i) -> {
                                if (actionConfirmed.value) {
                                    return;
                                }
                                actionConfirmed.value = true;
                                if (!activity.isFinishing()) {
                                    dialog.dismiss();
                                    loading = false;
                                    notifyCallback(false);
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * fetchIssue and onIssueFetched both run on io, because doOnSuccess sits above subscribeOn and
     * observeOn. When no issue date is set, fetchIssue returns null, which Single.fromCallable
     * turns into an error, so onIssueFailed shows the generic error.
     */
    protected void loadIssue() {
        disposables.add(Single.fromCallable(this::fetchIssue)
                .doOnSuccess(this::onIssueFetched)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(new ProgressDialogObserver<>(activity, StringIds.loading_message))
                .subscribe(this::onIssueLoaded, this::onIssueFailed));
    }

    /**
     * Maps the 3DS screen's answer to the purchase result and refreshes local library access on
     * success, the step runPaymentCheck skips while 3DS is pending.
     */
    private Boolean onPaymentResult(Confirm3DSResult confirm3DSResult) {
        boolean result = confirm3DSResult.isSuccess();
        if (result) {
            refreshIssueAccess();
        }
        return result;
    }

    /**
     * Nothing is shown if the activity closed while the issue was loading.
     */
    private void onIssueLoaded(GetIssuesResponse result) {
        if (activity.isFinishing()) {
            return;
        }
        showOrderResult(result, null);
    }

    /**
     * Only a ResponseException supplies its own message; any other failure falls back to the
     * default error text.
     */
    private void onIssueFailed(Throwable e) {
        if (e instanceof ResponseException) {
            showOrderResult(null, (ResponseException)e);
        } else {
            showOrderResult(null, null);
        }
    }

    /**
     * message starts as the generic error. Branches that return handle the outcome themselves; the
     * others may change message or clear loading. The dialog at the end appears only when loading
     * was cleared, so a branch that leaves loading true shows nothing more. The metadata "result"
     * value selects the branch: "10", "3", anything other than "7" or "6", or the request-access
     * handling for "7" and "6".
     */
    protected void showOrderResult(GetIssuesResponse result, ResponseException responseException) {
        MyLibraryItem item = null;
        HashMap<String, String> metadata = result == null ? null : result.getMetadata();

        Service service = orderState.getService();
        String message = activity.getString(StringIds.default_error_message);

        // An exception with no metadata supplies the error text directly.
        if (metadata == null && responseException != null) {
            message = responseException.getMessage();
            loading = false;
        } else if (metadata != null && metadata.get("result") != null) {
            String title = "";
            // Server text in "external-service-response" is shown first and the issue opens after
            // OK. Otherwise, for a non-device account with in-app purchase allowed, an active
            // subscription opens the issue, and a missing "price-formatted" ends the order while a
            // present one asks for price confirmation. Without in-app purchase, the
            // subscription-behaviour link, the library profile or the issue view is used. Device
            // accounts and a null service get the payment prompt.
            if (metadata.get("result").equals("10")) {
                if (!TextUtils.isEmpty(metadata.get("external-service-response"))) {
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(StringIds.alert_title))
                            .setMessage(metadata.get("external-service-response"))
                            .setPositiveButton(StringIds.ok, (dialog, i) -> {
                                dialog.dismiss();
                                openIssueDirectly(result);
                            })
                            .show();
                } else if (service != null && !service.isDeviceAccount()) {
                    if (appConfig.getFeatureFlags().isIapAllowed()) {
                        if (hasActiveSubscription()) {
                            openIssueDirectly(result);
                        } else {
                            String priceFormatted = metadata.get("price-formatted");
                            if (priceFormatted == null) {
                                new AlertDialog.Builder(activity)
                                        .setTitle(activity.getString(StringIds.alert_title))
                                        .setMessage(activity.getString(StringIds.purchase_unavailable_message))
                                        .setPositiveButton(activity.getString(StringIds.ok), (dialog, which) -> {
                                            if (!activity.isFinishing()) {
                                                dialog.dismiss();
                                                loading = false;
                                                notifyCallback(false);
                                            }
                                        })
                                        .show();
                            } else {
                                showPriceDialog(activity.getString(StringIds.price_confirmation_message, priceFormatted), result);
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(metadata.get("subscription-behaviour"))) {
                            showSubscriptionInfo(metadata.get("subscription-behaviour"));
                        } else {
                            SubscriptionApi.LibraryProfile profile = orderState.getAccessInfo();
                            if (profile != null && !profile.hasNoExternalId()) {
                                openLibrary(profile);
                            } else {
                                // The edition falls back to the still empty title when no access
                                // state is stored.
                                result.setEdition(orderState.getServiceInfo() != null
                                        ? orderState.getServiceInfo().getKey() : title);
                                loading = false;
                                openIssueView(result, false);
                            }
                        }
                    }
                } else {
                    // result is non-null here because metadata came from it.
                    if (result.getIapProducts().isEmpty()) {
                        showPaymentPrompt(result);
                    } else {
                        openIssueView(result, false);
                    }
                }
                // Returning skips the closing error dialog for every "10" outcome.
                return;
            }

            // An active subscription opens the issue. A price leads to the payment prompt, or
            // straight to the issue view in SDK subscription-only mode. With no price, loading is
            // cleared so the generic error is shown.
            if (metadata.get("result").equals("3")) {
                if (hasActiveSubscription()) {
                    openIssueDirectly(result);
                    return;
                }
                if (metadata.get("price") != null) {
                    loading = false;
                    if (appConfig.getAppMode().isSdkMode() && appConfig.getFeatureFlags().isSubscriptionOnly()) {
                        openIssueView(result, false);
                    } else {
                        showPaymentPrompt(result);
                    }
                    return;
                }
                loading = false;
            } else if (!metadata.get("result").equals("7") && !metadata.get("result").equals("6")) {
                // With an active subscription the issue view opens instead, and a result of "0"
                // turns off single-issue buying there.
                if (showSingleIssueAsLatest && service != null && !service.isDeviceAccount() &&
                        appConfig.getFeatureFlags().isIapAllowed() && hasActiveSubscription()) {
                    boolean notAllowBuyingSingleIssue = metadata.get("result").equals("0");
                    openIssueView(result, notAllowBuyingSingleIssue);
                    return;
                }

                trackIssueOpen();

                // Only the first pending alert command is shown
                boolean useDefaultAlert = false;
                if (HttpRequestHelper.hasCommand(HttpRequestHelper.Command.CommandType.Alert)) {
                    for (HttpRequestHelper.Command command : HttpRequestHelper.getCommands()) {
                        if (HttpRequestHelper.Command.CommandType.Alert.equals(command.getType())) {
                            if (!activity.isFinishing()) {
                                title = command.getData();
                            }
                            // The command is removed even when the activity is finishing, so it is
                            // consumed without being shown.
                            HttpRequestHelper.removeCommand(command);
                            useDefaultAlert = true;
                            break;
                        }
                    }
                }

                // The library entry is looked up only when a date is known, to add a
                // recent-purchase note.
                if (orderState.issueDate != null) {
                    item = myLibraryEvents.findByCidAndDate(orderState.getIssueCode(), orderState.issueDate.date);
                }

                // The purchase note goes after a blank line when an alert text already exists; the
                // time is formatted in the US locale, for example "Mar 05 2020 14:30"-style text.
                if (item != null && item.isRecent() && !orderState.getService().isOffline()
                        && AppContainer.peekInstance().getCoreServices().getReminders().isEnabled()) {
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy HH:mm", Locale.US);
                    if (title != null && title.length() > 0) {
                        title = title + "\n\n";
                    }
                    title = title + String.format(activity.getString(StringIds.purchase_date_message), formatter.format(item.getPurchaseDate()));
                    useDefaultAlert = true;
                }

                // OK and cancel both close the order with opened true, so the issue counts as
                // opened once the alert is acknowledged.
                if (useDefaultAlert && title != null && !title.isEmpty()) {
                    new AlertDialog.Builder(activity, StyleIds.alert_dialog)
                            .setMessage(title)
                            .setCancelable(true)
                            .setOnCancelListener(dialog -> notifyCallback(true))
                            .setPositiveButton(activity.getString(StringIds.ok), (dialog, which) -> notifyCallback(true))
                            .show();
                }

                // With no alert to show, the order closes with opened true at once.
                if (!useDefaultAlert) {
                    notifyCallback(true);
                }
            } else {
                // Device accounts skip request-access handling and get the payment prompt.
                if (orderState.getService().isDeviceAccount()) {
                    showPaymentPrompt(result);
                    return;
                }

                String requestAccessResult = metadata.get("request-access-result");
                // No request-access code: the error is logged and loading cleared; with an active
                // subscription and a "SubscriptionNotValid" description the issue opens, otherwise
                // the generic error follows.
                if (requestAccessResult == null) {
                    Logger.error(TAG, "Unable to get request-access-result for "
                            + orderState.getIssueCode() + " " + orderState.getIssueDate());
                    loading = false;
                    String resultDescription = metadata.get("result-description");
                    if (hasActiveSubscription() && resultDescription.equals("SubscriptionNotValid")) {
                        openIssueDirectly(result);
                        return;
                    }
                } else if (requestAccessResult.equals("102")) {
                    message = activity.getString(StringIds.request_access_error_102);
                    loading = false;
                }
                else if (requestAccessResult.equals("202") && hasActiveSubscription()) {
                    openIssueDirectly(result);
                    return;
                } else if (requestAccessResult.equals("103")) {
                    if (metadata.get("price") == null) {
                        loading = false;
                    } else {
                        String priceFormatted = metadata.get("price-formatted");
                        if (priceFormatted == null) {
                            priceFormatted = String.format(Locale.getDefault(), "%.2f", Float.parseFloat(metadata.get("price")));
                        }

                        showPriceDialog(activity.getString(StringIds.issue_price_message, priceFormatted), result);
                        return;
                    }
                } else {
                    Logger.error(TAG, "Request-access-result " + requestAccessResult + " when retrieving "
                            + orderState.getIssueCode() + " " + orderState.getIssueDate());
                    loading = false;

                    // A server full description replaces the default text, and the listed codes
                    // then override it with their own strings.
                    if (metadata.containsKey("result-full-description")) {
                        message = metadata.get("result-full-description");
                    }

                    if (requestAccessResult.equals("401")) {
                        message = activity.getString(StringIds.request_access_error_401);
                    } else if (requestAccessResult.equals("203")) {
                        message = activity.getString(StringIds.purchase_unavailable_message);
                    } else if (requestAccessResult.equals("410")) {
                        message = activity.getString(StringIds.request_access_error_410);
                    } else if (requestAccessResult.equals("411")) {
                        message = activity.getString(StringIds.request_access_error_411);
                    } else if (requestAccessResult.equals("420")) {
                        message = activity.getString(StringIds.request_access_error_420);
                    } else if (requestAccessResult.equals("450")) {
                        message = activity.getString(StringIds.request_access_error_450);
                    } else if (requestAccessResult.equals("451")) {
                        message = activity.getString(StringIds.request_access_error_451);
                    }
                }
            }
        } else {
            // Reached when there is neither usable metadata nor an exception, or the metadata has
            // no "result".
            Logger.error(TAG, "Unable to retrieve issue " + orderState.getIssueCode() + " " + orderState.getIssueDate());
            loading = false;
        }

        // Only paths that cleared loading end here with an error dialog.
        if (!loading && !activity.isFinishing()) {
            showErrorDialog(message);
        }
    }

    /**
     * Clearing the field makes each registered callback fire at most once, whichever dialog or
     * event comes first.
     */
    private void notifyCallback(boolean opened) {
        if (dismissCallback != null) {
            dismissCallback.onDismissed(opened);
            dismissCallback = null;
        }
    }

    /**
     * Cancel handler for the prompt when install suggestion is disabled: guarded once, ends the
     * order with opened false.
     */
    private void onSkipAction(MutableRef<Boolean> actionConfirmed, DialogInterface dialog, int which) {
        if (actionConfirmed.value) {
            return;
        }
        actionConfirmed.value = true;
        dialog.dismiss();
        notifyCallback(false);
    }

    /**
     * Cancel handler beside the full-version button, with the same one-shot guard and opened
     * false.
     */
    private void onSkipChoice(MutableRef<Boolean> actionConfirmed, DialogInterface dialog, int which) {
        if (actionConfirmed.value) {
            return;
        }
        actionConfirmed.value = true;
        dialog.dismiss();
        notifyCallback(false);
    }

    /**
     * Opens the full-version link but does not set the guard or notify the dismiss callback.
     */
    private void openSettings(DialogInterface dialog, int which) {
        if (activity.isFinishing()) {
            return;
        }
        dialog.dismiss();
        screenNavigator.openFullVersionLink(activity);
    }

    /**
     * The dismiss callback gets false before the listener learns the order was deferred.
     */
    private void onAlternateChoice(MutableRef<Boolean> actionConfirmed, GetIssuesResponse result, DialogInterface dialog, int which) {
        if (actionConfirmed.value) {
            return;
        }
        actionConfirmed.value = true;
        dialog.dismiss();
        notifyCallback(false);
        if (orderListener != null) {
            orderListener.onOrderDeferred(result);
        }
    }

    /**
     * The dismiss callback gets false first, then the listener is told the order succeeded with
     * the response.
     */
    private void onPositiveChoice(MutableRef<Boolean> actionConfirmed, GetIssuesResponse result, DialogInterface dialog, int which) {
        if (actionConfirmed.value) {
            return;
        }
        actionConfirmed.value = true;
        dialog.dismiss();
        notifyCallback(false);
        if (orderListener != null) {
            orderListener.onOrderSucceeded(result);
        }
    }

    /**
     * Back or outside touch on the payment prompt ends the order with opened false, guarded like
     * the buttons.
     */
    private void onCancelDialog(MutableRef<Boolean> actionConfirmed, DialogInterface dialog) {
        if (actionConfirmed.value) {
            return;
        }
        actionConfirmed.value = true;
        dialog.dismiss();
        notifyCallback(false);
    }

    private void onErrorDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        notifyCallback(false);
    }

    /**
     * Reads only the OEM build parameter, not the server's view of the subscription.
     */
    private boolean hasActiveSubscription() {
        return appConfig.getOemBuildParams().isSubscriptionActive();
    }

    /**
     * If in-app purchase is off, or subscription-only mode has an active subscription and no
     * purchase URL, loading is cleared, and in SDK mode the issue view opens instead of any
     * prompt. The service name comes from a string resource, or the service label when that
     * resource is empty. The buttons depend on mode: SDK offers succeed and, unless hidden, defer;
     * otherwise a full-version link with cancel, or cancel alone when install suggestion is
     * disabled.
     */
    private void showPaymentPrompt(final GetIssuesResponse allResult) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (!appConfig.getFeatureFlags().isIapAllowed() || (appConfig.getFeatureFlags().isSubscriptionOnly()
                && hasActiveSubscription() && appConfig.getOemBuildParams().getPurchaseUrl().isEmpty())) {
            loading = false;
            if (appConfig.getAppMode().isSdkMode()) {
                openIssueView(allResult, false);
                return;
            }
        }

        final MutableRef<Boolean> actionConfirmed = new MutableRef<>(false);

        String locale = activity.getString(StringIds.payment_service_name);
        if (locale.isEmpty() && orderState.service != null)
            locale = orderState.service.getLabel();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(StringIds.alert_title))
                .setMessage(Html.fromHtml(activity.getString(StringIds.payment_prompt_message, locale))).setCancelable(true)
                .setOnCancelListener(dialog -> onCancelDialog(actionConfirmed, dialog));

        if (appConfig.getAppMode().isSdkMode()) {
            dialogBuilder.setPositiveButton(StringIds.payment_prompt_positive, (dialog, which) -> {
                onPositiveChoice(actionConfirmed, allResult, dialog, which);
            });
            if (!appConfig.getFeatureFlags().isSecondaryOptionHidden()) {
                dialogBuilder.setNegativeButton(StringIds.payment_prompt_alternative, (dialog, which) -> {
                    onAlternateChoice(actionConfirmed, allResult, dialog, which);
                });
            }
        } else if (!appConfig.getSdkModeOptions().isDisableSuggestInstallPressReader()) {
            dialogBuilder.setPositiveButton(StringIds.full_version_button, (dialog, which) -> openSettings(dialog, which))
                    .setNegativeButton(StringIds.cancel, (dialog, which) -> onSkipChoice(actionConfirmed, dialog, which));
        } else {
            dialogBuilder.setNegativeButton(StringIds.cancel, (dialog, which) -> onSkipAction(actionConfirmed, dialog, which));
        }

        if (!activity.isFinishing()) {
            dialogBuilder.show();
        }
    }

    /**
     * OK ends the order with opened false; no isFinishing check is made here, so callers do it.
     */
    protected void showErrorDialog(String message) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(StringIds.error_title))
                .setMessage(message)
                .setPositiveButton(activity.getString(StringIds.ok), (dialog, which) -> onErrorDismissed(dialog, which))
                .show();
    }

    /**
     * The argument is passed as the query of an article view built in smart-flow mode for the
     * order's service.
     */
    private void showSubscriptionInfo(String msgUrl) {
        new ArticleViewBuilder(activity).setSmartFlow(true)
                .setService(orderState.service)
                .build().setQuery(msgUrl);
    }

    /**
     * Subscribes to issue events first so a choice made on the opened screen can close this order.
     * The options go in a Bundle. The premium confirmation entry is true only when the
     * subscription, premium and single-issue flags are all false.
     */
    private void openIssueView(GetIssuesResponse issueResponse, Boolean disableSingleIssueBuy) {
        subscribeIssueEvents();
        Bundle parameterBundle = new Bundle();
        parameterBundle.putParcelable("get_issues_result", issueResponse);
        parameterBundle.putBoolean("is_long", isLong);
        parameterBundle.putParcelable("newspaper_info", newspaperInfo);
        parameterBundle.putBoolean("process_after_sign_in", processAfterSignIn);
        parameterBundle.putBoolean("show_single_issue_as_latest", showSingleIssueAsLatest);
        parameterBundle.putBoolean("not_allow_buying_single_issue", disableSingleIssueBuy);
        parameterBundle.putBoolean("PaymentViewModelPremiumConfirmationKey", !(premiumFlag || subscriptionFlag || singleIssueFlag));
        screenNavigator.openWithFallback(getConductorRouter(), parameterBundle);
    }

    /**
     * With no service or a device account the payment prompt is shown instead. The dialog cannot
     * be cancelled, so it ends only through a button; confirm starts the purchase and cancel ends
     * the order.
     */
    protected void showPriceDialog(String pricing, final GetIssuesResponse issues) {
        if (orderState.getService() == null || orderState.getService().isDeviceAccount()) {
            showPaymentPrompt(issues);
            return;
        }

        final MutableRef<Boolean> actionConfirmed = new MutableRef<>(false);

        if (activity.isFinishing()) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(StringIds.price_dialog_title))
                .setMessage(pricing)
                .setCancelable(false)
                .setPositiveButton(activity.getString(StringIds.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (actionConfirmed.value) {
                            return;
                        }
                        if (activity.isFinishing()) {
                            return;
                        }
                        actionConfirmed.value = true;
                        dialog.dismiss();
                        startPurchase();
                    }
                })
                .setNegativeButton(activity.getString(StringIds.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (actionConfirmed.value) {
                            return;
                        }
                        if (activity.isFinishing()) {
                            return;
                        }
                        actionConfirmed.value = true;
                        dialog.dismiss();
                        loading = false;
                        notifyCallback(false);
                    }
                })
                .show();
    }

    /**
     * Called when the purchase progress dialog is cancelled: disposing stops the purchase chain,
     * any exception from that is ignored, and loading is cleared before the dismiss action runs.
     */
    private void disposeThenRun(Disposable disposable, Runnable runnable, DialogInterface dialogInterface) {
        try {
            disposable.dispose();
        } catch (Throwable ignored) {
        }

        loading = false;
        runnable.run();
    }

    /**
     * Overridable hook; by default opens the issue view with single-issue buying allowed.
     */
    protected void openIssueDirectly(GetIssuesResponse result) {
        openIssueView(result, false);
    }

    /**
     * On success it authenticates against the "library" system. On failure onIssueLoadError clears
     * the profile and reloads, and with no profile the next showOrderResult pass opens the issue
     * view instead.
     */
    private void openLibrary(SubscriptionApi.LibraryProfile accessInfo) {
        disposables.add(externalSystemRepositoryProvider.get().getSystem("library")
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(label -> openIssueFromLibrary(accessInfo, label), this::onIssueLoadError)
        );
    }

    /**
     * Authenticates with the account's current service, not the order's service, passing the
     * profile's external id.
     */
    private void openIssueFromLibrary(SubscriptionApi.LibraryProfile accessInfo, ExternalSystem accountSystem) {
        String id = accountSystem.getId();

        Service currentService = AppContainer.peekInstance().getAccount().getCurrentService();
        accountSystem.authenticate(activity, currentService, true, accessInfo.externalId, new ExternalSystem.AuthCallback() {
        });
    }

    private void onIssueLoadError(Throwable th) {
        orderState.setAccessInfo(null);
        loadIssue();
    }

    /**
     * The router is looked up from the activity each time it is needed.
     */
    private com.bluelinelabs.conductor.Router getConductorRouter() {
        return ScreenNavigator.findRouter(activity);
    }

    /**
     * message starts as the generic purchase error and may be replaced by purchaseIssue. The
     * payment check runs on io, and buildPurchaseFlow runs on the main thread because it may open
     * the 3DS screen. The progress dialog appears when the chain is subscribed from this
     * main-thread click, and cancelling it disposes the chain.
     */
    public void startPurchase() {
        final MutableRef<String> message = new MutableRef<>(activity.getString(StringIds.purchase_error_message));
        final Runnable onDismiss = () -> dismissProgressDialog();

        disposables.add(Single.fromCallable(() -> runPaymentCheck(message))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(this::buildPurchaseFlow)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showProgress(onDismiss, disposable))
                .subscribe(result -> onPurchaseFinished(onDismiss, message, result))
        );
    }

    /**
     * With 3DS pending the screen opens from the response bundle, and the result is the first
     * Confirm3DSResult posted on RxBus, mapped through onPaymentResult on io; otherwise the
     * boolean response is returned as is.
     */
    private SingleSource<Boolean> buildPurchaseFlow(DqResponseWithOptional3ds<Boolean> check) {
        if (check.isPending3ds()) {
            Bundle bundle = check.toBundle();
            AppContainer.peekInstance().getThemeHolder().openWithBundle(ScreenNavigator.findRouter(activity), bundle);
            return RxBus.getInstance().ofType(Confirm3DSResult.class).firstOrError()
                    .map(this::onPaymentResult)
                    .subscribeOn(Schedulers.io());
        }
        return Single.just(check.getResponse());
    }

    private void onPurchaseFinished(Runnable onDismiss, MutableRef<String> message, Boolean success) {
        loading = false;
        onDismiss.run();

        // Example: a NotValidCCException in runPaymentCheck leaves success false with lastError
        // set, so the dialog shows the generic purchase-failed text rather than message.
        if (!success && activity != null && !activity.isFinishing()) {
            showOrderError(lastError, message.value, paymentError);
        }

        // The dismiss callback receives the purchase result itself, after the download is tracked.
        if (dismissCallback != null && activity != null && !activity.isFinishing()) {
            trackIssueOpen();
            notifyCallback(success);
        }
    }

    /**
     * The dialog can be cancelled; its cancel listener disposes the purchase and runs onDismiss.
     */
    private void showProgress(Runnable onDismiss, Disposable disposable) {
        if (activity != null && !activity.isFinishing()) {
            progressDialog = notificationHelper.showCancelableProgressDialog(activity, activity.getText(StringIds.loading_message),
                    dialog -> disposeThenRun(disposable, onDismiss, dialog));
            progressDialog.show();
        }
    }

    /**
     * The key is the cid followed by the eight-digit yyyyMMdd date in the US locale, the same
     * layout withIssueCode parses; nothing is tracked without a date.
     */
    private void trackIssueOpen() {
        if (orderState.getIssueDate() != null) {
            String key = orderState.issueCode
                    + new SimpleDateFormat("yyyyMMdd", Locale.US).format(orderState.getIssueDate().date);
            trackerRepositoryProvider.get().trackIssueDownload(new Issue(key, ""));
        }
    }

    /**
     * A caught exception chooses the generic purchase-failed text; otherwise errorMessage is
     * shown. OK only closes the dialog and does not notify the callback.
     */
    protected void showOrderError(Throwable th, String errorMessage, boolean isPaymentError) {
        if (th == null) {
            new AlertDialog.Builder(activity)
                    .setTitle(StringIds.error_title)
                    .setMessage(errorMessage)
                    .setPositiveButton(StringIds.ok, null)
                    .show();
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(StringIds.error_title)
                    .setMessage(StringIds.purchase_failed_message)
                    .setPositiveButton(StringIds.ok, null)
                    .show();
        }
    }

    /**
     * Skipped when the activity is finishing or the dialog is already gone, and failures from
     * dismiss are ignored.
     */
    private void dismissProgressDialog() {
        try {
            if (activity != null && !activity.isFinishing() && progressDialog != null
                    && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Syncs the order's service library and revalidates the matching library item, so a completed
     * purchase is seen locally.
     */
    private void refreshIssueAccess() {
        myLibraryEvents.syncService(orderState.getService());
        MyLibraryItem item = orderState.issueDate != null ?
                myLibraryEvents.findByCidAndDate(orderState.getIssueCode(), orderState.issueDate.date) : null;

        if (item != null) {
            item.revalidate();
        }
    }

    /**
     * Blocking; runs on io from loadIssue, and returns null without a date. For a "0" result it
     * syncs the library and waits on the item, checking readiness up to twenty times 250 ms apart
     * and stopping early when it is ready, missing or the thread is interrupted. Any other result
     * gets the publication title, or "" when none is found, under "issue-title".
     */
    private GetIssuesResponse fetchIssue() throws InterruptedException {
        if (orderState.getIssueDate() == null) {
            return null;
        } else {
            GetIssuesResponse result = IssueApi.getIssues(orderState.getIssueCode(), orderState.getIssueDate().date,
                    orderState.isOpened(), orderState.getService(), billingService, orderState.isPreferred());
            result.setCacheable(forceRefresh);

            if ("0".equals(result.getMetadata().get("result"))) {
                myLibraryEvents.syncService(orderState.getService());
                MyLibraryItem item = myLibraryEvents.findByCidAndDate(orderState.getIssueCode(), orderState.issueDate.date);
                if (item != null) {
                    item.revalidate();
                }
                // Wait up to 5 seconds for the item to become ready
                for (long time = 5000; !Thread.currentThread().isInterrupted() && item != null && !item.isReady() && time > 0; time -= 250) {
                    Thread.sleep(250);
                }
            } else {
                Publication publication = newspaperDao.findByCid(orderState.getService(), orderState.getIssueCode());
                result.getMetadata().put("issue-title", publication != null ? publication.getTitle() : "");
            }
            return result;
        }
    }

    /**
     * Does anything only with a billing service set. It fills a missing service with
     * chooseService, then compares the currency code of the cached access state for the account's
     * current service with the billing SKU. On a match it posts a ServiceEvent for the order's
     * service. Runs on the io thread.
     */
    private void onIssueFetched(GetIssuesResponse result) {
        if (billingService != null) {
            if (orderState.getService() == null) {
                Publication publication = newspaperDao.findByCid(orderState.getIssueCode());
                chooseService(publication, publication.getServices().size() == 1 ? publication.getServices().get(0) : null, new ArrayList<>(), orderState);
            }
            Service activeService = AppContainer.peekInstance().getAccount().getCurrentService();
            Resource<IssueAccessState> res = AppContainer.peekInstance().getLibraryRepo().getCurrentValue(activeService);
            if (res != null && res.getData() != null && res.getData().getCurrencyCode() != null &&
                    res.getData().getCurrencyCode().equals(billingService.getSku())) {
                RxBus.getInstance().post(new ServiceEvent(orderState.getService()));
            }
        }
    }

    /**
     * Overridable. Without a date it returns a failed response without calling the server;
     * otherwise purchaseIssue may write its own text into message.
     */
    protected DqResponseWithOptional3ds<Boolean> checkPaymentStatus(MutableRef<String> message) {
        if (orderState.getIssueDate() == null) {
            return new DqResponseWithOptional3ds<>(Boolean.FALSE, false, null, null, null, true);
        } else {
            return IssueApi.purchaseIssue(orderState.getIssueCode(), orderState.getIssueDate().date, orderState.isOpened(),
                    message, orderState.getService(), orderState.isPreferred());
        }
    }

    /**
     * A success without pending 3DS refreshes access right away; with 3DS pending the refresh
     * waits for onPaymentResult. Exceptions are recorded in lastError, with paymentError set only
     * for NotValidCCException, and a failed response is returned so the chain still reaches
     * onPurchaseFinished.
     */
    private DqResponseWithOptional3ds<Boolean> runPaymentCheck(MutableRef<String> message) {
        DqResponseWithOptional3ds<Boolean> errorResponse = new DqResponseWithOptional3ds<>(Boolean.FALSE, false, null, null, null, true);

        try {
            DqResponseWithOptional3ds<Boolean> response = checkPaymentStatus(message);
            if (response.getResponse() && !response.isPending3ds()) {
                refreshIssueAccess();
            }
            return response;
        } catch (NotValidCCException e) {
            paymentError = true;
            lastError = e;
        } catch (Throwable e) {
            e.printStackTrace();
            lastError = e;
        }

        return errorResponse;
    }
}
