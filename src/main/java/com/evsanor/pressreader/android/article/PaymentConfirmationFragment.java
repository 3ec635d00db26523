/*
 * Shows a payment confirmation dialog for one purchase chosen by the launch arguments and
 * completes it. The selection is checked in a fixed precedence of subscription, bundle product,
 * newspaper bundle, bundle, then single issue, and that order decides what bindDetails shows,
 * which purchase startPurchase makes and what refreshPaymentOptions reloads. The purchase controls
 * act only once billing info with a card number exists, and editing billing returns through
 * onActivityResult, which reloads the details. On success the wrapper's content is swapped for a
 * success layout. All network work goes into localDisposables, which onDestroy disposes together
 * with any running issue purchase task.
 */
package com.evsanor.pressreader.android.article;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.DimenIds;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.LayoutIds;
import com.evsanor.pressreader.android.PluralIds;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.BundlePurchaser;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.catalog.bundles.Bundle;
import com.evsanor.pressreader.android.core.catalog.bundles.BundleResponse;
import com.evsanor.pressreader.android.core.catalog.bundles.NewspaperBundleInfo;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.SubscriptionApi;
import com.evsanor.pressreader.android.core.net.repository.IssueRepository;
import com.evsanor.pressreader.android.core.net.repository.SubscriptionRepository;
import com.evsanor.pressreader.android.core.purchase.BundleProduct;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.di.ServiceHolder;
import com.evsanor.pressreader.android.mylibrary.IssueOpenRequest;
import com.evsanor.pressreader.android.registration.BillingInfoUiData;
import com.evsanor.pressreader.android.registration.RegistrationConfig;
import com.evsanor.pressreader.android.registration.Subscription;
import com.evsanor.pressreader.android.util.date.DateParser;
import com.evsanor.pressreader.android.util.Values;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;

