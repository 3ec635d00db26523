/*
 * Shows the ways to pay for or get access to one issue, described by a GetIssuesResponse read from
 * the controller arguments: a single-issue purchase, bundle and in-app products, subscription
 * plans, a compare-plans entry, a search entry and sign-in links. onCreateView starts the
 * PaymentViewModel once and observes two streams from it. Payment data rebuilds the rows through
 * bindPaymentData, and navigation states are routed by handleRequest to screens, dialogs or
 * orders. Each purchase choice records nextAction before ensureLoggedIn, and a 2002 result in
 * onActivityResult replays that choice after sign-up. When a boolean resource turns payment
 * options off, a layout with only hotspot and other-account entries is shown instead.
 */
package com.evsanor.pressreader.android.payment2

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.Purchase
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.BoolIds
import com.evsanor.pressreader.android.ColorIds
import com.evsanor.pressreader.android.DimenIds
import com.evsanor.pressreader.android.DrawableIds
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.article.PointCallback
import com.evsanor.pressreader.android.article.refreshDialogLayout
import com.evsanor.pressreader.android.article.setDialogContentVisible
import com.evsanor.pressreader.android.core.IssueOrderHelper
import com.evsanor.pressreader.android.core.GetIssuesResponse
import com.evsanor.pressreader.android.core.accessmode.BillingProduct
import com.evsanor.pressreader.android.core.accessmode.SubscriptionOffer
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.core.purchase.BundleProduct
import com.evsanor.pressreader.android.dialogs.ConfirmDialog
import com.evsanor.pressreader.android.dialogs.ServiceChooserDialog
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.mylibrary.IssueOpenRequest
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper
import com.evsanor.pressreader.android.payment.PaymentData
import com.evsanor.pressreader.android.payment.PaymentViewModel
import com.evsanor.pressreader.android.payment.PurchaseFlowState
import com.evsanor.pressreader.android.w1.di.ComponentProvider
import com.evsanor.pressreader.android.payment.downloadAvailableNewspaper
import com.evsanor.pressreader.android.payment.openAvailableNewspaper
import com.evsanor.pressreader.android.payment.openPaymentConfirmation
import com.evsanor.pressreader.android.payment.startOrder
import com.evsanor.pressreader.android.personalization.PremiumTrialController
import com.evsanor.pressreader.android.registration.BillingInfoUiData
import com.evsanor.pressreader.android.registration.Subscription
import com.evsanor.pressreader.android.util.date.DateParser
import com.evsanor.pressreader.android.common.text.LinkMethodBase
import com.evsanor.pressreader.android.view.URLSpanNoUnderline
import javax.inject.Inject

/**
 * The dedicated controller to manage payment options (buy an issue, bundle, subscription, etc.).
 */
