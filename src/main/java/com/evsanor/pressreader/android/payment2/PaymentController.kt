/*
 * Runs a payment screen as a Conductor controller: onCreateView injects a PaymentViewModel, starts
 * it with the controller args and observes its LiveData streams. Each content-type change picks
 * one of three layouts (payment options, landing, single issue). Each layout fills the
 * products_view container with inflated product rows and binds the featured header, buttons and
 * terms text. Navigation states from the view model go through handleEvent to dialogs, billing
 * intents, account screens and order requests, and activity results flow back into the view model.
 * Shared state is featuredShown, the open PremiumTrialController and a lazily created order
 * helper. The companion create fills the args bundle with the keys the view model reads before
 * building the controller.
 */
package com.evsanor.pressreader.android.payment2

import android.animation.LayoutTransition
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.google.android.material.button.MaterialButton
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.article.PointCallback
import com.evsanor.pressreader.android.article.refreshDialogLayout
import com.evsanor.pressreader.android.article.setDialogContentVisible
import com.evsanor.pressreader.android.core.EmptyState
import com.evsanor.pressreader.android.core.ErrorResult
import com.evsanor.pressreader.android.core.SuccessResult
import com.evsanor.pressreader.android.core.accessmode.BillingProduct
import com.evsanor.pressreader.android.core.accessmode.IapProductOffer
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.purchase.BundleProduct
import com.evsanor.pressreader.android.core.utils.LinkMethodProvider
import com.evsanor.pressreader.android.dialogs.ConfirmDialog
import com.evsanor.pressreader.android.dialogs.ServiceChooserDialog
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.iap.IapProduct
import com.evsanor.pressreader.android.mylibrary.IssueOpenRequest
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.personalization.PremiumTrialController
import com.evsanor.pressreader.android.payment.DimenIds
import com.evsanor.pressreader.android.payment.ColorIds
import com.evsanor.pressreader.android.payment.DrawableIds
import com.evsanor.pressreader.android.payment.LayoutIds
import com.evsanor.pressreader.android.payment.PaymentData
import com.evsanor.pressreader.android.payment.PaymentViewModel
import com.evsanor.pressreader.android.payment.PurchaseFlowState
import com.evsanor.pressreader.android.payment.PurchaseStep
import com.evsanor.pressreader.android.payment.StringIds
import com.evsanor.pressreader.android.payment.ViewIds
import com.evsanor.pressreader.android.payment.downloadAvailableNewspaper
import com.evsanor.pressreader.android.payment.openAvailableNewspaper
import com.evsanor.pressreader.android.payment.openPaymentConfirmation
import com.evsanor.pressreader.android.payment.startOrder
import com.evsanor.pressreader.android.w1.di.ComponentProvider
import com.evsanor.pressreader.android.payment.viewholder.IssueViewHolder
import com.evsanor.pressreader.android.payment.viewholder.ProductViewHolder
import com.evsanor.pressreader.android.view.URLSpanNoUnderline
import javax.inject.Inject
import kotlin.math.max

/**
 * Implements PointCallback to report the dialog size it needs, and ControllerChangeListener so
 * that, on tablets, it can hide its dialog content while a controller it owns is pushed on top.
 */
