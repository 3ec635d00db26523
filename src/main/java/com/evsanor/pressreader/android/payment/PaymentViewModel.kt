/*
 * Runs the purchase screen's state: it loads what is needed to sell an issue or a plan, and lets
 * the user choose a subscription, a single issue, a premium product, a bundle or a store in-app
 * product. It then completes each purchase through account checks, store acknowledgement or server
 * verification. start restores the issue response from the arguments and triggers loadPaymentData,
 * which zips subscriptions, profile fields, store product details and premium info into the
 * PaymentData held by paymentState. UI state leaves through LiveData fields, and each screen
 * change is posted through navigate as a PurchaseFlowState; the host answers through callbacks or
 * onActivityResult. flowType and resumePurchase carry the chosen action across a sign-in round
 * trip, so resumePendingAction can continue it after the reload. start must run first, because
 * most methods read the lateinit issue response it restores.
 */
package com.evsanor.pressreader.android.payment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.ProductDetails
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.evsanor.pressreader.android.banners.model.TrialEligibilityResponse
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.core.EmptyState
import com.evsanor.pressreader.android.core.ErrorResult
import com.evsanor.pressreader.android.core.Frequency
import com.evsanor.pressreader.android.core.GetIssuesResponse
import com.evsanor.pressreader.android.core.IssueAccessState
import com.evsanor.pressreader.android.core.IssueOrderHelper
import com.evsanor.pressreader.android.core.ResourceBase
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.ResourceHelper
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.SingleLiveEvent
import com.evsanor.pressreader.android.core.SuccessResult
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher
import com.evsanor.pressreader.android.core.accessmode.BillingProduct
import com.evsanor.pressreader.android.core.accessmode.PremiumProductInfo
import com.evsanor.pressreader.android.core.accessmode.SubscriptionOffer
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.catalog.bundles.Bundle as CatalogBundle
import com.evsanor.pressreader.android.core.catalog.bundles.NewspaperBundleInfo
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.events.PlaceholderModelE
import com.evsanor.pressreader.android.core.events.PurchaseProcessedEvent
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.core.glide.ImageLoaderManager
import com.evsanor.pressreader.android.core.glide.ImageSizeBuckets
import com.evsanor.pressreader.android.core.glide.ThumbnailRequest
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.core.net.SubscriptionApi
import com.evsanor.pressreader.android.core.net.TrialEligibilityApi
import com.evsanor.pressreader.android.core.net.injection.InAppPurchaseRequests
import com.evsanor.pressreader.android.core.net.repository.IssueRepository
import com.evsanor.pressreader.android.core.net.repository.SubscriptionRepository
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository
import com.evsanor.pressreader.android.core.purchase.BundleProduct
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.extensions.toFailedResultWithManager
import com.evsanor.pressreader.android.extensions.getTypeOrNull
import com.evsanor.pressreader.android.iap.BillingManager
import com.evsanor.pressreader.android.iap.IapProduct
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.network.activation.ActivationSuccess
import com.evsanor.pressreader.android.network.activation.DqError
import com.evsanor.pressreader.android.network.activation.DqResponse
import com.evsanor.pressreader.android.w1.mapping.ItemMapper
import com.evsanor.pressreader.android.registration.BillingInfoUiData
import com.evsanor.pressreader.android.registration.RegistrationConfig
import com.evsanor.pressreader.android.registration.Subscription
import com.evsanor.pressreader.android.util.Values
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds the state of one purchase flow. Every Rx request it subscribes to goes into
 * compositeDisposable and is observed on the main thread before it touches LiveData.
 */