open class PaymentOptionsController : BaseController, PointCallback,
    ControllerChangeHandler.ControllerChangeListener {

    /**
     * Filled by ComponentProvider.component.inject in onCreateView, which must run before the view
     * model is looked up with this factory.
     */
    @Inject
    lateinit var viewModelProvider: ViewModelProvider.Factory

    /**
     * Held in the controller's viewModelStore, so it outlives view recreation; isStarted() then
     * keeps start from running twice.
     */
    private lateinit var paymentViewModel: PaymentViewModel
    /**
     * The latest non-null payment data. openSubscriptionOptions passes its subscription plans on,
     * and passes null for them until the first emission arrives.
     */
    private var responseModel: PaymentData? = null

    private lateinit var toolbar: Toolbar
    /**
     * Found only in the payment layout; the no-payment layout leaves it uninitialized, so every
     * read first checks ::progressBar.isInitialized.
     */
    private lateinit var progressBar: ProgressBar
    /**
     * Holds the product rows. onPointSelected measures its first child as the dialog content
     * height.
     */
    private lateinit var productList: ViewGroup
    /**
     * The group that bundle and in-app rows are appended to; bindPaymentData clears it first so a
     * repeated emission does not duplicate rows.
     */
    private lateinit var productView: ViewGroup
    private lateinit var productsParent: ViewGroup

    /**
     * Created lazily by getOrderHelper, shared by orderNewspaper and handleOrderRequest, and
     * disposed and cleared in onDestroyView.
     */
    private var orderHelper: IssueOpenRequest? = null

    /**
     * Parsed from the "get_issues_result" argument. It can be null, so reads use safe calls with
     * fallbacks; ensureLoggedIn's event subscription may replace its service.
     */
    private var issuesResponse: GetIssuesResponse? = null

    /**
     * Stays null in the no-payment layout, so the title write in bindPaymentData is skipped there.
     */
    private var titleView: TextView? = null

    /**
     * At most one is live: startOrderFlow disposes the previous one before creating another, and
     * onDestroyView disposes the last.
     */
    private var loadingDialog: PremiumTrialController? = null
    /**
     * Set by a plan row click and read by proceedWithSelectedPlan, also when that call is replayed
     * after sign-up.
     */
    private var selectedPlan: BillingProduct? = null
    /**
     * Set by a bundle row click and read by openPayAsYouGoPurchase, also when that call is
     * replayed after sign-up.
     */
    private var selectedBundleProduct: BundleProduct? = null

    // Last chosen option: 1 compare plans, 2 subscription plan, 3 single issue, 4 bundle product
    private var nextAction: Int = 0

    private var billingInfo: BillingInfoUiData? = null

    /**
     * Uses the account's own service with the same name when found. Otherwise it falls back to the
     * flag on the response's service, and to false when there is no response or service.
     */
    private val isServicePurchased
        get() =
            AppContainer.peekInstance().account.findByName(issuesResponse?.service?.name)?.isRegisteredUser
                ?: issuesResponse?.service?.isRegisteredUser ?: false

    /**
     * True when the account returns no service, so the sign-in entries show by default and hide
     * only for a known non-device account.
     */
    private val isPaywallRequired: Boolean
        get() = AppContainer.peekInstance().account.getServiceOrDefault(issuesResponse?.service?.name)
            ?.isDeviceAccount ?: true

    /**
     * The bundle must carry the "get_issues_result" parcelable; the view model also starts from
     * these same args.
     */
    constructor(args: Bundle) : super(args)

    /**
     * Wraps a row view and looks up its four child views at construction. The row layout must
     * contain all four ids, because a missing one fails when the result is assigned to a non-null
     * property.
     */
    class ProductViewHolder(val root: View) :
        RecyclerView.ViewHolder(root) {
        val titleView: TextView = root.findViewById(ViewIds.product_title)
        val descriptionView: TextView = root.findViewById(ViewIds.product_description)
        val priceView: TextView = root.findViewById(ViewIds.product_price)
        val logoView: ImageView = root.findViewById(ViewIds.product_logo)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        // Injection first: viewModelProvider is read on the next statement.
        ComponentProvider.component.inject(this)

        paymentViewModel = ViewModelProvider(viewModelStore, viewModelProvider)[PaymentViewModel::class.java]

        // Only a fresh view model is started; on view recreation the existing one already holds
        // its data and observers simply receive it again.
        if (!paymentViewModel.isStarted()) {
            // it will initialize when new instance was created
            // otherwise all required data exists already
            paymentViewModel.start(
                args,
                false,
                true,
                true,
                true
            )
        }

        val view: View
        val resources = this.resources

        // Resources are null when the controller has no attached context; this case also falls to
        // the no-payment layout.
        if (resources != null && resources.getBoolean(BoolIds.payment_options_enabled)) {
            AppContainer.peekInstance().permissionsAdapter.trackScreen("/pressreader/payment/options")

            view = inflater.inflate(ResIdsMain.payment_options, container, false)

            setupToolbar(view, getStringRes(StringIds.payment_options_title))

            titleView = view.findViewById(ViewIds.product_title)
            productList = view.findViewById(ViewIds.products_items_view)
            productView = productList.findViewById(ViewIds.products_view)
            productsParent = view.findViewById(ViewIds.products_parent_view)
            progressBar = view.findViewById(ViewIds.products_loading_view)

            // Read in both branches, because the bindings and the size calculation depend on it in
            // either layout.
            issuesResponse = args.getParcelable("get_issues_result")
        } else {
            view = inflater.inflate(ResIdsMain.payment_options_nopayment, container, false)
            setupToolbar(view, getStringRes(StringIds.payment_options_nopayment_title))

            productList = view.findViewById(ViewIds.products_items_view)
            productView = productList.findViewById(ViewIds.products_view)
            productsParent = view.findViewById(ViewIds.products_view)

            issuesResponse = args.getParcelable("get_issues_result")

            // The hotspot and other-account rows are bound only here; the payment layout gets its
            // equivalents in bindPaymentData.
            bindHotSpot(view)
        }

        // Bound to lifecycleWrapper, so navigation states arrive only while that lifecycle is
        // active, and each one goes through handleRequest.
        paymentViewModel.navigation().observe(lifecycleWrapper) { state -> handleRequest(state) }

        // Emissions without data, such as loading or error resources, change nothing here.
        paymentViewModel.paymentData().observe(lifecycleWrapper) { resource ->
            resource.data?.let {
                // The progress bar is hidden before binding. responseModel is then stored ahead of
                // bindPaymentData, so a compare-plans click sees the same plans that are drawn.
                showProducts()

                responseModel = it

                bindPaymentData(it)
            }
        }

        // Recomputes the dialog layout now that the inflated content exists.
        refreshDialogLayout()

        return view
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // The loading dialog is disposed before the subscriptions are cleared. Clearing the
        // disposables also drops every ServicePair listener added by ensureLoggedIn.
        cancelLoadingDialog()

        disposables.clear()

        // The helper is tied to this view's activity, so it is released here and a new one is
        // created for the next view.
        orderHelper?.dispose()
        orderHelper = null
    }

    override fun onDetach(view: View) {
        super.onDetach(view)

        // Only tablets register the change listener, and this removal pairs with the add in
        // onAttach.
        if (DisplayUtils.isTablet()) {
            activityRouter?.removeChangeListener(this@PaymentOptionsController)
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // On tablets, router transitions drive dialog content visibility through onChangeStarted
        // for as long as the view is attached.
        if (DisplayUtils.isTablet())
            activityRouter?.addChangeListener(this@PaymentOptionsController)
    }


    /**
     * Rebuilds all rows for each payment data emission. It requires an existing view, which the
     * observer guarantees by running only inside the view's lifecycle.
     */
    protected open fun bindPaymentData(paymentData: PaymentData) {
        val view = this.view!!

        titleView?.text = issuesResponse?.issueTitle

        productView.removeAllViews()

        // Rows are added in a fixed order: single issue, then bundles, then in-app products, then
        // subscription plans, each appended after the previous.
        bindPayAsYouGo(view)

        addBundleProducts()
        addIapProducts()
        populateSubscriptionPlans(paymentData, view)

        // Subscription
        val subscription = view.findViewById<View>(ViewIds.product_compare_pans)
        // Compare plans sets nextAction to 1 and opens the list without a sign-in check.
        val subscriptionHolder = ProductViewHolder(subscription)
        subscriptionHolder.titleView.setText(StringIds.compare_plans_title)
        subscription.setOnClickListener {
            nextAction = 1
            openSubscriptionOptions()
        }

        // Find access
        val search = view.findViewById<View>(ViewIds.product_find_access)
        val searchHolder = ProductViewHolder(search)
        with(searchHolder) {
            logoView.visibility = View.VISIBLE

            titleView.setText(StringIds.find_access_title)
            logoView.setImageResource(DrawableIds.ic_find_access)
            logoView.setColorFilter(AppContainer.peekInstance().getAppContext().resources.getColor(ColorIds.accent))

            // Search opens in the tab router, and then this controller finishes as cancelled.
            root.setOnClickListener {
                AppContainer.peekInstance().themeHolder.openSearch(tabRouter, null)
                finishCancelled()
            }
        }

        // Note with links
        val terms = view.findViewById<TextView>(ViewIds.product_note)
        val sourceText = AppContainer.peekInstance().getAppContext().getString(StringIds.payment_note)
        // Html.fromHtml returns a Spanned; the cast to Spannable lets underline removal act on the
        // same text that is displayed.
        var formattedText: Spannable = URLSpanNoUnderline.removeUnderlines(Html.fromHtml(sourceText) as Spannable)

        terms.text = formattedText
        // Without a movement method the links in the note would render but not respond to taps.
        terms.movementMethod = LinkMovementMethod.getInstance()
        terms.setLinkTextColor(
            AppContainer.peekInstance().getAppContext().resources.getColorStateList(ColorIds.accent)
        )

        // The hotspot feature flag decides whether the whole find-access container is shown.
        val isSearchAvailable = AppContainer.peekInstance().getCoreServices().featureFlags.isHotspotsEnable
        view.findViewById<View>(ViewIds.product_find_access_container).visibility = if (isSearchAvailable) View.VISIBLE else View.GONE

        bindSignInText(view)
        // Called again because the row count and visibility changed the content size.
        refreshDialogLayout()
    }

    /**
     * Does nothing without an activity router. The plans are copied into an ArrayList, or null
     * when no payment data has arrived yet.
     */
    private fun openSubscriptionOptions() {
        val router = activityRouter

        if (router != null) {
            // The request code depends on whether the service is already paid. Without an issue
            // (from the trial), the plans are those of the current service, as in the trial.
            AppContainer.peekInstance().themeHolder
                .openSubscriptionList(
                    router,
                    issuesResponse?.service ?: AppContainer.peekInstance().account.currentService,
                    responseModel?.subscriptionPlans?.let { ArrayList<Subscription>(it) },
                    issuesResponse?.edition,
                    if (isServicePurchased) 2001 else 2003
                )
        }
    }

    /**
     * A plan picked under Compare plans (2001 for a paid service, 2003 otherwise) is the one
     * offered for payment, as the account screen does with its plan list. After signing up or in
     * (2002), the choice recorded in nextAction goes on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super runs first, so the base class sees every result before this controller acts on the
        // request codes below.
        super.onActivityResult(requestCode, resultCode, data)
        val picked = data?.getParcelableExtra<Subscription>("selected_subscription")
        // For example, requestCode 2003 with RESULT_OK and a picked plan opens the trial screen
        // with request code 2000. The same code after the user cancels does nothing.
        if ((requestCode == 2001 || requestCode == 2003) && resultCode == Activity.RESULT_OK && picked != null) {
            AppContainer.peekInstance().themeHolder
                .openSubscriptionTrial(activityRouter, picked, billingInfo, issuesResponse?.service ?: AppContainer.peekInstance().account.currentService, false, 2000)
        } else if (requestCode == 2002 && resultCode == Activity.RESULT_OK) {
            // A nextAction of 0 means nothing was chosen yet, for instance after signing in from
            // the sign-in link alone, so no branch runs.
            when (nextAction) {
                1 -> openSubscriptionOptions()
                2 -> proceedWithSelectedPlan()
                3 -> openPayPerIssue()
                4 -> openPayAsYouGoPurchase()
            }
        }
    }

    /**
     * Reached only from startOrderFlow, which passes a null purchase. The order uses the
     * response's cid, date and service.
     */
    private fun orderNewspaper(purchase: Purchase?) {
        Logger.log("Payment", "orderAndOpenNewspaper item=$purchase")

        // Sponsored issues are opened in interactive mode.
        val showInteractive = issuesResponse?.isSponsored ?: false

        // The listener reacts only on success; a failed order leaves the screen open with nothing
        // reported.
        with(getOrderHelper()) {
            setCid(issuesResponse?.cid)
                .setDate(issuesResponse?.date)
                .setService(issuesResponse?.service)
                .setPurchase(purchase)
                .setReadOnly(issuesResponse?.isReadOnly ?: false)
                .setFullscreen(issuesResponse?.isCacheable ?: false)
                .setAutoDownload(true)
                .setInteractive(showInteractive)
                .setListener { success ->
                    if (success) {
                        Logger.log("Payment", "item purchased: ${issuesResponse?.issueTitle} ${issuesResponse?.date}")
                        reportPurchase()
                        // Finishes with RESULT_OK once the purchase event has been posted.
                        popBack()
                    }
                }
                .start()
        }
    }

    /**
     * Posts IssueSelectedEvent with the response's service and cid and a true flag. It also opens
     * the issue directly when it is cacheable, which needs the activity to be a BaseActivity.
     */
    private fun reportPurchase() {
        RxBus.getInstance().post(
            IssueOrderHelper.IssueSelectedEvent(
                issuesResponse?.service,
                issuesResponse?.cid,
                true
            )
        )

        if (issuesResponse?.isCacheable == true) {
            OpenNewspaperHelper.openExistingIssue(activity as BaseActivity, issuesResponse?.cid, issuesResponse?.date)
        }
    }

    private fun bindPayAsYouGo(view: View) {
        val payAsYouGo = view.findViewById<View>(ViewIds.product_pay_as_you_go)
        val payAsYouGoHolder = ProductViewHolder(payAsYouGo)
        payAsYouGoHolder.titleView.setText(StringIds.pay_as_you_go_title)
        // The date is formatted only when present. With no response, the description and price
        // stay empty but are still made visible.
        payAsYouGoHolder.descriptionView.text = issuesResponse?.date?.let { DateParser.formatDate(it) }
        payAsYouGoHolder.priceView.text = issuesResponse?.priceFormatted
        payAsYouGoHolder.priceView.visibility = View.VISIBLE
        payAsYouGoHolder.descriptionView.visibility = View.VISIBLE

        payAsYouGo.setOnClickListener {
            // nextAction is recorded before the sign-in check so that a 2002 result can replay
            // openPayPerIssue.
            nextAction = 3
            if (ensureLoggedIn()) {
                openPayPerIssue()
            }
        }
    }

    /**
     * Opens billing for the whole issues response with request code 2000, which onActivityResult
     * here passes only to super.
     */
    private fun openPayPerIssue() {
        AppContainer.peekInstance().themeHolder
            .openBilling(activityRouter, issuesResponse, billingInfo, 2000)
    }

    /**
     * Binds the hotspot and other-account rows that only the no-payment layout uses.
     */
    private fun bindHotSpot(view: View) {
        val wifiHotSpot = view.findViewById<View>(ViewIds.product_find_access)
        val wifiHotSpotHolder = ProductViewHolder(wifiHotSpot)

        wifiHotSpotHolder.run {
            logoView.visibility = View.VISIBLE
            descriptionView.visibility = View.VISIBLE

            titleView.setText(StringIds.hotspot_title)
            descriptionView.setText(StringIds.hotspot_description)
            logoView.setImageResource(DrawableIds.ic_find_access)
            logoView.setColorFilter(
                AppContainer.peekInstance().getAppContext().resources.getColor(
                    ColorIds.accent
                )
            )

            root.setOnClickListener(View.OnClickListener {
                // Without a network connection the tap is ignored. Otherwise search opens in the
                // tab router and the activity router pops to its root.
                if (AppContainer.peekInstance().getUserProvider().isNetworkConnected()) {
                    AppContainer.peekInstance().themeHolder.openSearch(this@PaymentOptionsController.tabRouter, null)
                    this@PaymentOptionsController.activityRouter?.popToRoot()
                }
            })
        }
        wifiHotSpot.visibility = if (AppContainer.peekInstance().getCoreServices().featureFlags.isHotspotsEnable) View.VISIBLE else View.GONE

        val anotherAccount = view.findViewById<View>(ViewIds.product_signin)
        val accountHolder = ProductViewHolder(anotherAccount)

        accountHolder.run {
            logoView.visibility = View.VISIBLE
            descriptionView.visibility = View.VISIBLE

            titleView.setText(StringIds.signin_other_account_title)
            descriptionView.setText(StringIds.signin_other_account_description)
            logoView.setImageResource(DrawableIds.ic_account)
            logoView.setColorFilter(
                AppContainer.peekInstance().getAppContext().resources.getColor(
                    ColorIds.accent
                )
            )

            root.setOnClickListener {
                // Request code 2004 is not handled by this class's onActivityResult beyond the
                // super call.
                AppContainer.peekInstance().themeHolder.openHomeWithResult(activity, 2004)
            }
        }
        // Follows isPaywallRequired, like the sign-in container in bindSignInText.
        anotherAccount.visibility = if (isPaywallRequired) View.VISIBLE else View.GONE
    }

    /**
     * Appends one row per in-app product to productView. The product id serves as the description
     * and the formatted price as the price.
     */
    protected fun addIapProducts() {
        val iapProducts = issuesResponse?.iapProducts

        if (iapProducts != null && iapProducts.size > 0) {
            for (product in iapProducts) {
                val inflater = LayoutInflater.from(productView.context)
                val iapView = inflater.inflate(ResIdsMain.payment_product_info, productView, false)
                val iapHolder = ProductViewHolder(iapView)
                (iapHolder.root.layoutParams as LinearLayout.LayoutParams).setMargins(
                    0,
                    (10 * DisplayUtils.density).toInt(),
                    0,
                    0
                )

                with(iapHolder) {
                    titleView.setText(StringIds.iap_product_title)
                    descriptionView.text = product.productId
                    priceView.text = product.formattedPrice
                    descriptionView.visibility = View.VISIBLE
                    logoView.visibility = View.VISIBLE
                    priceView.visibility = View.VISIBLE
                }

                iapHolder.itemView.setOnClickListener {
                    try {
                        // Starts the purchase through the view model. A failure, including
                        // requireActivity throwing when detached, is printed and otherwise
                        // ignored.
                        paymentViewModel.startIapPurchase(requireActivity(), product, false)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                productView.addView(iapHolder.root)
            }
        }
    }

    /**
     * The container is shown only when a paywall is required. Any link in the text leads to
     * openAccountSignIn through the movement method built by LinkMethodBase.create.
     */
    protected fun bindSignInText(view: View) {
        val signInView = view.findViewById<View>(ViewIds.product_signin_container)
        signInView.visibility =
            if (isPaywallRequired) View.VISIBLE else View.GONE

        val signIn = view.findViewById<TextView>(ViewIds.product_signin)
        val sourceText = AppContainer.peekInstance().getAppContext().getString(StringIds.signin_text)
        val formattedText: Spannable = URLSpanNoUnderline.removeUnderlines(Html.fromHtml(sourceText) as Spannable)

        signIn.text = formattedText
        signIn.movementMethod = LinkMethodBase.create { openAccountSignIn() }
        signIn.setLinkTextColor(
            AppContainer.peekInstance().getAppContext().resources
                .getColorStateList(ColorIds.accent)
        )
    }

    private fun showProducts() {
        // The no-payment layout has no progress bar, so only the list is shown there.
        if (::progressBar.isInitialized) {
            progressBar.visibility = View.GONE
        }
        productList.visibility = View.VISIBLE
    }

    private fun handleRequest(state: PurchaseFlowState) {
        // Each flow state maps to one handler. Finish ends with the state's code and no intent,
        // and states not listed are ignored.
        when (state) {
            is PurchaseFlowState.Finish -> setResultAndFinish(state.code, null)
            is PurchaseFlowState.OpenPaymentConfirmation -> state.openPaymentConfirmation(
                activityRouter
            )
            is PurchaseFlowState.OpenScreen -> handlePaymentRequest(state)
            is PurchaseFlowState.OpenAvailableNewspaper -> (activity as? BaseActivity)?.let {
                state.openAvailableNewspaper(it)
            }
            is PurchaseFlowState.DownloadAvailableNewspaper -> (activity as? BaseActivity)?.let {
                state.downloadAvailableNewspaper(it)
            }
            is PurchaseFlowState.StartOrder -> handleOrderRequest(state)
            is PurchaseFlowState.SelectService -> handleErrorRequest(state)
            is PurchaseFlowState.ShowNetworkError -> handleDismissRequest(state)
            else -> {}
        }
    }

    /**
     * Each account screen uses its own navigator push with the request's args and request code.
     * Any other screen value does nothing.
     */
    private fun handlePaymentRequest(request: PurchaseFlowState.OpenScreen) {
        val themeNavigator = AppContainer.peekInstance().themeHolder

        when (request.screen) {
            PurchaseFlowState.AccountScreen.RegisterAccount ->
                themeNavigator
                    .pushReplacingWithResult(
                        activityRouter,
                        request.args,
                        request.requestCode
                    )
            PurchaseFlowState.AccountScreen.AuthorizeAccount ->
                themeNavigator
                    .pushWithBundleAndResult(
                        activityRouter,
                        request.args,
                        request.requestCode
                    )
            PurchaseFlowState.AccountScreen.Confirmation ->
                themeNavigator
                    .pushWithNullableResult(
                        activityRouter,
                        request.args,
                        request.requestCode
                    )
            else -> {
            }
        }
    }

    private fun handleErrorRequest(request: PurchaseFlowState.SelectService) {
        // No dialog is shown once the activity is gone. The chosen service is handed back through
        // the request's callback.
        if (isActivityGone().not()) {
            ServiceChooserDialog.showServiceChooser(requireActivity(), request.allServices) {
                request.callback(it)
            }
        }
    }

    private fun handleDismissRequest(request: PurchaseFlowState.ShowNetworkError) {
        // The first action retries through the request's callback; the second finishes this
        // controller with RESULT_CANCELED.
        if (isActivityGone().not()) {
            ConfirmDialog.showConfirmDialog(
                requireActivity(),
                { request.callback() },
                { setResultAndFinish(Activity.RESULT_CANCELED, null) }
            )
        }
    }

    private fun handleOrderRequest(request: PurchaseFlowState.StartOrder) {
        // Points the shared helper's listener at the request's completion, then lets the request
        // start the order with that same helper.
        getOrderHelper().setListener { success -> request.completion(success) }
            .also {
                request.startOrder(it)
            }
    }

    /**
     * Sets the toolbar field that onPointSelected reads for its height. The back button is
     * optional, and when present it finishes as cancelled.
     */
    private fun setupToolbar(view: View, title: String?) {
        toolbar = view.findViewById<View>(ViewIds.toolbar) as Toolbar

        view.findViewById<TextView>(ViewIds.toolbar_title).text = title

        val back = toolbar.findViewById<ImageView>(ViewIds.toolbar_back)
        if (back != null) {
            back.setImageResource(DrawableIds.ic_back)
            back.setOnClickListener { finishCancelled() }
        }
    }

    private fun popBack() {
        setResultAndFinish(Activity.RESULT_OK, null)
    }

    /**
     * Adds one row per bundle product, with the same margin rule and LinearLayout requirement as
     * the in-app rows. The "available" description appears only for available bundles.
     */
    protected fun addBundleProducts() {
        val products = issuesResponse?.bundleProducts

        if (products != null && products.size > 0) {
            for (product in products) {
                val inflater = LayoutInflater.from(productView.context)
                val bundleView = inflater.inflate(ResIdsMain.payment_product_info, productView, false)
                val bundleHolder = ProductViewHolder(bundleView)
                (bundleHolder.root.layoutParams as LinearLayout.LayoutParams).setMargins(
                    0,
                    (10 * DisplayUtils.density).toInt(),
                    0,
                    0
                )

                with(bundleHolder) {
                    titleView.text = product.name
                    priceView.text = product.price
                    priceView.visibility = View.VISIBLE

                    if (product.isAvailable) {
                        descriptionView.setText(StringIds.bundle_product_available)
                        descriptionView.visibility = View.VISIBLE
                    }
                }

                bundleHolder.itemView.setOnClickListener { v ->
                    try {
                        // Exceptions from the selection are printed and swallowed, so a failing
                        // tap leaves the screen unchanged.
                        onBundleProductSelected(product)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                productView.addView(bundleHolder.root)
            }
        }
    }

    /**
     * The product and nextAction 4 are stored first, so a 2002 result can replay
     * openPayAsYouGoPurchase with this product.
     */
    private fun onBundleProductSelected(product: BundleProduct) {
        selectedBundleProduct = product
        nextAction = 4

        if (ensureLoggedIn()) {
            openPayAsYouGoPurchase()
        }
    }

    /**
     * Does nothing when the layout has no plan container. Otherwise the container is cleared and
     * refilled with one row per order item.
     */
    private fun populateSubscriptionPlans(paymentData: PaymentData, view: View) {
        val planContainer = view.findViewById<ViewGroup>(ViewIds.subscription_plans)

        if (planContainer != null) {
            planContainer.removeAllViews()

            for (plan in paymentData.orderItems) {
                val inflater = LayoutInflater.from(productView.context)
                // Inflated against productView only for its params type. The row is added to
                // planContainer with fresh params and a 10 dp bottom margin.
                val planView = inflater.inflate(ResIdsMain.payment_product_info, productView, false)

                // One listener serves both the row and its start-trial button, storing the plan
                // and nextAction 2 before the sign-in check.
                val planClickListener = View.OnClickListener {
                    selectedPlan = plan
                    nextAction = 2

                    if (ensureLoggedIn()) {
                        proceedWithSelectedPlan()
                    }
                }

                val planHolder = ProductViewHolder(planView)
                planHolder.titleView.text = plan.title
                planHolder.descriptionView.setText(StringIds.subscription_plan_description)
                planHolder.priceView.text = plan.price
                planHolder.descriptionView.visibility = View.VISIBLE
                planHolder.priceView.visibility = View.VISIBLE

                // Trial plans show end and period texts built from templates, hide the price and
                // show a start button instead.
                if (plan.hasTrial()) {
                    val endsOn = plan.formatTemplate(planView.resources.getString(StringIds.subscription_trial_ends_template))

                    val ends = planView.findViewById<TextView>(ViewIds.subscription_trial_ends)
                    ends.text = endsOn
                    ends.visibility = View.VISIBLE

                    val free = plan.formatTemplate(planView.resources.getString(StringIds.subscription_trial_period_template))

                    val freePeriod = planView.findViewById<TextView>(ViewIds.subscription_trial_period)
                    freePeriod.text = free
                    freePeriod.visibility = View.VISIBLE

                    planHolder.priceView.visibility = View.GONE

                    val startTrial = planView.findViewById<View>(ViewIds.subscription_trial_start)
                    startTrial.visibility = View.VISIBLE
                    startTrial.setOnClickListener(planClickListener)
                }

                planHolder.itemView.setOnClickListener(planClickListener)

                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.bottomMargin = DisplayUtils.dp(10)

                planContainer.addView(planView, params)
            }
        }
    }

    private fun proceedWithSelectedPlan() {
        // A plan with a trial goes straight to the order flow. Other plans open the trial screen
        // with their subscription when the plan is a SubscriptionOffer, and with null otherwise,
        // using request code 2000.
        if (selectedPlan?.hasTrial() == true) {
            startOrderFlow()
        } else {
            AppContainer.peekInstance().themeHolder
                .openSubscriptionTrial(
                    activityRouter,
                    (selectedPlan as? SubscriptionOffer)?.subscription,
                    billingInfo,
                    issuesResponse?.service,
                    false,
                    2000
                )
        }
    }

    private fun startOrderFlow() {
        // Any earlier dialog is disposed first, so only one PremiumTrialController is alive. Its
        // success triggers orderNewspaper without a purchase.
        cancelLoadingDialog()
        loadingDialog = PremiumTrialController(activity)
            .setSuccessListener {
                orderNewspaper(null)
            }
            .start()
    }

    private fun cancelLoadingDialog() {
        // Safe to call repeatedly: after disposal the field is null and later calls do nothing.
        if (loadingDialog != null) {
            loadingDialog!!.dispose()
            loadingDialog = null
        }
    }

    private fun openAccountSignIn() {
        // Opens the sign-in screen over this one with request code 2002. On RESULT_OK,
        // onActivityResult replays whatever nextAction holds.
        val bundle = Bundle()
        bundle.putBoolean("return_to_payment", true)

        activityRouter?.let {
            AppContainer.peekInstance().getThemeHolder()
                .pushWithBundleAndResult(it, bundle, 2002)
        }
    }

    private fun ensureLoggedIn(): Boolean {
        // A paid service proceeds at once. Otherwise the sign-up screen opens over this one,
        // receiving the issues response; its result (2002) resumes the payment here. The method
        // returns false, so the caller does not continue, and the choice recorded in nextAction is
        // what remains.
        if (isServicePurchased) {
            return true
        }
        // The sign-up screen receives the same issues response this controller was built with.
        val b = Bundle()
        b.putBoolean("return_to_payment", true)
        b.putParcelable("get_issues_result", issuesResponse)

        AppContainer.peekInstance().themeHolder.pushReplacingWithResult(
            activityRouter, b, 2002
        )

        // Each call adds a listener that copies the first service of a matching ServicePair into
        // the response. It matches by name, or accepts any service when the response has none; all
        // these listeners are cleared in onDestroyView.
        disposables.add(
            RxBus.getInstance().ofType(ServicePair::class.java)
                .filter { event ->
                    issuesResponse?.service == null ||
                            event.first.name == issuesResponse?.service?.name
                }
                .subscribe { event ->
                    issuesResponse?.service = event.first
                }
        )

        return false
    }

    private fun openPayAsYouGoPurchase() {
        // Opens the bundle product screen with the stored bundle and the issues response, using
        // request code 2000.
        AppContainer.peekInstance().themeHolder
            .openBundleProduct(
                activityRouter,
                selectedBundleProduct,
                issuesResponse,
                billingInfo,
                2000
            )
    }

    /**
     * The helper is created once per view and reused for every order made from it. The activity must
     * be a BaseActivity.
     */
    private fun getOrderHelper(): IssueOpenRequest {
        if (orderHelper == null) {
            orderHelper =
                AppContainer.peekInstance().createArticleController(activity as BaseActivity)
        }
        return orderHelper!!
    }

    override fun onChangeStarted(
        to: Controller?,
        from: Controller?,
        isPush: Boolean,
        container: ViewGroup,
        handler: ControllerChangeHandler
    ) {
        // Only attached controllers react; the listener exists only on tablets.
        if (!isAttached) {
            return
        }

        // A push from a controller whose base controller is this one hides the dialog content, and
        // a pop back to such a controller shows it again; other transitions change nothing.
        if (isPush && from is BaseController && from.getBaseController() === this) {
            dispatchVisibility(false)
        } else if (!isPush && to is BaseController && to.getBaseController() === this) {
            dispatchVisibility(true)
        }
    }

    override fun onChangeCompleted(
        to: Controller?,
        from: Controller?,
        isPush: Boolean,
        container: ViewGroup,
        handler: ControllerChangeHandler
    ) {

    }

    private fun dispatchVisibility(visible: Boolean) {
        setDialogContentVisible(visible)
    }

    /**
     * Reports the dialog size through outSize and leaves it untouched when there is no view. The
     * width always comes from the payment dialog dimension.
     */
    override fun onPointSelected(screenHeight: Int, outSize: Point) {
        val activityView = view
        if (activityView != null) {
            // Once the products are shown, the height is the first product child plus the toolbar
            // plus 20 dp.
            if (!::progressBar.isInitialized || progressBar.visibility == View.GONE) {
                val h = productList.getChildAt(0).height
                outSize.y = h + toolbar.height + DisplayUtils.dp(20)
            } else {
                // While loading, 96 dp is counted per in-app product. For example, 2 products give
                // 2 × dp(96), while none give half the screen height, such as 800 for a
                // screenHeight of 1600.
                val productCount =
                    if (issuesResponse?.iapProducts != null) issuesResponse?.iapProducts!!.size else 0
                val productHeight: Int = productCount * DisplayUtils.dp(96)

                outSize.y = if (productHeight == 0) screenHeight / 2 else productHeight
            }

            val width: Int = activityView.getResources().getDimensionPixelOffset(DimenIds.payment_dialog_width)
            outSize.x = width
        }
    }

    companion object
}