class PaymentController(args: Bundle?) : BaseController(args), PointCallback,
    ControllerChangeHandler.ControllerChangeListener {
    /**
     * Becomes true after the first bindFeaturedProductUi call; until then the featured bind runs
     * with dialog_content layout transitions suspended.
     */
    private var featuredShown = false

    /**
     * The trial dialog that is currently open; every listener of a dialog compares that dialog
     * against this field, so callbacks from a dialog that has been replaced or disposed are
     * ignored.
     */
    private var purchaseDialog: PremiumTrialController? = null

    /**
     * Injected in onCreateView through ComponentProvider; onActivityResult checks isInitialized
     * before using it, because the lateinit field is unset until then.
     */
    @Inject
    lateinit var viewModel: PaymentViewModel

    /**
     * Created lazily by getOrderHelper and reset to null when an order's listener fires, so the
     * next order after a completed one gets a new helper.
     */
    private var orderHelper: IssueOpenRequest? = null

    /**
     * Appends one Google product row per IAP product. The flag passed on is true only when the
     * list holds more than one entry: with two products both rows get true, with one product it
     * gets false. bindIapPromo uses the flag to decide whether to show the product id.
     */
    private fun addIapProducts(
        iapProducts: List<IapProduct>,
        container: ViewGroup
    ) {
        val single = iapProducts.size > 1
        for (product in iapProducts) {
            container.addView(createGoogleProductView(container, product, single).view)
        }
    }

    /**
     * Inflates the single-issue row, using the view model's title as description and the issue's
     * formatted price.
     */
    private fun createSingleProductView(
        container: ViewGroup,
        payload: PaymentData
    ): ProductViewHolder {
        return ProductViewHolder(
            LayoutInflater.from(container.context)
                .inflate(LayoutIds.payment_product_info_single, container, false)
        ).also {
            it.descriptionView.text = viewModel.getSingleOptionTitle()
            it.descriptionView.visibility = View.VISIBLE
            it.priceView.text = payload.getIssuesResponse.priceFormatted
            it.priceView.visibility = View.VISIBLE
            // Both the row container and the price view call onBuyClicked, so a tap anywhere on
            // the row starts the same buy flow.
            it.view.findViewById<ViewGroup>(ViewIds.single_product_info).setOnClickListener {
                viewModel.onBuyClicked()
            }
            it.priceView.setOnClickListener {
                viewModel.onBuyClicked()
            }
        }
    }

    /**
     * Rebuilds the product list from scratch in a fixed order: an optional single-issue row, the
     * IAP rows, the subscriptions, then the sign-in and hotspot rows.
     */
    private fun bindProducts(view: View, payload: PaymentData) {
        with(view.findViewById<ViewGroup>(ViewIds.products_view)) {
            // bindData can run again on every content-type change; without clearing, the rows
            // would be added a second time.
            removeAllViews()
            // A null IAP list is treated as empty.
            val iapProducts = payload.getIssuesResponse.iapProducts ?: listOf()
            // The single-issue row is added only when IAP is enabled: a non-empty IAP list gives
            // the single-product row, otherwise a positive price gives the only-option row. With
            // an empty list and price 0, neither row is added.
            if (iapProducts.isNotEmpty() && viewModel.isIapEnabled()) {
                addView(createSingleProductView(this, payload).view)
            } else if (payload.getIssuesResponse.price > 0 && viewModel.isIapEnabled()) {
                addView(createSingleOnlyOptionView(this, payload).view)
            }
            addIapProducts(iapProducts, this)

            bindSubscriptions(payload, this)
            // Passing true makes createSignInView set the view model's auto-purchase flag.
            addSignInIfNeeded(this, true)
            addHotspotIfEnabled(this)
        }
    }

    /**
     * The process flag reaches viewModel.setAutoPurchase when the sign-in row is inflated, not
     * when it is clicked.
     */
    private fun addSignInIfNeeded(container: ViewGroup, process: Boolean) {
        if (viewModel.shouldShowSignIn()) {
            container.addView(createSignInView(container, process))
        }
    }

    /**
     * Disposes the dialog before clearing the field, so any late listener call from the old dialog
     * no longer matches purchaseDialog.
     */
    private fun dismissPurchaseDialog() {
        purchaseDialog?.dispose()
        purchaseDialog = null
    }

    /**
     * Switches to the single-issue layout: it hides the featured title, the benefit rows and the
     * close button, binds the featured issue card and rebuilds the product rows without the
     * single-issue row that bindProducts would add. The header uses payment_options_title only
     * when IAP is disabled and there is more than one IAP product; otherwise it uses
     * single_issue_title.
     */
    private fun bindSingleIssue(view: View, data: PaymentData) {
        showHeader(
            view, if (!viewModel.isIapEnabled() &&
                data.getIssuesResponse.iapProducts.size > 1
            ) {
                StringIds.payment_options_title
            } else {
                StringIds.single_issue_title
            }
        )
        view.findViewById<TextView>(ViewIds.featured_title).visibility = View.GONE
        view.findViewById<LinearLayout>(ViewIds.first_benefit_row).visibility = View.GONE
        view.findViewById<LinearLayout>(ViewIds.second_benefit_row).visibility = View.GONE
        view.findViewById<LinearLayout>(ViewIds.third_benefit_row).visibility = View.GONE
        view.findViewById<MaterialButton>(ViewIds.close_button).visibility = View.GONE

        bindFeaturedIssue(view, data)
        view.findViewById<ViewGroup>(ViewIds.products_view).run {
            removeAllViews()
            val iapProducts = data.getIssuesResponse.iapProducts
            addIapProducts(iapProducts, this)

            bindSubscriptions(data, this)
            addSignInIfNeeded(this, true)
            addHotspotIfEnabled(this)
        }

        bindTermsText(view)
    }

    /**
     * Does nothing when IAP is disabled. Otherwise it reuses the first child of
     * featured_issue_container, so repeated binds do not stack issue cards. When it has to inflate
     * with attachToRoot true, inflate returns the container itself, so the holder then finds its
     * views through the container.
     */
    private fun bindFeaturedIssue(view: View, data: PaymentData) {
        if (!viewModel.isIapEnabled()) {
            return
        }

        val container = view.findViewById<FrameLayout>(ViewIds.featured_issue_container)
        val issueController = if (container.childCount > 0) {
            container.getChildAt(0)
        } else {
            LayoutInflater.from(view.context).inflate(
                LayoutIds.payment_issue_info,
                container, true
            )
        }

        val holder = IssueViewHolder(issueController)
        val issue = data.getIssuesResponse
        holder.titleView.text = issue.issueTitle
        holder.dateView.text = viewModel.formatIssueDate(issue.date)
        // The preview is applied only if the bitmap is already loaded; with a null value the card
        // stays as it was.
        holder.imageView.setImageIfPresent(viewModel.previewBitmap().value)

        val buyButton = view.findViewById<MaterialButton>(ViewIds.buy_button)
        with(buyButton) {
            text = issue.priceFormatted
            setOnClickListener {
                viewModel.onBuyClicked()
            }

            // Assumes the buy button sits in a parent whose layout params are MarginLayoutParams;
            // the 16dp top margin is converted to pixels.
            with(layoutParams as ViewGroup.MarginLayoutParams) {
                topMargin = DisplayUtils.dpToPx(16)
            }
        }
    }

    /**
     * Picks a duration label. A Days unit always uses the days format with the count, e.g. 7 days
     * gives that format with 7. For other units, a count of 12 gives the one-year string. Any
     * other count, e.g. 3, picks a plural from StringIds.resId, with 3 passed both as quantity and
     * as format argument.
     */
    private fun formatBundleDuration(product: BundleProduct): String? {
        val period = product.period
        return when {
            period.unit == BundleProduct.Period.TimeUnit.Days -> getFormattedString(
                StringIds.subscription_days_format,
                period.count
            )
            period.count == 12 -> getStringRes(StringIds.subscription_one_year)
            else -> resources!!.getQuantityString(
                StringIds.resId,
                period.count, period.count
            )
        }
    }

    /**
     * Does nothing when the view is detached or has no featured_image; a null bitmap is ignored by
     * setImageIfPresent.
     */
    private fun setFeaturedImage(image: Bitmap?) {
        val view = view ?: return
        val iconView = view.findViewById<ImageView>(ViewIds.featured_image)
        if (iconView != null) {
            iconView.setImageIfPresent(image)
        }
    }

    /**
     * Maps each navigation state from the view model to a UI action; states not listed fall into
     * the empty else branch and are ignored.
     */
    private fun handleEvent(event: PurchaseFlowState) {
        when (event) {
            is PurchaseFlowState.Finish -> setResultAndFinish(event.code, null)
            is PurchaseFlowState.Purchase -> startBuyIntent(event)
            is PurchaseFlowState.OpenPaymentConfirmation -> event.openPaymentConfirmation(
                activityRouter
            )
            is PurchaseFlowState.OpenAvailableNewspaper -> mainHost?.let {
                event.openAvailableNewspaper(it)
            }
            is PurchaseFlowState.DownloadAvailableNewspaper -> mainHost?.let {
                event.downloadAvailableNewspaper(it)
            }
            is PurchaseFlowState.ShowNetworkError -> handleSignInRequest(event)
            is PurchaseFlowState.SelectService -> startAccountRequest(event)
            is PurchaseFlowState.Reset -> startPurchaseDialog()
            is PurchaseFlowState.OpenScreen -> {
                handleAccountAction(event)
            }
            is PurchaseFlowState.StartOrder -> {
                handleOrderRequest(event)
            }
            is PurchaseFlowState.GetThumbnailMetrics -> activity?.let { activity ->
                event.callback(activity, DisplayUtils.dpToPx(174))
            }
            else -> {}
        }
    }

    /**
     * A null bitmap leaves the view untouched and its card hidden. A bitmap caps the layout
     * height, e.g. a layout height of 300px with a 200px bitmap becomes 200px, while a smaller
     * layout height stays. The parent must be a CardView or the cast throws; that card is then
     * made visible.
     */
    private fun ImageView.setImageIfPresent(image: Bitmap?) {
        if (image == null) return
        setImageBitmap(image)
        if (layoutParams.height > image.height) {
            layoutParams.height = image.height
        }

        ((parent) as CardView).visibility = View.VISIBLE
    }

    /**
     * Takes the PendingIntent stored under "BUY_INTENT" and returns silently if it is missing. The
     * intent sender starts with the event's request code, an empty fill-in Intent and zero flags;
     * the result comes back through onActivityResult into the view model.
     */
    private fun startBuyIntent(event: PurchaseFlowState.Purchase) {
        val buyIntent = event.bundle.getParcelable<PendingIntent>("BUY_INTENT") ?: return
        activity?.apply {
            startIntentSenderForResult(
                buyIntent.intentSender,
                event.requestCode,
                Intent(),
                0,
                0,
                0
            )
        }
    }

    /**
     * Binds the featured UI only when the view model can resolve a current product from the
     * payload.
     */
    private fun bindFeaturedProduct(payload: PaymentData) {
        viewModel.currentProductFrom(payload)?.let(this::bindFeaturedProductUi)
    }

    /**
     * Each account screen maps to a different themeHolder push call, all passing the args and
     * request code so the result returns through onActivityResult. activityRouter!! throws if no
     * router is set; unknown screens are ignored.
     */
    private fun handleAccountAction(action: PurchaseFlowState.OpenScreen) {
        when (action.screen) {
            PurchaseFlowState.AccountScreen.RegisterAccount -> {
                AppContainer.peekInstance().themeHolder.pushReplacingWithResult(
                    activityRouter!!,
                    action.args,
                    action.requestCode
                )
            }
            PurchaseFlowState.AccountScreen.AuthorizeAccount -> {
                AppContainer.peekInstance().themeHolder.pushWithBundleAndResult(
                    activityRouter!!,
                    action.args,
                    action.requestCode
                )
            }
            PurchaseFlowState.AccountScreen.Confirmation -> {
                AppContainer.peekInstance().themeHolder.pushWithNullableResult(
                    activityRouter!!,
                    action.args,
                    action.requestCode
                )
            }
            else -> {}
        }
    }

    /**
     * Shows the toolbar title with the given string resource and sets a fixed background color on
     * the toolbar.
     */
    private fun showHeader(view: View, titleRes: Int) {
        view.findViewById<TextView>(ViewIds.toolbar_title).visibility = View.VISIBLE
        view.findViewById<TextView>(ViewIds.toolbar_title).setText(titleRes)
        view.findViewById<Toolbar>(ViewIds.toolbar).setBackgroundColor(
            0x54000000
        )
    }

    /**
     * Shows the service chooser with every service from the request and hands the chosen one to
     * the request's callback; skipped when the activity is gone.
     */
    private fun startAccountRequest(request: PurchaseFlowState.SelectService) {
        if (isActivityGone()) return
        ServiceChooserDialog.showServiceChooser(
            activity!!, request.allServices
        ) {
            request.callback(it)
        }
    }

    /**
     * Closes any open dialog first, so only one trial dialog exists. The variable is declared
     * before it is assigned so the listener lambdas can capture it and check that it is still
     * purchaseDialog. Success confirms the purchase and closes the dialog, the billing listener
     * opens the subscription screen and keeps it open, and cancel only closes it.
     */
    private fun startPurchaseDialog() {
        dismissPurchaseDialog()
        var dialog: PremiumTrialController? = null
        dialog = PremiumTrialController(activity).setSuccessListener {
            if (dialog == purchaseDialog) {
                viewModel.confirmPurchase()
                dismissPurchaseDialog()
            }
        }.setBillingListener {
            if (dialog == purchaseDialog) {
                viewModel.openSubscriptionScreen()
            }
        }.setCancelListener {
            if (dialog == purchaseDialog) {
                dismissPurchaseDialog()
            }
        }.start()

        purchaseDialog = dialog
    }

    /**
     * Shows a confirm dialog wired to the event's callback; the trailing lambda finishes the
     * controller with result code 0. Skipped when the activity is gone.
     */
    private fun handleSignInRequest(event: PurchaseFlowState.ShowNetworkError) {
        if (isActivityGone()) return
        ConfirmDialog.showConfirmDialog(
            activity!!,
            event.callback
        ) {
            setResultAndFinish(0, null)
        }
    }

    /**
     * Returns without starting the order when mainHost is null. Otherwise it reuses or creates the
     * order helper; its listener reports success to the event's completion and then drops the
     * helper.
     */
    private fun handleOrderRequest(event: PurchaseFlowState.StartOrder) {
        event.startOrder(
            (mainHost ?: return).let(this::getOrderHelper).setListener { isSuccess ->
                event.completion(isSuccess)
                orderHelper = null
            }
        )
    }

    /**
     * Starts the view model with the controller args, which hold the keys written by create, then
     * registers the observers.
     */
    private fun initViewModel() {
        viewModel.start(args)

        observeViewModel()
    }

    /**
     * Adjusts the payment-options layout: it hides the close button, sets the options title, sets
     * text sizes in sp and applies top margins in dp.
     */
    private fun applyCompactLayout(view: View) {
        with(view) {
            findViewById<MaterialButton>(ViewIds.close_button).visibility = View.GONE
            showHeader(this, StringIds.payment_options_title)

            findViewById<TextView>(ViewIds.featured_title).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)

            findViewById<TextView>(ViewIds.second_benefit_details).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)

            listOf(
                findViewById<TextView>(ViewIds.first_benefit_text),
                findViewById<TextView>(ViewIds.second_benefit_text),
                findViewById<TextView>(ViewIds.third_benefit_text)
            ).forEach {
                it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)

                // The second benefit text keeps its own gravity while its details line is visible;
                // every other benefit text is centered vertically. The cast assumes LinearLayout
                // params.
                if (!(it == findViewById<TextView>(ViewIds.second_benefit_text) && findViewById<TextView>(ViewIds.second_benefit_details).visibility != View.GONE)) {
                    (it.layoutParams as (LinearLayout.LayoutParams)).gravity = Gravity.CENTER_VERTICAL
                }
            }

            listOf(
                findViewById<ImageView>(ViewIds.first_benefit_icon),
                findViewById<ImageView>(ViewIds.second_benefit_icon),
                findViewById<ImageView>(ViewIds.third_benefit_icon)
            ).forEach {
                (it.layoutParams as (ViewGroup.MarginLayoutParams)).topMargin = DisplayUtils.dpToPx(2)
            }

            listOf(
                findViewById<View>(ViewIds.first_benefit_row),
                findViewById<View>(ViewIds.second_benefit_row),
                findViewById<View>(ViewIds.third_benefit_row),
                findViewById<View>(ViewIds.buy_button)
            ).forEach {
                (it.layoutParams as (ViewGroup.MarginLayoutParams)).topMargin = DisplayUtils.dpToPx(16)
            }

            (findViewById<TextView>(ViewIds.featured_title).layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                DisplayUtils.dpToPx(16)
        }
    }

    /**
     * Binds the terms and the featured buy button. When a trial is available, the button shows a
     * fixed featured text. Otherwise it shows the string resource given by term.periodCount,
     * formatted with the product price.
     */
    private fun bindFeaturedActions(view: View, featuredProduct: BillingProduct) {
        bindTermsText(view)

        val twoCopiesMode = viewModel.isTrialAvailable()
        view.findViewById<MaterialButton>(ViewIds.buy_button)
            .apply {
                visibility = View.VISIBLE
                text = if (twoCopiesMode) {
                    resources?.getString(StringIds.featured_button_text)
                } else {
                    resources?.getString(
                        featuredProduct.term.periodCount,
                        featuredProduct.price
                    )
                }

                // An IapProductOffer starts an IAP purchase with true as the last argument
                // (product rows pass false); any other product goes through onFeaturedClicked.
                setOnClickListener {
                    if (featuredProduct is IapProductOffer) {
                        viewModel.startIapPurchase(
                            activity!!,
                            featuredProduct.iapProduct,
                            true
                        )
                    } else {
                        viewModel.onFeaturedClicked()
                    }
                }
            }

        // With no issue the close button is INVISIBLE, so it keeps its layout space;
        // issueAvailableData can later switch it between VISIBLE and GONE.
        view.findViewById<MaterialButton>(ViewIds.close_button).apply {
            visibility = if (!viewModel.hasIssue()) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }

            setOnClickListener { finishCancelled() }
        }
    }

    /**
     * Used when IAP is disabled: shows the product id, its description and price, and hides the
     * image. Tapping the row or the price starts an IAP purchase with false.
     */
    private fun bindGoogleProductInfo(
        holder: ProductViewHolder,
        product: IapProduct
    ) {
        holder.titleView.text = product.productId
        holder.descriptionView.run {
            text = product.productDetails.description
            visibility = View.VISIBLE
        }
        holder.priceView.run {
            text = product.formattedPrice
            visibility = View.VISIBLE
        }
        holder.imageView?.visibility = View.GONE

        holder.view.setOnClickListener {
            viewModel.startIapPurchase(
                activity!!,
                product,
                false
            )
        }
        holder.priceView.setOnClickListener {
            viewModel.startIapPurchase(
                activity!!,
                product,
                false
            )
        }
    }

    /**
     * Used when IAP is enabled: the title is the fixed buy_single_issue string, the product id
     * shows as description only when single is true, and the image is shown.
     */
    private fun bindIapPromo(
        holder: ProductViewHolder,
        product: IapProduct,
        single: Boolean
    ) {
        holder.titleView.setText(StringIds.buy_single_issue)
        if (single) {
            holder.descriptionView.run {
                text = product.productId
                visibility = View.VISIBLE
            }
        }
        holder.priceView.run {
            text = product.formattedPrice
            visibility = View.VISIBLE
        }
        holder.imageView?.visibility = View.VISIBLE

        holder.view.setOnClickListener {
            viewModel.startIapPurchase(
                activity!!,
                product,
                false
            )
        }
        holder.priceView.setOnClickListener {
            viewModel.startIapPurchase(
                activity!!,
                product,
                false
            )
        }
    }

    /**
     * Parses the HTML terms string, strips link underlines, makes links clickable through the
     * movement method and sets their color.
     */
    private fun bindTermsText(view: View) {
        view.findViewById<TextView>(ViewIds.terms_text).apply {
            @Suppress("DEPRECATION")
            val terms = Html.fromHtml(
                AppContainer.peekInstance().appContext
                    .getString(StringIds.payment_terms)
            )
            text = URLSpanNoUnderline.removeUnderlines(terms as Spannable)
            movementMethod = LinkMethodProvider.create(context)
            setLinkTextColor(
                AppContainer.peekInstance().appContext.resources.getColorStateList(
                    ColorIds.resId
                )
            )
        }

        // The terms button may be absent from the layout, hence the safe call. It is visible only
        // when IAP is disabled, and tapping it shows the payment options.
        view.findViewById<TextView>(ViewIds.terms_button)?.run {
            visibility = if (!viewModel.isIapEnabled()) {
                View.VISIBLE
            } else {
                View.GONE
            }

            @Suppress("DEPRECATION")
            text = Html.fromHtml(getStringRes(StringIds.terms_button_text))
            setOnClickListener { viewModel.showPaymentOptions() }
        }
    }

    /**
     * When a trial is available, it fills the second benefit text and an HTML details line from
     * the product's templates, and tapping the details calls onFeaturedClicked. Otherwise it sets
     * a plain title and clears and hides the details. For payment options, handleContentType runs
     * this before bindData, so applyCompactLayout sees this visibility when choosing gravity.
     */
    private fun bindFeaturedHeader(view: View, featuredProduct: BillingProduct) {
        val twoCopiesMode = viewModel.isTrialAvailable()
        if (twoCopiesMode) {
            view.findViewById<TextView>(ViewIds.second_benefit_text)?.run {
                text = featuredProduct.formatTemplate(
                    resources.getString(StringIds.featured_title_format)
                )
            }

            view.findViewById<TextView>(ViewIds.second_benefit_details)?.run {
                val terms = Html.fromHtml(
                    featuredProduct.formatTemplate(
                        resources.getString(StringIds.featured_details_format)
                    )
                )

                @Suppress("DEPRECATION")
                text = URLSpanNoUnderline.removeUnderlines(terms as Spannable)
                setLinkTextColor(
                    AppContainer.peekInstance().appContext.resources.getColorStateList(
                        ColorIds.resId
                    )
                )
                setOnClickListener {
                    viewModel.onFeaturedClicked()
                }

                visibility = View.VISIBLE
            }
        } else {
            view.findViewById<TextView>(ViewIds.second_benefit_text).text = resources?.getString(StringIds.featured_title_text)
            view.findViewById<TextView>(ViewIds.second_benefit_details).text = ""
            view.findViewById<TextView>(ViewIds.second_benefit_details).visibility = View.GONE
        }
    }

    /**
     * Runs the action with dialog_content layout animations turned off and then puts back the
     * previous transition.
     */
    private fun View.withLayoutTransition(action: () -> Unit) {
        val layoutTransition = suspendLayoutTransition(this)
        action()
        restoreLayoutTransition(this, layoutTransition)
    }

    /**
     * Sets the navigation icon; a tap on it is handed to the activity's back press.
     */
    private fun setupToolbar(view: View) {
        view.findViewById<Toolbar>(ViewIds.toolbar).run {
            setNavigationIcon(DrawableIds.resId)
            setNavigationOnClickListener { activity?.onBackPressed() }
        }
    }

    /**
     * Inflates a Google product row and binds it as an IAP promo when IAP is enabled, or as plain
     * product info otherwise.
     */
    private fun createGoogleProductView(
        container: ViewGroup,
        product: IapProduct,
        single: Boolean
    ): ProductViewHolder {
        return ProductViewHolder(
            LayoutInflater.from(container.context)
                .inflate(LayoutIds.payment_product_info_google, container, false)
        ).also {
            if (viewModel.isIapEnabled()) {
                bindIapPromo(it, product, single)
            } else {
                bindGoogleProductInfo(it, product)
            }
        }
    }

    /**
     * Registers every observer with the controller as lifecycle owner.
     */
    private fun observeViewModel() {
        viewModel.contentType().observe(this, {
            // A content type is handled only when payment data is already loaded; if either value
            // is null the change is ignored.
            val payload = viewModel.paymentData().value?.data

            if (payload != null && it != null) {
                handleContentType(it, payload)
            }
        })
        viewModel.navigation().observe(this, Observer {
            handleEvent(it)
        })
        viewModel.loadingLiveData().observe(this, Observer {
            // A null loading value counts as not loading.
            setLoadingVisible(it == true)
        })
        viewModel.previewBitmap().observe(this, Observer {
            setFeaturedImage(it)
        })
        // The close button follows issue availability, switching between VISIBLE and GONE.
        viewModel.issueAvailableData.observe(this, Observer {
            view?.findViewById<MaterialButton>(ViewIds.close_button)?.run {
                visibility = if (it) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        })

        // EmptyState shows the progress dialog. Success finishes with 1024, the same value create
        // stores under "requestForResult". An error shows a long toast and keeps the screen open.
        viewModel.orderStateData.observe(this, Observer {
            when (it) {
                EmptyState -> showProgressDialog()
                is SuccessResult<*> -> {
                    dismissProgressDialog()
                    setResultAndFinish(1024, null)
                }

                is ErrorResult<*> -> {
                    dismissProgressDialog()
                    Toast.makeText(
                        activity,
                        AppContainer.peekInstance()
                            .appContext
                            .getString(StringIds.payment_error),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
    }

    /**
     * Adds the hotspot row only when the hotspots feature flag is on.
     */
    private fun addHotspotIfEnabled(container: ViewGroup) {
        if (AppContainer.peekInstance().coreServices.featureFlags.isHotspotsEnable) {
            container.addView(createHotspotView(container))
        }
    }

    /**
     * Reuses the login item layout with hotspot text, shows the hotspot icon and opens settings on
     * tap; activityRouter!! throws if no router is set.
     */
    private fun createHotspotView(container: ViewGroup): View {
        return LayoutInflater.from(container.context)
            .inflate(LayoutIds.payment_login_item, container, false).also {
                it.run {
                    val loginButton = findViewById<TextView>(ViewIds.login_button)
                    loginButton.setText(StringIds.hotspot_login)
                    loginButton.setOnClickListener {
                        AppContainer.peekInstance().themeHolder.openSettings(activityRouter!!)
                    }
                    findViewById<View>(ViewIds.hotspot_icon).visibility = View.VISIBLE
                }
            }
    }

    /**
     * Fills a subscription row with name and price. A description (built from the issue schedule)
     * and a duration subtitle appear only when a schedule exists and the product is featured.
     * Tapping the row or the price starts a purchase of that bundle.
     */
    private fun createSubscriptionView(
        container: ViewGroup,
        product: BundleProduct
    ): ProductViewHolder {
        return ProductViewHolder(
            LayoutInflater.from(container.context)
                .inflate(LayoutIds.payment_product_info_subscription, container, false)
        ).also {
            it.titleView.text = product.name
            it.priceView.run {
                text = product.price
                visibility = View.VISIBLE
            }

            viewModel.issueSchedule()?.let { schedule ->
                if (product.isFeatured()) {
                    val scheduleTitle = schedule.toString(container.context)
                    it.descriptionView.run {
                        text = container.resources.getString(
                            StringIds.go_premium_issue_subscription_details_format,
                            scheduleTitle
                        )
                        visibility = View.VISIBLE
                    }

                    it.subtitleView?.run {
                        text = formatBundleDuration(product)
                    }
                }
            }
            it.view.setOnClickListener {
                viewModel.startPurchase(
                    activity!!,
                    product
                )
            }
            it.priceView.setOnClickListener {
                viewModel.startPurchase(
                    activity!!,
                    product
                )
            }
        }
    }

    /**
     * Removes the dialog_content transition and returns the old one; callers must pass it to
     * restoreLayoutTransition afterwards, or animations stay off.
     */
    private fun suspendLayoutTransition(view: View): LayoutTransition? {
        val dialogContainer = view.findViewById<LinearLayout>(ViewIds.dialog_content)
        val previous = dialogContainer.layoutTransition
        dialogContainer.layoutTransition = null
        return previous
    }

    private fun restoreLayoutTransition(
        view: View,
        previous: LayoutTransition?
    ) {
        val dialogContainer = view.findViewById<LinearLayout>(ViewIds.dialog_content)
        dialogContainer.layoutTransition = previous
    }

    /**
     * Shows or hides the dialog content while another controller is pushed over this one.
     */
    private fun setPaymentModeActive(active: Boolean) {
        setDialogContentVisible(active)
    }

    /**
     * Creates the helper from the given host on first use. Later calls return the same helper,
     * even for another host, until the order listener resets it.
     */
    private fun getOrderHelper(host: BaseActivity): IssueOpenRequest {
        if (orderHelper == null) {
            orderHelper =
                AppContainer.peekInstance().createArticleController(host)
        }

        return orderHelper!!
    }

    /**
     * Inflating this row also sets the view model's auto-purchase flag to process; tapping the
     * button opens authorization.
     */
    private fun createSignInView(container: ViewGroup, process: Boolean): View {
        return LayoutInflater.from(container.context)
            .inflate(LayoutIds.payment_login_item, container, false).also {
                it.run {
                    val loginButton = findViewById<TextView>(ViewIds.login_button)
                    viewModel.setAutoPurchase(process)
                    loginButton.setText(StringIds.sign_in)
                    loginButton.setOnClickListener {
                        viewModel.openAuthorization()
                    }
                }
            }
    }

    /**
     * Does nothing when IAP is disabled; otherwise it adds one subscription row per bundle
     * product, in list order.
     */
    private fun bindSubscriptions(
        data: PaymentData,
        container: ViewGroup
    ) {
        if (!viewModel.isIapEnabled()) {
            return
        }
        with(data.getIssuesResponse) {
            for (product in bundleProducts) {
                container.apply {
                    addView(createSubscriptionView(this, product).view)
                }
            }
        }
    }

    /**
     * Builds the layout for the given step. Landing clears the product rows and adds only the
     * sign-in row, with auto-purchase taken from "process_after_sign_in" (default false), then
     * binds the featured product. Every step ends by refreshing the dialog layout and telling the
     * view model the step was shown.
     */
    private fun handleContentType(contentType: PurchaseStep, data: PaymentData) {
        when (contentType) {
            PurchaseStep.PaymentOptions -> {
                bindFeaturedProduct(data)
                bindData(data)
            }
            PurchaseStep.Landing -> {
                view?.apply {
                    with(findViewById<ViewGroup>(ViewIds.products_view)) {
                        removeAllViews()
                        addSignInIfNeeded(
                            this,
                            args.getBoolean(
                                "process_after_sign_in",
                                false
                            )
                        )
                    }
                }
                bindFeaturedProduct(data)
            }
            PurchaseStep.SingleIssue -> {
                showSingleIssue(data)
            }
        }
        refreshDialogLayout()
        viewModel.onContentTypeShown(contentType)
    }

    /**
     * Fills the only-option row with the issue title, its formatted date and the price; a tap on
     * the row or the price calls onBuyClicked.
     */
    private fun createSingleOnlyOptionView(
        container: ViewGroup,
        payload: PaymentData
    ): ProductViewHolder {
        return ProductViewHolder(
            LayoutInflater.from(container.context)
                .inflate(LayoutIds.payment_product_info_single_onlyoption, container, false)
        ).also {
            it.descriptionView.text = payload.getIssuesResponse.issueTitle
            it.descriptionView.visibility = View.VISIBLE
            it.subtitleView?.run {
                text = viewModel.formatIssueDate(
                    payload
                        .getIssuesResponse.date
                )
            }
            it.subtitleView?.visibility = View.VISIBLE
            it.priceView.text = payload.getIssuesResponse.priceFormatted
            it.priceView.visibility = View.VISIBLE
            it.view.setOnClickListener { viewModel.onBuyClicked() }
            it.priceView.setOnClickListener { viewModel.onBuyClicked() }
        }
    }

    /**
     * Does nothing when the view is detached; the single-issue bind runs without layout
     * animations.
     */
    private fun showSingleIssue(data: PaymentData) {
        view?.let {
            it.withLayoutTransition {
                bindSingleIssue(it, data)
            }
        }
    }

    /**
     * Registered only on tablets and acts only while attached. A push whose outgoing controller
     * has this as base controller hides the content, and a pop back to a controller whose base is
     * this shows it again.
     */
    override fun onChangeStarted(
        to: Controller?,
        from: Controller?,
        isPush: Boolean,
        container: ViewGroup,
        handler: ControllerChangeHandler
    ) {
        if (isAttached) {
            if (isPush && from is BaseController && from.getBaseController() === this) {
                setPaymentModeActive(false)
            } else if (!isPush && to is BaseController && to.getBaseController() === this) {
                setPaymentModeActive(true)
            }
        }
    }

    /**
     * Required by the listener interface; nothing needs to happen once a change completes.
     */
    override fun onChangeCompleted(
        to: Controller?,
        from: Controller?,
        isPush: Boolean,
        container: ViewGroup,
        handler: ControllerChangeHandler
    ) {
    }

    /**
     * Injection has to come first because initViewModel uses the lateinit viewModel. The view
     * model is started again each time the view is created.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        ComponentProvider.component.inject(this)

        val root = inflater.inflate(
            LayoutIds.payment_controller, container,
            false
        )
        setupToolbar(root)
        initViewModel()
        refreshDialogLayout()
        return root
    }

    /**
     * Disposes an open trial dialog together with the view, so it does not outlive the layout.
     */
    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        dismissPurchaseDialog()
    }

    /**
     * Adding the change listener on tablets is paired with its removal in onDetach.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)

        if (DisplayUtils.isTablet()) {
            activityRouter?.addChangeListener(this)
        }
    }

    /**
     * Forwards results (billing and account screens) to the view model, but only once injection
     * has happened.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (this::viewModel.isInitialized) {
            viewModel.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Removes the listener added in onAttach, so a detached controller stops toggling its content.
     */
    override fun onDetach(view: View) {
        super.onDetach(view)
        if (DisplayUtils.isTablet()) {
            activityRouter?.removeChangeListener(this)
        }
    }

    /**
     * Shows either the progress view or the dialog content, never both; does nothing when the view
     * is detached.
     */
    fun setLoadingVisible(loading: Boolean) {
        val view = view
        if (view != null) {
            view.findViewById<View>(ViewIds.progress_view).visibility = if (loading) {
                View.VISIBLE
            } else {
                View.GONE
            }
            view.findViewById<LinearLayout>(ViewIds.dialog_content).visibility = if (loading) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }

    /**
     * Applies the compact layout before rebuilding the product rows; does nothing when the view is
     * detached.
     */
    fun bindData(data: PaymentData) {
        val view = view
        if (view != null) {
            applyCompactLayout(view)
            bindProducts(view, data)
        }
    }

    /**
     * Width is always the default dimension; height is the larger of that default and content plus
     * toolbar. E.g. with a default of 600, content 450 and toolbar 56 give 506, so 600 is used;
     * content 700 gives 756.
     */
    override fun onPointSelected(availableHeight: Int, outSize: Point) {
        val view = view ?: return
        val dialogContainer = view.findViewById<LinearLayout>(ViewIds.dialog_content)
        val defaultSize = view.resources.getDimensionPixelOffset(DimenIds.resId)
        val calculatedHeight = dialogContainer.height +
            view.findViewById<Toolbar>(ViewIds.toolbar).height
        outSize.x = defaultSize
        outSize.y = max(defaultSize, calculatedHeight)
    }

    fun bindFeaturedProductUi(featuredProduct: BillingProduct) {
        view?.run {
            // The first bind is applied without layout animations.
            val wasShown = featuredShown
            // After the first bind, takeUnless yields null, so previous stays null and the
            // transition is left alone.
            val previous: LayoutTransition? = this.takeUnless { wasShown }?.let {
                suspendLayoutTransition(this)
            }

            bindFeaturedHeader(this, featuredProduct)
            bindFeaturedActions(this, featuredProduct)

            featuredShown = true
            if (!wasShown) {
                restoreLayoutTransition(this, previous)
            }
        }
    }

    /**
     * Builds the controller and writes the keys the view model reads into the given bundle; with a
     * null bundle no keys are written.
     */
    companion object {
        fun create(args: Bundle?): BaseController {
            // "is_long" selects Landing, otherwise PaymentOptions, stored by ordinal.
            args?.let {
                it.putInt(
                    "PaymentViewModelContentTypeKey",
                    if (args.getBoolean("is_long")) {
                        PurchaseStep.Landing
                    } else {
                        PurchaseStep.PaymentOptions
                    }
                        .ordinal
                )

                val info = args.getParcelable<NewspaperInfo>(
                    "newspaper_info"
                )

                if (info != null) {
                    // The schedule key holds the frequency ordinal, or -1 when frequency is null;
                    // it is absent when there is no newspaper_info.
                    it.putInt("PaymentViewModelIssueScheduleKey", (info.frequency?.ordinal ?: -1))
                }

                it.putInt("requestForResult", 1024)
            }

            return PaymentController(args)
        }
    }
}