public class PaymentConfirmationFragment
        extends BaseController
        implements PointCallback {
    private Service service;
    /**
     * The selection fields are read from the arguments in initViews, and only the highest one in
     * precedence is used; selectedNewspaperBundle is always used together with selectedBundle.
     */
    private Subscription selectedSubscription;
    private BundleProduct selectedBundleProduct;
    private GetIssuesResponse issuesResponse;
    private Bundle selectedBundle;
    private NewspaperBundleInfo selectedNewspaperBundle;
    private BillingInfoUiData billingInfo;
    /**
     * Held so that onDestroy can dispose a running single-issue purchase.
     */
    private IssueOpenRequest purchaseTask;
    private View actionRow;
    private TextView priceView;
    /**
     * Shared by every request started here; once it is disposed in onDestroy, anything added to it
     * later is disposed immediately.
     */
    private CompositeDisposable localDisposables = new CompositeDisposable();

    IssueRepository issueApi;
    SubscriptionRepository bundleApi;

    /**
     * Replaced by each bundle purchase and cleared when that purchase's result arrives.
     */
    private BundlePurchaser purchaseRequest;

    /**
     * Captured from priceView before any recoloring, so bindPaymentInfo can restore it.
     */
    private int defaultTextColor;

    /**
     * The FrameLayout wrapper whose single child is either the confirmation layout or the success
     * layout.
     */
    private ViewGroup container;

    public PaymentConfirmationFragment(android.os.Bundle args) {
        super(args);
    }

    /**
     * Replaces the selected subscription with the first one in the refreshed list that has the
     * same name, then rebinds the details; if none matches, the selection stays as it was.
     */
    private void refreshSubscription(Subscription subscription, List subscriptions) {
        Iterator iterator = subscriptions.iterator();

        while (true) {
            Subscription cSubscription;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                Object next = iterator.next();
                cSubscription = (Subscription) next;
            } while (!cSubscription.getName().equals(subscription.getName()));

            selectedSubscription = cSubscription;
            bindDetails(container, false);
            break;
        }
    }

    private void onPurchaseClicked(View view) {
        startPurchase();
    }

    /**
     * Picks the purchase by precedence: a subscription change, a bundle product, a newspaper
     * bundle within selectedBundle, a plain bundle, or else a single issue through
     * startNewPurchase.
     */
    private void startPurchase() {
        if (selectedSubscription != null) {
            subscribe(selectedSubscription);
            return;
        }

        if (selectedBundleProduct != null) {
            purchaseIssue(selectedBundleProduct.getProductId(), selectedBundleProduct.getPriceValue(), selectedBundleProduct.getCurrencySymbol(), null, null, selectedBundleProduct.isFeatured());
            return;
        }

        if (selectedNewspaperBundle != null) {
            // The issue date is passed only for bundles sold as a prepaid issue date list; the
            // bundle's quantity value goes in the product id position and the newspaper bundle's
            // amount serves as the price.
            Date d = selectedBundle.isPrepaidIssueDateList() ? selectedNewspaperBundle.getIssueDate() : null;
            purchaseIssue(selectedBundle.getQuantityValue(), selectedNewspaperBundle.getAmount(), selectedBundle.getPriceLabel(), selectedNewspaperBundle.getCid(), d, selectedBundle.isActive());
            return;
        }

        if (selectedBundle != null) {
            purchaseIssue(selectedBundle.getQuantityValue(), selectedBundle.getPrice(), selectedBundle.getPriceLabel(), null, null, selectedBundle.isActive());
            return;
        }

        startNewPurchase();
    }

    /**
     * Starts a fresh BundlePurchaser with this fragment as callback and localDisposables for its
     * work, so destroying the fragment disposes it; errors are routed through ErrorResultAdapter.
     */
    private void purchaseIssue(int productId, double price, String currency, String cid, Date issueDate, boolean active) {
        purchaseRequest = new BundlePurchaser(service, this, localDisposables);

        ErrorResultAdapter adapter = new ErrorResultAdapter(this);

        purchaseRequest.purchase(getActivity(), productId, price, currency, cid, issueDate, active, adapter);
    }

    /**
     * Buys a single issue through an article controller configured from issuesResponse; its result
     * arrives in onPurchaseComplete.
     */
    private void startNewPurchase() {
        BaseActivity activity = (BaseActivity) getActivity();
        purchaseTask = AppContainer.peekInstance().createArticleController(activity)
                .setCid(issuesResponse.getCid())
                .setDate(issuesResponse.getDate())
                .setService(service)
                .setReadOnly(issuesResponse.isReadOnly())
                .setFullscreen(issuesResponse.isCacheable())
                .setAutoDownload(true)
                .setInteractive(issuesResponse.isSponsored())
                .setListener(success -> onPurchaseComplete(success));
        purchaseTask.start();
    }

    private void subscribe(final Subscription subscription) {
        // The progress dialog is dismissed by both the success callback and the error callback.
        showProgressDialog(null, true);

        Disposable disposable = SubscriptionApi
                .changeSubscription(getActivity(), service, subscription.getName(), null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    onSubscriptionUpdated(subscription);
                }, error -> {
                    onSubscriptionError(error);
                });

        localDisposables.add(disposable);
    }

    private void showSuccessView() {
        // Inflating with container as parent only supplies layout params. The old content is
        // removed before the success layout is added, so views such as actionRow and priceView are
        // no longer part of the shown screen.
        View layout = LayoutInflater.from(container.getContext()).inflate(LayoutIds.payment_success, container, false);
        container.removeAllViews();

        container.addView(layout);
        layout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        layout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        initConfirmationViews(layout);
    }

    /**
     * Rebinds the billing text, then reloads whichever selection applies: subscriptions by name, a
     * bundle product by id, or otherwise the issue response.
     */
    private void refreshPaymentOptions() {
        View root = getView();

        bindPaymentInfo(root);

        if (selectedSubscription != null) {
            fetchSubscriptions(selectedSubscription);
        } else if (selectedBundleProduct != null) {
            fetchBundleProduct(selectedBundleProduct);
        } else {
            fetchIssues();
        }
    }

    /**
     * Makes the same issue request as fetchIssues on the io scheduler and delivers the result on
     * the main thread, where the refreshed product is looked up.
     */
    private void fetchBundleProduct(BundleProduct product) {
        localDisposables.add(issueApi
                .getIssues(
                        issuesResponse.getCid(),
                        issuesResponse.getDate(),
                        issuesResponse.isReadOnly(),
                        issuesResponse.getService(),
                        null, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((resource, error) -> {
                    onBundleProductLoaded(product, resource, error);
                }));
    }

    /**
     * The result or the error arrives on the main thread, and onIssuesLoaded ignores a null
     * result.
     */
    private void fetchIssues() {
        localDisposables.add(issueApi
                .getIssues(
                        issuesResponse.getCid(),
                        issuesResponse.getDate(),
                        issuesResponse.isReadOnly(),
                        issuesResponse.getService(),
                        null, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((resource, error) -> {
                    onIssuesLoaded(resource, error);
                }));
    }

    private void fetchSubscriptions(Subscription subscription) {
        localDisposables.add(bundleApi
                .getSubscriptions(service, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((subscriptionList) -> {
                    refreshSubscription(subscription, subscriptionList);
                }, (error) -> {
                }));
    }

    private void bindPaymentInfo(View root) {
        String bodyText = getStringRes(StringIds.add_billing_info);

        // Card info counts as added only when billingInfo exists and its card number entry is
        // non-empty; in that case the summary replaces the prompt and the header gets a purchase
        // action.
        boolean isCardbillingInfoAdded = billingInfo != null &&
                !Values.isEmpty(billingInfo.values.get(ViewIds.billing_card_number));
        if (isCardbillingInfoAdded) {
            bodyText = buildBillingSummary();
        }

        if (isCardbillingInfoAdded) {
            setupSecondaryButton();
        }

        priceView.setText(bodyText);
        // The drawables are cleared first, and the arrow is attached again after tinting.
        priceView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        Drawable arrow = androidx.core.graphics.drawable.DrawableCompat.wrap(getResources().getDrawable(DrawableIds.ic_arrow));

        // Without card info the prompt and the arrow use the accent color; otherwise both go back
        // to the captured default text color.
        if (!isCardbillingInfoAdded) {
            int selectedColor = getResources().getColor(ColorIds.accent);

            priceView.setTextColor(selectedColor);
            androidx.core.graphics.drawable.DrawableCompat.setTintList(arrow, ColorStateList.valueOf(selectedColor));
        } else {
            priceView.setTextColor(defaultTextColor);
            androidx.core.graphics.drawable.DrawableCompat.setTint(arrow, defaultTextColor);
            androidx.core.graphics.drawable.DrawableCompat.setTintList(arrow, ColorStateList.valueOf(defaultTextColor));
        }

        priceView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);

        actionRow.setOnClickListener(this::onPurchaseClicked);
        // The row starts a purchase only when card info exists, while the text view itself opens
        // billing editing.
        actionRow.setEnabled(isCardbillingInfoAdded);

        DialogControllerKt.refreshDialogLayout(this);
    }

    /**
     * Order matters here: the selections are read before bindDetails, priceView must be found
     * before its default color is captured, and that color must exist before bindPaymentInfo uses
     * it.
     */
    private void initViews(View view) {
        AppContainer.peekInstance().getPermissionsAdapter().trackScreen("/pressreader/payment/confirmation");

        initHeader(view, getStringRes(StringIds.payment_confirmation_title));

        service = getArgs().getParcelable("extra_service");
        selectedSubscription = getArgs().getParcelable("selected_subscription");
        selectedBundleProduct = getArgs().getParcelable("selected_bundle_product");
        issuesResponse = getArgs().getParcelable("get_issues_response");
        selectedBundle = getArgs().getParcelable("selected_bundle");
        selectedNewspaperBundle = getArgs().getParcelable("selected_newspaper_bundle");

        // A missing service falls back to the one in the issue response.
        if (service == null && issuesResponse != null) {
            service = issuesResponse.getService();
        }

        // Only this call passes true, so the purchase type is reported to analytics once per
        // screen build.
        bindDetails(view, true);

        billingInfo = getArgs().getParcelable("billing_info");

        actionRow = view.findViewById(ViewIds.payment_method_row);
        priceView = view.findViewById(ViewIds.payment_method_text);

        defaultTextColor = priceView.getTextColors().getDefaultColor();

        bindPaymentInfo(view);

        priceView.setOnClickListener(this::openBillingEdit);

        DialogControllerKt.refreshDialogLayout(this);
    }

    /**
     * Fills the success layout. It expects billingInfo with a card number, which the purchase row
     * and the header action require before they act.
     */
    private void initConfirmationViews(View view) {
        initHeader(view, getStringRes(StringIds.payment_success_title));

        TextView dateText = view.findViewById(ViewIds.success_date);
        TextView billingDetailsText = view.findViewById(ViewIds.success_billing_details);

        // Two lines: the current date, then the service title with its fallback name in
        // parentheses.
        dateText.setText(DateParser.formatDate(Calendar.getInstance().getTime())
                + "\n" + service.getTitle() + "(" + service.getFallbackName() + ")");

        billingDetailsText.setText(buildBillingSummary());

        bindDetails(view, false);

        // The success header replaces back with done, and both done and close finish with
        // RESULT_OK.
        view.findViewById(ViewIds.header_back).setVisibility(View.GONE);
        View backButton = view.findViewById(ViewIds.header_done);
        if (backButton != null) {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(this::onBackClicked);
        }

        view.findViewById(ViewIds.success_close).setOnClickListener(this::onCancelClicked);

        DialogControllerKt.refreshDialogLayout(this);
    }

    /**
     * The title is looked up in the whole view but the back button only inside the header; back
     * finishes as cancelled.
     */
    private void initHeader(View view, String title) {
        View headerView = findHeader(view);

        ((TextView) view.findViewById(ViewIds.header_title)).setText(title);
        ImageView backButton = headerView.findViewById(ViewIds.header_back);
        if (backButton != null) {
            backButton.setImageResource(DrawableIds.ic_header_back);
            backButton.setOnClickListener(this::onHeaderBackClicked);
        }
    }

    /**
     * Searches container, which at this point holds the confirmation layout because onCreateView
     * adds it before calling initViews.
     */
    private void setupSecondaryButton() {
        View headerView = findHeader(container);

        TextView secondaryButton = headerView.findViewById(ViewIds.header_action);

        if (secondaryButton != null) {
            secondaryButton.setText(getStringRes(StringIds.purchase).toUpperCase());
            secondaryButton.setOnClickListener(this::onChangeClicked);
        }
    }

    private void navigateBack() {
        setResultAndFinish(Activity.RESULT_OK, null);
    }

    /**
     * Maps the bundle frequency to a label; any other frequency gets the default period text.
     */
    private String getPeriodLabel(Context context, com.evsanor.pressreader.android.core.catalog.bundles.Bundle bundle) {
        switch (bundle.getFrequency()) {
            case Quarterly:
                return context.getResources().getString(StringIds.period_quarterly);
            case HalfYearly:
                return context.getResources().getString(StringIds.period_half_yearly);
            case Yearly:
                return context.getResources().getString(StringIds.period_yearly);
            default:
                return context.getResources().getString(StringIds.period_default);
        }
    }

    private View findHeader(View view) {
        return view.findViewById(ViewIds.header);
    }

    /**
     * Fills the name, period, price and subtotal for the selection highest in precedence, and
     * labels a case does not set keep their layout text. The view may be the wrapper, so a rebind
     * after payment updates the success layout.
     */
    private void bindDetails(View view, boolean isTrackPurchace) {
        TextView nameTitleText = view.findViewById(ViewIds.item_name_label);
        TextView nameText = view.findViewById(ViewIds.item_name);
        TextView periodText = view.findViewById(ViewIds.item_period);
        TextView priceText = view.findViewById(ViewIds.item_price);
        TextView subtotalText = view.findViewById(ViewIds.item_subtotal);

        if (selectedSubscription != null) {
            nameTitleText.setText(StringIds.subscription);
            periodText.setText(StringIds.period_default);
            nameText.setText(selectedSubscription.getPeriod());
            priceText.setText(selectedSubscription.getPrice());
            subtotalText.setText(selectedSubscription.getPrice());
            if (isTrackPurchace) {
                AppContainer.peekInstance().getPermissionsAdapter().trackPurchaseType(AnalyticsTracker.PurchaseType.PremiumSubscription);
            }
        } else if (selectedBundleProduct != null) {
            nameTitleText.setText(StringIds.subscription);
            int pStringId = selectedBundleProduct.getPeriod().unit == BundleProduct.Period.TimeUnit.Days ?
                    PluralIds.period_days : PluralIds.period_months;
            int pCount = selectedBundleProduct.getPeriod().count;
            periodText.setText(getResources().getQuantityString(pStringId, pCount, pCount));
            nameText.setText(selectedBundleProduct.getName());
            priceText.setText(selectedBundleProduct.getPrice());
            subtotalText.setText(selectedBundleProduct.getPrice());
            if (isTrackPurchace) {
                AppContainer.peekInstance().getPermissionsAdapter().trackPurchaseType(AnalyticsTracker.PurchaseType.BundleSubscription);
            }
        } else if (selectedNewspaperBundle != null) {
            // Prepaid date-list bundles show the newspaper bundle's label and count as a single
            // copy; other bundles show the bundle's period and product id and count as a
            // subscription.
            if (selectedBundle.isPrepaidIssueDateList()) {
                nameText.setText(selectedNewspaperBundle.getLabel());
                if (isTrackPurchace) {
                    AppContainer.peekInstance().getPermissionsAdapter().trackPurchaseType(AnalyticsTracker.PurchaseType.SingleCopy);
                }
            } else {
                nameTitleText.setText(StringIds.subscription);
                periodText.setText(getPeriodLabel(view.getContext(), selectedBundle));
                nameText.setText(selectedBundle.getProductId());
                if (isTrackPurchace) {
                    AppContainer.peekInstance().getPermissionsAdapter().trackPurchaseType(AnalyticsTracker.PurchaseType.BundleSubscription);
                }
            }
            priceText.setText(selectedNewspaperBundle.formatPrice(selectedBundle.getPriceLabel()));
            subtotalText.setText(selectedNewspaperBundle.formatPrice(selectedBundle.getPriceLabel()));
        } else if (selectedBundle != null) {
            nameTitleText.setText(StringIds.subscription);
            periodText.setText(getPeriodLabel(view.getContext(), selectedBundle));
            nameText.setText(selectedBundle.getProductId());
            // For a plain bundle the display name is shown as both price and subtotal.
            priceText.setText(selectedBundle.getDisplayName());
            subtotalText.setText(selectedBundle.getDisplayName());
            if (isTrackPurchace) {
                AppContainer.peekInstance().getPermissionsAdapter().trackPurchaseType(AnalyticsTracker.PurchaseType.BundleSubscription);
            }
        } else if (issuesResponse != null) {
            // For a single issue this shows the title with its formatted date, plus the response's
            // formatted price.
            nameText.setText(issuesResponse.getIssueTitle() + " (" + DateParser.formatDate(issuesResponse.getDate()) + ")");
            priceText.setText(issuesResponse.getPriceFormatted());
            subtotalText.setText(issuesResponse.getPriceFormatted());
            if (isTrackPurchace) {
                AppContainer.peekInstance().getPermissionsAdapter().trackPurchaseType(AnalyticsTracker.PurchaseType.SingleCopy);
            }
        }

        DialogControllerKt.refreshDialogLayout(this);
    }

    private void openBillingEdit(View view) {
        // Request code 1000 is the one onActivityResult accepts for returning edited billing info.
        AppContainer.peekInstance().getThemeHolder().startBillingEdit(getActivityRouter(), billingInfo, service, 1000);
    }

    private void onBackClicked(View view) {
        navigateBack();
    }

    private void onCancelClicked(View view) {
        navigateBack();
    }

    private void onHeaderBackClicked(View view) {
        finishCancelled();
    }

    private void onChangeClicked(View view) {
        startPurchase();
    }

    /**
     * Revenue is tracked from the issue response's price and currency; a failed purchase leaves
     * the confirmation screen as it is.
     */
    private void onPurchaseComplete(boolean success) {
        if (success) {
            AppContainer.peekInstance().getPermissionsAdapter().trackRevenue(issuesResponse.getPrice(), issuesResponse.getPriceCurrency());
            AppContainer.peekInstance().getPermissionsAdapter().trackAppOpen();
            Logger.log("Payment", "item purchased: " + issuesResponse.getIssueTitle() + " " + issuesResponse.getDate());
            showSuccessView();
        }
    }

    private void onSubscriptionUpdated(Subscription subscription) {
        dismissProgressDialog();
        Logger.log("Payment", "Subscription Updated");
        AppContainer.peekInstance().getPermissionsAdapter().trackRevenue(subscription.getPriceValue(), subscription.getPriceSuffix());
        AppContainer.peekInstance().getPermissionsAdapter().trackError();
        showSuccessView();
    }

    private void onSubscriptionError(Throwable error) {
        dismissProgressDialog();
        showErrorMessage(error.getMessage());
    }

    /**
     * Shows success only for a successful response, and drops the purchaser either way. It returns
     * null in place of Kotlin's Unit.
     */
    private Unit onPurchaseResult(BundleResponse response, Throwable error) {
        if (response != null && response.isSuccess()) {
            showSuccessView();
        }

        purchaseRequest = null;

        return null;
    }

    /**
     * Replaces the selected product with the one in the fresh response whose id matches; a null
     * response, a null product list or no match changes nothing.
     */
    private void onBundleProductLoaded(BundleProduct found, GetIssuesResponse resource, Throwable error) {
        if (resource == null) {
            return;
        }

        List<BundleProduct> bundleProducts = resource.getBundleProducts();

        if (bundleProducts == null) {
            return;
        }

        for (BundleProduct i : bundleProducts) {
            if (i.getProductId() == found.getProductId()) {
                selectedBundleProduct = i;
                bindDetails(container, false);
                break;
            }
        }
    }

    private void onIssuesLoaded(GetIssuesResponse resource, Throwable error) {
        if (resource == null) {
            return;
        }

        // The metadata is merged into the existing response rather than replacing it, so fields
        // that came from the arguments are kept.
        issuesResponse.addMetadata(resource.getMetadata());
        bindDetails(container, false);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        // Injection runs before initViews so the repositories are set for later fetches.
        ServiceHolder.instance.getService().inject(this);

        // Wrapper whose content is replaced by the success view after payment.
        this.container = new FrameLayout(container.getContext());

        // Inflated with the real parent to get layout params, then placed in the wrapper and
        // stretched to fill it.
        View root = inflater.inflate(LayoutIds.payment_confirmation, container, false);
        this.container.addView(root);
        root.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        root.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        initViews(root);

        return this.container;
    }

    @Override
    protected void onDestroy() {
        // Disposes the running issue purchase and all pending requests before the controller
        // itself is destroyed.
        if (purchaseTask != null) {
            purchaseTask.dispose();
        }

        localDisposables.dispose();

        super.onDestroy();
    }

    /**
     * Builds five lines: card type with the masked number, name, address, city with the region
     * key, and postal code. The mask keeps the last four characters, so a 16-digit number becomes
     * *** followed by its last four digits, and the number needs at least four characters.
     */
    protected String buildBillingSummary() {
        String value = billingInfo.values.get(ViewIds.billing_card_number);
        String mask = "***" + value.substring(value.length() - 4);
        final String LINE_BREAK_SYMBOL = "\n";

        return billingInfo.values.get(ViewIds.billing_card_type) + " " + mask + LINE_BREAK_SYMBOL
                + billingInfo.values.get(ViewIds.billing_name) + LINE_BREAK_SYMBOL
                + billingInfo.values.get(ViewIds.billing_address) + LINE_BREAK_SYMBOL
                + billingInfo.values.get(ViewIds.billing_city) + " " + RegistrationConfig.extractKey(billingInfo.values.get(ViewIds.billing_region)) + LINE_BREAK_SYMBOL
                + billingInfo.values.get(ViewIds.billing_postal_code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from billing editing is handled; the new info rebinds the
        // payment row and reloads the selection.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            billingInfo = data.getParcelableExtra("billing_info");
            refreshPaymentOptions();
            DialogControllerKt.refreshDialogLayout(this);
        }
    }

    /**
     * Reports the dialog size through point. The height is the scroll content's first child height
     * plus its bottom padding plus the header height, for example 600 + 16 + 56 = 672, and the
     * width is the dialog width dimension.
     */
    @Override
    public void onPointSelected(int relativePointPosition, Point point) {
        View root = this.getView();

        // Without a view the point is left unchanged.
        if (root == null) {
            return;
        }

        View scrollLinearLayout = root.findViewById(ViewIds.scroll_container);
        View scrollRoot = ((ViewGroup) scrollLinearLayout).getChildAt(0);

        point.y = scrollRoot.getHeight() + scrollRoot.getPaddingBottom() + findHeader(container).getHeight();
        point.x = root.getResources().getDimensionPixelOffset(DimenIds.dialog_width);
    }

    /**
     * Entry point for the bundle purchaser's result, which delegates to onPurchaseResult.
     */
    public Unit onPurchaseResultNotified(BundleResponse bundleResponse, Throwable throwable) {
        this.onPurchaseResult(bundleResponse, throwable);
        return null;
    }
}