class PaymentViewModel(
    private val issueRepository: IssueRepository,
    private val subscriptionsRepository: SubscriptionRepository,
    private val userProfileRepository: UserProfileRepository,
    private val billingService: BillingManager,
    private val trialEligibilityService: TrialEligibilityApi,
    private val appConfiguration: AppConfig,
    private val inAppDataSource: InAppPurchaseRequests,
    private val resourcesManager: ResourceHelper
) : ViewModel() {
    /**
     * Collects every Rx subscription so onCleared can dispose of them; a load still running when
     * the screen goes away then never calls back into cleared state.
     */
    private val compositeDisposable = CompositeDisposable()

    // contains all data necessary to show required content, for error resource used only to show some message
    private var paymentState = MutableLiveData<Resource<PaymentData>>()

    /**
     * The step currently shown; it is written only through setContentType, so expectedContentType
     * stays in step with it.
     */
    private val contentType = MutableLiveData<PurchaseStep>()

    /**
     * True while payment data, an issue refresh or a subscription status request is in flight; the
     * handlers of those requests set it back to false.
     */
    private val loading = MutableLiveData<Boolean>()
    /**
     * Every screen change of the flow is posted here as a PurchaseFlowState through navigate;
     * start seeds it with Back.
     */
    private val navigation: MutableLiveData<PurchaseFlowState> = SingleLiveEvent()

    /**
     * Issue cover thumbnail, filled by openNewspaperInfo.
     */
    private val previewBitmap = MutableLiveData<Bitmap>()

    /**
     * Set from the negation of isTrialEligible in start and after a service is added, so it is
     * true only when an account for the issue's service exists and is not a device account.
     */
    private val trialAvailable = MutableLiveData<Boolean>()

    /**
     * Whether an issue can be offered; seeded from hasIssue in start and recomputed by updateState
     * after each successful load.
     */
    private val issueAvailable = MutableLiveData<Boolean>()
    val issueAvailableData: LiveData<Boolean> = issueAvailable

    /**
     * Progress of server-side purchase checks: EmptyState while a request runs, then a
     * SuccessResult or ErrorResult from onIapPurchaseVerified or onPurchasesRestored.
     */
    private val orderState = MutableLiveData<ResourceBase>()
    val orderStateData: LiveData<ResourceBase> = orderState

    /**
     * The pattern gives a two-digit day, an abbreviated month and a four-digit year; Locale.US
     * keeps month names in English whatever the device language.
     */
    private val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)

    /**
     * When false, an active subscription found after sign-in finishes the flow instead of
     * completing the pending issue order; see handleAuthorizationResult.
     */
    private var autoPurchase = true

    /**
     * Read once from the app container when the view model is constructed.
     */
    private val analytics: TrackerDispatcher = AppContainer.peekInstance().permissionsAdapter

    /**
     * Copied from start; when false, loadPaymentData skips the subscription request and
     * updateState does not cancel the flow for lack of products.
     */
    private var subscriptionsEnabled = true
    /**
     * When false, or when store billing is off by feature flag, no store product details are
     * requested and an empty map is bound instead.
     */
    private var _requestSkuDetails = true

    /**
     * Makes ensureAccountAvailable open AuthorizeAccount instead of RegisterAccount.
     */
    private var authorizeAccount = false
    /**
     * Decides whether completeFlow shows the premium confirmation screen or goes straight to the
     * issue; restoreState overwrites the value passed to start with the argument bundle value,
     * which is true when absent.
     */
    private var premiumConfirmation = true

    /**
     * Issue response from the arguments. It must be set by restoreState before the
     * getIssuesResponse getter or any method using it runs, or a lateinit access error is thrown.
     * navigateByIssueState and onPurchasesRestored read this field directly rather than through
     * the getter.
     */
    private lateinit var _getIssueResponse: GetIssuesResponse

    // loaded data takes precedence over the response passed in the arguments
    private val getIssuesResponse: GetIssuesResponse
        get() = paymentState.value?.data?.getIssuesResponse ?: _getIssueResponse

    /**
     * Reported by isStarted so the host can tell whether start already ran.
     */
    private var started = false

    // continue the pending purchase action once payment data is loaded
    private var resumePurchase = false

    /**
     * Premium product chosen in startPurchase; openPremiumFlow reads it, including when the flow
     * resumes after sign-in.
     */
    private var bundleProduct: BundleProduct? = null

    // 2 subscription, 3 single issue, 4 premium bundle, 5 and 8 in-app products, 6 and 7 bundles
    private var flowType = 0
    /**
     * Plan taken from the first order item when it is a SubscriptionOffer, and null otherwise; it
     * is passed to the subscription payment screen.
     */
    private var subscription: Subscription? = null
    /**
     * The bundle and newspaper bundle selections feed openBundlePayment and
     * openPremiumConfirmation; updateState treats either one being set as content to show even
     * without order items.
     */
    private var bundle: CatalogBundle? = null
    private var newspaperBundle: NewspaperBundleInfo? = null
    private var billingInfo: BillingInfoUiData? = null
    /**
     * Restored from the arguments or taken from a newspaper bundle; it is written into the
     * confirmation arguments as an ordinal.
     */
    private var issueSchedule: Frequency? = null

    /**
     * Step the screen should show once data loads; it is restored from the arguments as an ordinal
     * and replaced by setContentType.
     */
    private lateinit var expectedContentType: PurchaseStep

    // status request data
    fun start(
        arguments: Bundle,
        enableSubscriptions: Boolean = true,
        loadDetails: Boolean = true,
        authorize: Boolean = false,
        authorizeAfterPurchase: Boolean = true,
    ) {
        // Stored before any loading starts, because loadPaymentData reads both flags when it
        // builds its requests.
        subscriptionsEnabled = enableSubscriptions
        _requestSkuDetails = loadDetails

        authorizeAccount = authorize
        premiumConfirmation = authorizeAfterPurchase

        // collect purchase results of the billing flow
        billingService.purchaseListener = { purchase, acknowledge ->
            onPurchaseSelected(
                purchase,
                acknowledge
            )
        }
        // Replaces any earlier result before the arguments are restored, because the
        // getIssuesResponse getter prefers loaded data over the arguments.
        paymentState.value = Resource.Empty()
        // Must run before the calls below, since they all read the issue response restored here.
        restoreState(arguments)

        // First load with resumePurchase false, so no pending action continues when it finishes.
        loadIssueAccess(false)
        refreshIapConnection()
        subscribeToTrialEvents()
        observeServiceEvents()
        // Needs the restored service name, which is why it follows restoreState.
        trialAvailable.value = !isTrialEligible()
        loading.value = true

        // Uses setValue rather than navigate, so start must be called on the main thread.
        navigation.value = PurchaseFlowState.Back

        issueAvailable.value = hasIssue()

        started = true
    }

    /**
     * Looks up the account named after the issue's service; with no such account the answer is
     * true, otherwise it is the account's device-account flag.
     */
    fun isTrialEligible(): Boolean {
        val account = AppContainer.peekInstance().account.findByName(getIssuesResponse.service.name)
        return account?.isDeviceAccount ?: true
    }

    /**
     * Opens the store billing connection only when the store feature flag is on; loadPaymentData
     * checks the same flag before asking for product details.
     */
    private fun refreshIapConnection() {
        if (appConfiguration.featureFlags.isGooglePlayEnabled) {
            billingService.startConnection()
        }
    }

    /**
     * Any PlaceholderModelE posted on the event bus triggers onTrialEvent on the main thread; the
     * event's content is ignored.
     */
    private fun subscribeToTrialEvents() {
        compositeDisposable.add(RxBus.getInstance().ofType(PlaceholderModelE::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                onTrialEvent()
            })
    }

    /**
     * With no service on the issue every ServicePair event passes; otherwise only events for a
     * service with the same name pass.
     */
    private fun observeServiceEvents() {
        compositeDisposable.add(
            RxBus.getInstance().ofType(ServicePair::class.java)
                .filter { e ->
                    getIssuesResponse.service == null || e.first.name == getIssuesResponse.service.name
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { serviceAdded ->
                    onServiceAddedEvent(serviceAdded)
                })
    }

    /**
     * When an issue id is known, the issue is fetched again first so new metadata and in-app
     * products are merged before payment data reloads; without an id, payment data reloads
     * directly.
     */
    private fun onTrialEvent() {
        loading.value = true
        if (getIssuesResponse.cid != null) {
            compositeDisposable.add(
                issueRepository.getIssues(
                    getIssuesResponse.cid,
                    getIssuesResponse.date,
                    getIssuesResponse.isReadOnly,
                    getIssuesResponse.service,
                    null,
                    true
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { getIssuesResult, _ ->
                        onIssueRefreshed(getIssuesResult)
                    }
            )
        } else {
            loadIssueAccess(false)
        }
    }

    /**
     * Receives null when the refresh fails, because a two-argument subscribe gets a null value on
     * error; the merge is then skipped, but payment data still reloads.
     */
    private fun onIssueRefreshed(response: GetIssuesResponse?) {
        if (response != null) {
            getIssuesResponse.addMetadata(response.metadata)
            getIssuesResponse.setIapProducts(response.iapProducts)
        }
        loadIssueAccess(false)
    }

    /**
     * Updates trialAvailable, then stores the added service on the issue response; payment data is
     * not reloaded here.
     */
    private fun onServiceAddedEvent(serviceAdded: ServicePair) {
        trialAvailable.value = !isTrialEligible()
        setService(serviceAdded.first)
    }

    /**
     * Changes the shared issue response in place, so every later request and navigation uses the
     * new service.
     */
    private fun setService(s: Service) {
        getIssuesResponse.setService(s)
    }

    /**
     * Request code 2002 makes onActivityResult fetch the subscription status for the created or
     * chosen service when the account screen returns OK.
     */
    private fun openRegisterAccount(service: Service) {
        val bundle = Bundle()
        bundle.putParcelable("get_issues_result", getIssuesResponse)
        bundle.putBoolean("return_to_payment", true)
        bundle.putBoolean("authorized_on_other_host", true)
        bundle.putString("preferred_service", service.name)
        navigate(
            PurchaseFlowState.OpenScreen(
                PurchaseFlowState.AccountScreen.RegisterAccount,
                bundle,
                2002
            )
        )
    }

    /**
     * Returns true when the purchase may go on now. Otherwise it opens an account screen and
     * returns false. Callers leave flowType set, so after onActivityResult,
     * fetchSubscriptionStatus and a reload with resumePurchase true, resumePendingAction continues
     * the action.
     */
    private fun ensureAccountAvailable(): Boolean {
        if (isDirectPurchase()) {
            // for direct services no account necessary
            return true
        }

        val bundle = Bundle()
        bundle.putBoolean("return_to_payment", true)
        bundle.putParcelable("get_issues_result", getIssuesResponse)

        // authorizeAccount comes from start.
        val screen =
            if (authorizeAccount) PurchaseFlowState.AccountScreen.AuthorizeAccount else PurchaseFlowState.AccountScreen.RegisterAccount
        navigate(
            PurchaseFlowState.OpenScreen(
                screen,
                bundle,
                2002
            )
        )
        return false
    }

    /**
     * Hands out the mutable holder itself, so observers see every load result and every failure.
     */
    fun paymentData(): MutableLiveData<Resource<PaymentData>> {
        return paymentState
    }

    /**
     * Entry point for store results and for confirmPurchase; navigateToIssue is false here, so a
     * successful order ends in completeFlow.
     */
    private fun onPurchaseResult(purchase: Purchase?, acknowledge: Boolean?) {
        Logger.d(
            "IAP",
            "purchased products: " + purchase?.products?.joinToString() + " " + purchase?.purchaseToken
        )
        processPurchase(
            purchase,
            acknowledge,
            false
        )
    }

    /**
     * An acknowledgeable purchase without an issue id goes to the server. Everything else goes
     * through StartOrder, and only its authorized case does anything. Inside that case,
     * acknowledge true acknowledges the purchase once or reuses an existing acknowledgement.
     * Acknowledge false or null consumes the purchase, and a null purchase just finishes the
     * order.
     */
    private fun processPurchase(purchase: Purchase?, acknowledge: Boolean?, navigateToIssue: Boolean) {
        Logger.d("Payment", "order item=$purchase")

        // purchase without a selected issue is verified on the server
        if (purchase != null && acknowledge == true && getIssuesResponse.cid == null) {
            // EmptyState tells orderStateData observers that verification is in progress.
            orderState.value = EmptyState
            compositeDisposable.add(
                inAppDataSource.sendPurchase(getIssuesResponse.service, purchase)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { response -> onIapPurchaseVerified(purchase, response) }
            )
        } else {
            // authorize item before acknowledging purchase
            navigate(
                PurchaseFlowState.StartOrder(
                    getIssuesResponse,
                    purchase
                ) { authorized ->
                    if (authorized) {
                        if (purchase != null) {
                            if (acknowledge == true) {
                                // Already acknowledged: the issue is marked cacheable, and
                                // handleResult(true) opens it whatever navigateToIssue says.
                                if (purchase.isAcknowledged) {
                                    Logger.d(
                                        "Payment",
                                        "item already acknowledged: ${getIssuesResponse.issueTitle} ${getIssuesResponse.date} "
                                    )
                                    _getIssueResponse.setCacheable(true)
                                    handleResult(true)
                                } else {
                                    // Result handling, analytics and revenue tracking all wait
                                    // until acknowledgePurchase invokes this callback.
                                    billingService.acknowledgePurchase(purchase) {
                                        Logger.d(
                                            "Payment",
                                            "item purchased-1: ${getIssuesResponse.issueTitle} ${getIssuesResponse.date}"
                                        )

                                        handleResult(navigateToIssue)

                                        // monthly subscriptions are tracked separately
                                        if (purchase.products.any { "com\\.pressreader\\.android(\\.[a-zA-Z0-9]{0,20})?\\.1month".toRegex().matches(it) }
                                        ) {
                                            // Reached when any product id matches the pattern. An
                                            // optional dot-led segment of up to 20 letters or
                                            // digits may sit before the final .1month part, so an
                                            // id with no extra segment or with one such segment
                                            // matches, while one with two extra segments does not.
                                            analytics.trackError()
                                        } else {
                                            analytics.refresh()
                                        }

                                        processPurchases(purchase)
                                    }
                                }
                            } else {
                                // Consumes rather than acknowledges, which lets the store sell the
                                // same product again.
                                billingService.consumePurchase(purchase) {
                                    Logger.d(
                                        "Payment",
                                        "item purchased-2: ${getIssuesResponse.issueTitle} ${getIssuesResponse.date}"
                                    )

                                    // Without an issue id nothing navigates here; only the
                                    // analytics and revenue calls run.
                                    if (!getIssuesResponse.cid.isNullOrEmpty()) {
                                        handleResult(navigateToIssue)
                                    }

                                    analytics.trackAppOpen()

                                    // track transaction
                                    processPurchases(purchase)
                                }
                            }
                        } else {
                            Logger.d(
                                "Payment",
                                "item purchased-3: ${getIssuesResponse.issueTitle} ${getIssuesResponse.date}"
                            )
                            handleResult(navigateToIssue)
                        }
                    }
                })
        }
    }

    /**
     * For each product id in the purchase, revenue is reported with the price and currency of the
     * matching in-app product. Ids without a match, or products whose details were never bound,
     * report nothing.
     */
    private fun processPurchases(purchase: Purchase?) {
        purchase?.products?.forEach { productId ->
            val iapProduct = getIssuesResponse.iapProducts.firstOrNull {
                it.productDetails?.productId == productId
            }

            iapProduct?.let {
                analytics.trackRevenue(it.price, it.currencyCode)
            }
        }
    }

    /**
     * Both paths reach finishIssueLoad, which posts IssueSelectedEvent and finishes with
     * RESULT_OK.
     */
    private fun handleResult(navigateToIssue: Boolean) {
        if (navigateToIssue) {
            navigateByIssueState()
        } else {
            completeFlow()
        }
    }

    /**
     * Needs both an issue id and a date; an id alone does not count as a selected issue.
     */
    private fun hasIssueSelected(): Boolean {
        return getIssuesResponse.cid != null && getIssuesResponse.date != null
    }

    /**
     * Announces over the event bus which issue of which service was just ordered.
     */
    private fun notifyIssueSelected() {
        RxBus.getInstance().post(
            IssueOrderHelper.IssueSelectedEvent(
                getIssuesResponse.service,
                getIssuesResponse.cid,
                true
            )
        )
    }

    /**
     * The flag goes to both handlers; the error handler's retry repeats the load with the same
     * flag.
     */
    private fun loadIssueAccess(resumePurchase: Boolean) {
        loading.value = true
        compositeDisposable.add(
            loadPaymentData(getIssuesResponse.service)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { data -> onPaymentDataSuccess(resumePurchase, data) },
                    { error -> onPaymentDataError(resumePurchase, error) }
                ))
    }

    private fun restoreState(bundle: Bundle) {
        // A missing content type gives ordinal 0, the first PurchaseStep; an ordinal outside the
        // enum range throws.
        expectedContentType = PurchaseStep.values()[bundle.getInt(EXTRA_VM_CONTENT_TYPE, 0)]
        premiumConfirmation = bundle.getBoolean(EXTRA_VM_PREMIUM_CONFIRMATION, true)
        // Falls back to a new empty response when the arguments carry none, so the lateinit field
        // is always set after this line.
        _getIssueResponse = readGetIssuesResponse(bundle)
        issueSchedule = bundle.getTypeOrNull(EXTRA_VM_ISSUE_SCHEDULE)
    }

    /**
     * Example: with direct payments on, subscriptions enabled, no order items and no bundle, the
     * flow finishes with RESULT_CANCELED. With subscriptions disabled in the same case, nothing is
     * shown or navigated. With direct payments off, the content step is always set.
     */
    private fun updateState(data: PaymentData?) {
        val hasBundle = bundle != null || newspaperBundle != null
        val hasProducts = data != null && data.orderItems.isNotEmpty()

        if (data != null && (hasProducts || hasBundle) || !isEnableDirectPayments()) {
            setContentType(resolveContentType())
            // A preview is loaded only for the single-issue step of a known issue.
            if (contentType.value == PurchaseStep.SingleIssue && getIssuesResponse.cid != null) {
                loadPreviewIfNeeded()
            }
            if (resumePurchase) {
                resumePendingAction()
            }
        } else if (subscriptionsEnabled) {
            Logger.e("PaymentViewModel", "Cannot get subscription plan")
            navigate(PurchaseFlowState.Finish(Activity.RESULT_CANCELED))
        }

        // Availability is false on the payment options step. With direct payments on it only needs
        // a selected issue; otherwise the loaded issue must carry in-app products and there must
        // be order items.
        val hasIssue = if (expectedContentType != PurchaseStep.PaymentOptions) {
            if (isEnableDirectPayments()) {
                hasIssue()
            } else {
                data != null && data.getIssuesResponse.iapProducts?.isNotEmpty() == true && data.orderItems.isNotEmpty()
            }
        } else {
            false
        }
        issueAvailable.value = hasIssue
    }

    /**
     * Reads paymentState, which onPaymentDataSuccess sets just before updateState calls this.
     * Without order items the single-issue step wins over whatever step was expected.
     */
    private fun resolveContentType(): PurchaseStep {
        val type = expectedContentType
        val hasProducts = paymentState.value?.data?.orderItems?.isNotEmpty() ?: false
        return if (!hasProducts) {
            PurchaseStep.SingleIssue
        } else {
            type
        }
    }

    /**
     * Because expectedContentType matches the shown step, a later reload keeps the user's current
     * step, for example payment options, as long as order items exist.
     */
    private fun setContentType(it: PurchaseStep) {
        expectedContentType = it
        contentType.value = it
    }

    /**
     * The failed resource carries the message built with resourcesManager; the network error
     * screen gets a retry that repeats the load with the same resumePurchase flag.
     */
    private fun onPaymentDataError(resumePurchase: Boolean, error: Throwable) {
        Logger.exception("PaymentViewModel", error)
        paymentState.value = error.toFailedResultWithManager(resourcesManager)
        loading.value = false

        navigate(PurchaseFlowState.ShowNetworkError {
            this.loadIssueAccess(resumePurchase)
        })
    }

    private fun onPaymentDataSuccess(resumePurchase: Boolean, data: PaymentData) {
        // Stored before updateState, which reads the field to decide whether to run
        // resumePendingAction.
        this.resumePurchase = resumePurchase
        billingInfo = RegistrationConfig.toBillingInfo(data.userData)

        loading.value = false
        // Must come before updateState, because resolveContentType and currentProduct read the
        // data from paymentState.
        paymentState.value = Resource.Success(data)
        updateState(data)
    }

    private fun readGetIssuesResponse(args: Bundle): GetIssuesResponse {
        val getIssuesResult =
            args.getParcelable<GetIssuesResponse>("get_issues_result")
        return getIssuesResult ?: GetIssuesResponse()
    }

    /**
     * Builds one Single that fails as a whole if any source fails, which sends the flow to
     * onPaymentDataError.
     */
    private fun loadPaymentData(service: Service): Single<PaymentData> {
        val subscriptions: Single<List<Subscription>> =
            if (subscriptionsEnabled) subscriptionsRepository.getSubscriptions(
                service,
                true
            ) else Single.just(emptyList())

        // With direct payments off, subscription status and trial eligibility are zipped. The
        // status's currencyCode is used as a premium product id and kept only if the billing check
        // confirms it; the zip blocks until that check answers.
        val userSubscription: Single<PremiumProductInfo> = if (!isEnableDirectPayments()) {
            Single.zip(
                SubscriptionApi.getSubscriptionStatusSingle(service),
                trialEligibilityService.fetchTrialEligibility(service),
                { userSubscription: IssueAccessState, trial: TrialEligibilityResponse ->
                    val isValidPremiumProduct = userSubscription.currencyCode?.let { premiumProductId ->
                        billingService.checkSkuAvailable(premiumProductId).blockingGet()
                    } ?: false
                    PremiumProductInfo(
                        if (isValidPremiumProduct) userSubscription.currencyCode else null,
                        trial.eligible
                    )
                })
                .map { premiumProductInfo ->
                    val alreadyHaveProduct =
                        getIssuesResponse.iapProducts.any { it.productName == premiumProductInfo.premiumProductId }
                    // Appends a placeholder in-app product for the premium id unless one with that
                    // name already exists, so repeated loads add no duplicates; this changes the
                    // shared issue response.
                    if (!alreadyHaveProduct && !premiumProductInfo.premiumProductId.isNullOrEmpty()) {
                        getIssuesResponse.iapProducts.add(
                            IapProduct(
                                "",
                                premiumProductInfo.premiumProductId,
                                false,
                                false,
                                false,
                                "",
                                ""
                            )
                        )
                    }
                    premiumProductInfo
                }
        } else {
            // With direct payments on there is no premium product and no status request.
            Single.just(PremiumProductInfo())
        }

        // Product details are requested inside flatMap, so the issue's product ids are read after
        // a premium product may have been appended above.
        return userSubscription.flatMap {
            val premiumProductInfoAsSingle = Single.just(it)

            val skuDetails = if (_requestSkuDetails && appConfiguration.featureFlags.isGooglePlayEnabled) {
                requestSkuInfo(getIssuesResponse.iapProductIds)
            } else {
                Single.just(emptyMap<String, ProductDetails>())
            }

            // All four results must arrive before the product details are bound to the issue
            // response and PaymentData is built.
            Single.zip(
                Values.observeOnIo(subscriptions),
                userProfileRepository.getUserProfileSparseArray(service),
                skuDetails,
                premiumProductInfoAsSingle
            ) { subscriptionPlans, registrationFieldDataSparseArray, loadedSkuDetails, premiumInfo ->
                getIssuesResponse.bindProductDetails(loadedSkuDetails)
                PaymentData(
                    subscriptionPlans,
                    registrationFieldDataSparseArray,
                    getIssuesResponse,
                    premiumInfo
                )
            }.doOnSuccess { paymentData ->
                paymentData.orderItems.firstOrNull()?.let { featuredProduct ->
                    if (!featuredProduct.hasTrial()) {
                        // Runs only when the first order item has no trial, so the value passed is
                        // always false; a trial on the first item leaves the stored flag
                        // untouched.
                        AppContainer.peekInstance().userProvider.setTrialAvailable(
                            featuredProduct.hasTrial())
                    }
                }
            }
        }
    }

    /**
     * Each successful order ends here, after any screens opened just before it.
     */
    private fun finishIssueLoad() {
        notifyIssueSelected()
        navigate(PurchaseFlowState.Finish(Activity.RESULT_OK))
    }

    /**
     * Called after an account screen returns; handleAuthorizationResult then chooses between
     * finishing, ordering directly and reloading.
     */
    private fun fetchSubscriptionStatus(service: Service) {
        loading.value = true
        compositeDisposable.add(
            SubscriptionApi.getSubscriptionStatusSingle(service)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { status -> handleAuthorizationResult(status, service) })
    }

    // Purchase actions

    fun startPurchase(activity: Activity, product: BundleProduct) {
        // Failures while opening the premium flow are printed and swallowed, so the purchase is
        // still tracked.
        try {
            loadCover(product)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        analytics.trackPurchase(
            ItemMapper.toItem(product),
            currentPublication()
        )
    }

    fun startIapPurchase(
        activity: Activity,
        billingProduct: IapProduct,
        isConsumable: Boolean
    ) {
        // Example: a consumable product gives 2, a product with pricing phases gives 8, and any
        // other gives 5. openPremiumConfirmation maps 5 to viewer type 2 and 8 to type 1, and
        // resumePendingAction does nothing for 5 or 8.
        flowType = if (isConsumable) {
            2
        } else if (billingProduct.hasPricingPhases()) {
            8
        } else {
            5
        }
        // A failed launch is printed and ignored; any purchase result arrives later through the
        // billing listener set in start.
        try {
            billingService.launchPurchaseFlow(activity, billingProduct)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        analytics.trackPurchase(
            ItemMapper.toItem(billingProduct),
            currentPublication()
        )
    }

    /**
     * Subscription path with an account check; without an account the action waits for sign-in
     * with flowType 2.
     */
    fun onFeaturedClicked() {
        val product = currentProduct()
        subscription = if (product is SubscriptionOffer) {
            product.subscription
        } else {
            null
        }
        flowType = 2
        if (ensureAccountAvailable()) {
            startSubscription()
        }

        analytics.trackPurchase(
            ItemMapper.toItem(currentProduct()),
            currentPublication()
        )
    }

    /**
     * Unlike onFeaturedClicked, this opens the subscription payment screen without checking the
     * account or offering a trial.
     */
    fun openSubscriptionScreen() {
        val product = currentProduct()
        subscription = if (product is SubscriptionOffer) {
            product.subscription
        } else {
            null
        }
        flowType = 2

        openSubscriptionPayment()

        analytics.trackPurchase(
            ItemMapper.toItem(currentProduct()),
            currentPublication()
        )
    }

    /**
     * Single-issue path; analytics receives the loaded issue response, which is null before the
     * first successful load.
     */
    fun onBuyClicked() {
        flowType = 3
        if (ensureAccountAvailable()) {
            openSingleIssuePayment()
        }

        analytics.trackPurchase(
            ItemMapper.toItem(paymentState.value?.data?.getIssuesResponse),
            currentPublication()
        )
    }

    /**
     * The step persists across reloads because setContentType also updates expectedContentType.
     */
    fun showPaymentOptions() {
        setContentType(PurchaseStep.PaymentOptions)

        analytics.trackPurchaseStart()
    }

    /**
     * Only Landing, PaymentOptions and SingleIssue are tracked. SingleIssue counts as a catalog
     * open when the loaded issue has in-app products, and goes through trackRefund otherwise.
     */
    fun onContentTypeShown(contentType: PurchaseStep) {
        when (contentType) {
            PurchaseStep.Landing -> {
                analytics.trackRefund(ItemMapper.toItem(currentProduct()), currentPublication())
            }
            PurchaseStep.PaymentOptions -> {
                analytics.trackCatalogOpen(currentPublication())
            }
            PurchaseStep.SingleIssue -> {
                val productCount = paymentState.value?.data?.getIssuesResponse?.iapProducts?.size
                if (productCount != null && productCount != 0) {
                    analytics.trackCatalogOpen(currentPublication())
                } else {
                    analytics.trackRefund(
                        ItemMapper.toItem(paymentState.value?.data?.getIssuesResponse),
                        currentPublication()
                    )
                }
            }
            else -> {
            }
        }
    }

    /**
     * Unlike ensureAccountAvailable, the arguments carry no issue response, only the flag to
     * return to payment; the 2002 result is handled the same way.
     */
    fun openAuthorization() {
        val bundle = Bundle()
        bundle.putBoolean("return_to_payment", true)
        navigate(
            PurchaseFlowState.OpenScreen(
                PurchaseFlowState.AccountScreen.AuthorizeAccount,
                bundle,
                2002
            )
        )
    }

    fun formatTitle(title: String, date: Date): String {
        return "$title, ${dateFormat.format(date)}"
    }

    /**
     * With an issue selected, the order runs without a store purchase and ends in completeFlow
     * once StartOrder authorizes it; without one the flow just finishes OK.
     */
    fun confirmPurchase() {
        if (hasIssueSelected()) {
            onPurchaseResult(
                null,
                null
            )
        } else {
            navigate(PurchaseFlowState.Finish(Activity.RESULT_OK))
        }

        analytics.trackSessionEnd()
    }

    private fun currentProduct(): BillingProduct? {
        return currentProductFrom(paymentState.value?.data)
    }

    /**
     * The first order item serves as the featured product for isTrialAvailable, startSubscription
     * and the trial update in loadPaymentData.
     */
    fun currentProductFrom(data: PaymentData?): BillingProduct? {
        return data?.orderItems?.firstOrNull()
    }

    /**
     * A trial on the featured product leads to startTrial; otherwise it goes straight to payment.
     */
    private fun startSubscription() {
        if (isTrialAvailable()) {
            startTrial()
        } else {
            openSubscriptionPayment()
        }
    }

    private fun startTrial() {
        navigate(PurchaseFlowState.Reset)
    }

    /**
     * Request code 2000 makes onActivityResult run completeFlow when the payment screen returns
     * OK; this variant passes the subscription and no issue response.
     */
    private fun openSubscriptionPayment() {
        navigate(
            PurchaseFlowState.OpenPaymentConfirmation(
                null, subscription, null, null, getIssuesResponse.service,
                false, 2000, null, billingInfo
            )
        )
    }

    /**
     * Same request code as above; passes the premium product and the issue response.
     */
    private fun openPremiumFlow() {
        navigate(
            PurchaseFlowState.OpenPaymentConfirmation(
                bundleProduct, null, null, null, getIssuesResponse.service,
                false, 2000, getIssuesResponse, billingInfo
            )
        )
    }

    /**
     * Passes both bundle selections, either of which may be null.
     */
    private fun openBundlePayment() {
        navigate(
            PurchaseFlowState.OpenPaymentConfirmation(
                null, null, bundle, newspaperBundle,
                getIssuesResponse.service, false, 2000,
                getIssuesResponse, billingInfo
            )
        )
    }

    /**
     * Passes only the service, the issue response and the billing info.
     */
    private fun openSingleIssuePayment() {
        navigate(
            PurchaseFlowState.OpenPaymentConfirmation(
                null, null, null, null,
                getIssuesResponse.service, false, 2000,
                getIssuesResponse, billingInfo
            )
        )
    }

    // continues the action chosen before the account was authorized
    private fun resumePendingAction() {
        // flowType 0, 5 and 8 have no branch, so store in-app purchases and an unset type are not
        // resumed.
        when (flowType) {
            2 -> startSubscription()
            3 -> openSingleIssuePayment()
            4 -> openPremiumFlow()
            6, 7 -> openBundlePayment()
        }
    }

    fun hasIssue(): Boolean {
        return hasIssueSelected()
    }

    fun isStarted(): Boolean {
        return started
    }

    /**
     * Set as the billing listener in start; the store's acknowledge flag chooses between
     * acknowledging and consuming in processPurchase.
     */
    fun onPurchaseSelected(purchase: Purchase, acknowledge: Boolean) {
        onPurchaseResult(
            purchase,
            acknowledge
        )
    }

    /**
     * Finds the receipt whose product-id equals the purchase's first product id and requires
     * is-processed to be exactly True. For example, a lowercase true, a missing receipt or a
     * missing receipts element all give an ErrorResult with an empty Throwable.
     */
    private fun onIapPurchaseVerified(purchase: Purchase, response: DqResponse) {
        orderState.value = if (response.response is DqError) {
            ErrorResult<Any?>((response.response as? DqError)?.exception)
        } else {
            val isProcessed = (response.response as? ActivationSuccess)?.xml
                ?.getChild("receipts")
                ?.children
                ?.firstOrNull { it.getAttribute("product-id") == purchase.products.firstOrNull() }
                ?.getAttribute("is-processed")
            if (isProcessed == "True") {
                // On success the processed event is posted and acknowledgement starts, but
                // orderState becomes a success at once, without waiting for the acknowledge
                // callback.
                RxBus.getInstance().post(PurchaseProcessedEvent(null))
                val result = SuccessResult((response.response as? ActivationSuccess)?.xml)
                billingService.acknowledgePurchase(purchase) {
                    analytics.trackError()
                    processPurchases(purchase)
                }
                result
            } else {
                ErrorResult<Any>(Throwable())
            }
        }
    }

    /**
     * Records the premium choice as flowType 4 so it can resume after sign-in.
     */
    private fun loadCover(product: BundleProduct) {
        bundleProduct = product
        flowType = 4
        if (ensureAccountAvailable()) {
            openPremiumFlow()
        }
    }

    /**
     * With premiumConfirmation the confirmation screen opens; otherwise the issue is opened or
     * downloaded; finishIssueLoad runs in either case.
     */
    private fun completeFlow() {
        if (premiumConfirmation) {
            openPremiumConfirmation()
        } else {
            navigateByIssueState()
        }
        finishIssueLoad()
    }

    private fun openPremiumConfirmation() {
        // Local copies let the compiler smart-cast the mutable fields.
        val bundle = this.bundle
        val newspaperBundle = this.newspaperBundle
        val args = Bundle()
        // Examples: flowType 3 or 5 gives 2; 7 gives 2 for a renewable bundle and 1 otherwise,
        // including when no bundle is set; 4 or 8 gives 1; 2, 6 and 0 give 0.
        val viewControllerType = when (flowType) {
            3, 5 -> 2
            7 -> if (bundle != null && bundle.isRenewable) 2 else 1
            4, 8 -> 1
            else -> 0
        }
        args.putInt("PremiumConfirmationViewControllerType", viewControllerType)
        // Both flags take the issue's read-only and sponsored state as they are.
        args.putBoolean("INCLUDE_SUPPLEMENTS", getIssuesResponse.isReadOnly)
        args.putBoolean("SKIP_DOWNLOAD", getIssuesResponse.isSponsored)

        // A newspaper bundle wins over the selected issue and also sets issueSchedule; with
        // neither, null is stored under NEWSPAPER_INFO.
        var info: NewspaperInfo? = null
        if (newspaperBundle != null) {
            info = NewspaperInfo()
            info.cid = newspaperBundle.cid
            info.date = newspaperBundle.issueDate
            info.serviceName = AppContainer.peekInstance().account.currentService?.name
            issueSchedule = newspaperBundle.getFrequency()
        } else if (getIssuesResponse.cid != null && getIssuesResponse.date != null) {
            info = NewspaperInfo()
            info.cid = getIssuesResponse.cid
            info.date = getIssuesResponse.date
            info.serviceName = getIssuesResponse.service?.name
        }

        args.putParcelable("NEWSPAPER_INFO", info)
        // -1 means no schedule.
        args.putInt("ISSUE_SCHEDULE_KEY", issueSchedule?.ordinal ?: -1)

        navigate(
            PurchaseFlowState.OpenScreen(
                PurchaseFlowState.AccountScreen.Confirmation,
                args,
                -1
            )
        )
    }

    /**
     * A sponsored issue that is not cacheable is neither opened nor downloaded, but the flow still
     * finishes.
     */
    private fun navigateByIssueState() {
        if (_getIssueResponse.isCacheable()) {
            navigate(PurchaseFlowState.OpenAvailableNewspaper(_getIssueResponse))
        } else if (!_getIssueResponse.isSponsored()) {
            navigate(PurchaseFlowState.DownloadAvailableNewspaper(_getIssueResponse))
        }

        finishIssueLoad()
    }

    /**
     * Skips the request once a preview exists, so later reloads of the single-issue step do not
     * fetch it again.
     */
    private fun loadPreviewIfNeeded() {
        if (previewBitmap.value == null) {
            openNewspaperInfo()
        }
    }

    /**
     * The host supplies a Glide request and a target size through the callback. The height snaps
     * to the nearest small size bucket, and the bitmap lands in previewBitmap without aspect-ratio
     * fitting.
     */
    private fun openNewspaperInfo() {
        val info = NewspaperInfo.of(getIssuesResponse.cid, getIssuesResponse.date)
        navigate(PurchaseFlowState.GetThumbnailMetrics { glideRequest, size ->
            val request = ThumbnailRequest(info)
            request.height = ImageSizeBuckets.nearestSmallSize(size)
            request.scaleMode = ImageLoaderManager.ImageScaleMode.None
            request.aspectRatioFit = false
            request.loadIntoActivity(glideRequest).into(
                object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        previewBitmap().value = resource
                    }
                })
        })
    }

    /**
     * Uses postValue, so code running off the main thread may call it too.
     */
    private fun navigate(state: PurchaseFlowState) {
        navigation.postValue(state)
    }

    fun formatIssueDate(date: Date): String {
        return dateFormat.format(date)
    }

    fun issueSchedule(): Frequency? {
        return issueSchedule
    }

    /**
     * Disposing here stops pending loads from calling back after the view model is gone.
     */
    override fun onCleared() {
        super.onCleared()
        compositeDisposable.clear()
        billingService.monitorIdle()
    }

    /**
     * Only OK results for 2000 (payment screens) and 2002 (account screens) are acted on; other
     * codes and cancellations are ignored. After 2002, the created service is used if one is
     * returned, else the only account service, else the user picks one. For example, two services
     * lead to SelectService.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d(
            "Payment",
            "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + (if (data == null) "null" else data.extras)
        )
        if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
            completeFlow()
        } else if (requestCode == 2002 && resultCode == Activity.RESULT_OK) {
            val service = data?.getParcelableExtra<Service>("extra_created_service")
            if (service != null) {
                setService(service)
                fetchSubscriptionStatus(service)
            } else {
                val services = AppContainer.peekInstance().account.allServices
                if (services.size == 1) {
                    fetchSubscriptionStatus(services[0])
                } else {
                    navigate(PurchaseFlowState.SelectService(services) {
                        fetchSubscriptionStatus(it)
                    })
                }
            }
        }
    }

    // restores purchases made in the store and reports whether a new order was found
    fun loadCatalogIssue() {
        val publication = currentPublication()
        if (publication != null) {
            analytics.trackEvent(
                publication.cid,
                publication.slugOrCid
            )
        }

        // EmptyState marks the restore as running until onPurchasesRestored replaces it.
        orderState.value = EmptyState

        compositeDisposable.add(
            billingService.queryPurchaseHistory()
                .flatMap { list -> inAppDataSource.sendPurchaseHistory(getIssuesResponse.service, list) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { response ->
                    onPurchasesRestored(response)
                })
    }

    /**
     * Looks for any receipt with is-new-order exactly 1. None gives NoNewOrders; otherwise the
     * argument issue is opened when cacheable and downloaded when not, even if sponsored.
     */
    private fun onPurchasesRestored(response: DqResponse) {
        orderState.value = if (response.response is DqError) {
            ErrorResult<Any?>((response.response as? DqError)?.exception)
        } else {
            val newOrder = (response.response as? ActivationSuccess)?.xml
                ?.getChild("receipts")
                ?.children
                ?.firstOrNull { it.getAttribute("is-new-order") == "1" }
            val state = if (newOrder == null) {
                PurchaseFlowState.NoNewOrders
            } else if (_getIssueResponse.isCacheable()) {
                PurchaseFlowState.OpenAvailableNewspaper(_getIssueResponse)
            } else {
                PurchaseFlowState.DownloadAvailableNewspaper(_getIssueResponse)
            }
            SuccessResult(state)
        }
    }

    /**
     * These accessors hand out the mutable LiveData, so callers can also write to it.
     */
    fun trialLiveData(): MutableLiveData<Boolean> {
        return trialAvailable
    }

    fun previewBitmap(): MutableLiveData<Bitmap> {
        return previewBitmap
    }

    fun navigation(): MutableLiveData<PurchaseFlowState> {
        return navigation
    }

    fun contentType(): MutableLiveData<PurchaseStep> {
        return contentType
    }

    fun getSingleOptionTitle(): String {
        return formatTitle(getIssuesResponse.issueTitle, getIssuesResponse.date)
    }

    fun loadingLiveData(): MutableLiveData<Boolean> {
        return loading
    }

    fun setAutoPurchase(autoPurchase: Boolean) {
        this.autoPurchase = autoPurchase
    }

    fun isIapEnabled(): Boolean {
        return appConfiguration.featureFlags.isIapAllowed
    }

    /**
     * Sign-in is offered exactly when isDirectPurchase is false, the same case in which
     * ensureAccountAvailable opens an account screen.
     */
    fun shouldShowSignIn(): Boolean {
        return !isDirectPurchase()
    }

    fun isEnableDirectPayments(): Boolean {
        return appConfiguration.featureFlags.enableDirectPayment
    }

    /**
     * Looks only at the first order item, so it is false before data loads.
     */
    fun isTrialAvailable(): Boolean {
        val product = currentProduct()
        return product != null && product.hasTrial()
    }

    /**
     * Null until a load succeeds, because the issue id comes from loaded data, not from the
     * arguments.
     */
    private fun currentPublication(): Publication? {
        val cid = paymentState.value?.data?.getIssuesResponse?.cid
        return if (cid != null) {
            AppContainer.peekInstance().catalogMetaProvider.findByCid(cid)
        } else {
            null
        }
    }

    fun requestSkuInfo(skuList: List<String>): Single<Map<String, ProductDetails>> {
        return billingService.getSkuDetails(skuList)
    }

    /**
     * Prefers the registered flag of the account matching the service name, and falls back to the
     * service's own flag when no account matches.
     */
    fun isDirectPurchase(): Boolean {
        val selectedAccount =
            AppContainer.peekInstance().account.findByName(getIssuesResponse.service.name)
        return selectedAccount?.isRegisteredUser ?: getIssuesResponse.service.isRegisteredUser
    }

    /**
     * A metadata result of "0" for the refreshed issue completes the order at once and opens the
     * issue. Any other result, or a failed refresh that passes null, reloads payment data with
     * resumePurchase true.
     */
    private fun onIssueFetchedForAuth(orderResponse: GetIssuesResponse?) {
        loading.value = false
        if (orderResponse != null) {
            getIssuesResponse.addMetadata(orderResponse.metadata)
            getIssuesResponse.setIapProducts(orderResponse.iapProducts)
            if ("0" == getIssuesResponse.metadata["result"]) {
                processPurchase(null, null, true)
                return
            }
        }

        loadIssueAccess(true)
    }

    /**
     * Order of checks: a service without isPressDisplay while social sign-in is off goes to
     * registration. An active subscription then orders the selected issue if autoPurchase allows,
     * or finishes. Otherwise the issue is refreshed, or payment data reloads with resumePurchase
     * true.
     */
    private fun handleAuthorizationResult(
        userSubscriptionStatus: IssueAccessState?,
        preferredService: Service
    ) {
        val message =
            "handleAuthorizationResult preferredService=" + preferredService + ", userSubscriptionStatus=" + userSubscriptionStatus
        Logger.d("Payment", message)
        if (!preferredService.isPressDisplay && !appConfiguration.featureFlags.isSocialSigninEnabled) {
            loading.value = false
            openRegisterAccount(preferredService)
            return
        }

        // Stored before any reload so the requests that follow use the chosen service.
        setService(preferredService)
        if (userSubscriptionStatus?.isActive == true) {
            loading.value = false

            if (hasIssueSelected() && autoPurchase) {
                processPurchase(
                    null,
                    null,
                    true
                )
            } else {
                navigate(PurchaseFlowState.Finish(Activity.RESULT_OK))
            }
            return
        }

        if (getIssuesResponse.cid != null) {
            compositeDisposable.add(
                issueRepository.getIssues(
                    getIssuesResponse.cid,
                    getIssuesResponse.date,
                    getIssuesResponse.isReadOnly,
                    getIssuesResponse.service,
                    null,
                    true
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { getIssuesResult, _ ->
                        onIssueFetchedForAuth(getIssuesResult)
                    }
            )
        } else {
            loadIssueAccess(true)
        }
    }

    /**
     * Argument keys read by restoreState.
     */
    companion object {
        private const val EXTRA_VM_CONTENT_TYPE = "PaymentViewModelContentTypeKey"
        private const val EXTRA_VM_PREMIUM_CONFIRMATION = "PaymentViewModelPremiumConfirmationKey"
        private const val EXTRA_VM_ISSUE_SCHEDULE = "PaymentViewModelIssueScheduleKey"
    }
}
