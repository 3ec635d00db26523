/*
 * Shows the order screen for a publication's issue in a phone or tablet layout, driven by an
 * IssuePresenter built from the launch arguments and the injected repositories. The presenter
 * outlives the view. onCreateView creates it once and reattaches it to each new view,
 * onViewInflated resumes it, onDetach pauses it, onDestroyView stops it and onDestroy releases it.
 * A tooltip tour is rebuilt with each view and shown after the presenter resumes. Selecting a page
 * finishes the screen with the page index as its result, and each service the presenter emits
 * opens a confirmation dialog.
 */
package com.evsanor.pressreader.android.article;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.CatalogRegistry;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.net.repository.IssueRepository;
import com.evsanor.pressreader.android.core.net.repository.SubscriptionRepository;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.di.PublicationsViewInjector;
import com.evsanor.pressreader.android.iap.BillingManager;
import com.evsanor.pressreader.android.issues.IssueItemHolder;
import com.evsanor.pressreader.android.issues.IssueListView;
import com.evsanor.pressreader.android.issues.IssuePresenter;
import com.evsanor.pressreader.android.issues.PublicationsPageView;
import com.evsanor.pressreader.android.issues.SectionsModel;
import com.evsanor.pressreader.android.payment.threeds.view.ServiceDialogs;
import com.evsanor.pressreader.android.permissions.PermissionHelper;
import com.evsanor.pressreader.android.resources.DimenRes;
import com.evsanor.pressreader.android.resources.LayoutRes;
import com.evsanor.pressreader.android.resources.StringRes;
import com.evsanor.pressreader.android.resources.ViewRes;
import com.evsanor.pressreader.android.tooltips.ToolTipDialog;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.view.ViewUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IssueOrderFragment
        extends BaseController {
    /**
     * Kept across view recreation and cleared only in onDestroy; onCreateView checks it for null
     * to decide between building a new presenter and reattaching the existing one.
     */
    private IssuePresenter presenter;
    private ToolTipDialog tooltipTour;

    /**
     * Package-private so IssueOrderFragmentInjector can assign it; these three dependency fields
     * must be set before onCreateView constructs the presenter.
     */
    SubscriptionRepository catalogApi;
    IssueRepository subscriptionApi;
    BillingManager billingManager;

    private ViewGroup container;

    public IssueOrderFragment(Bundle args) {
        super(args);
    }

    /**
     * Builds the presenter's model from the launch arguments; an empty bundle yields a default
     * SectionsModel with nothing set.
     */
    private SectionsModel readArguments() {
        SectionsModel model = new SectionsModel();

        Bundle args = this.getArgs();

        if (args.size() > 0) {
            // When reloadCatalog is true, every service on the account has its catalog recreated
            // through getOrCreateCatalog with the force flag, before the named service is looked
            // up.
            if (args.getBoolean("reloadCatalog", false)) {
                for (Service s : AppContainer.peekInstance().getAccount().getAllServices()) {
                    CatalogRegistry.getOrCreateCatalog(s, true);
                }
            }
            model.service = AppContainer.peekInstance().getAccount().findByName(args.getString("service_name"));
            // An offline current service overrides the one found by name, so the order screen then
            // targets that offline service.
            Service service = AppContainer.peekInstance().getAccount().getCurrentService();
            if (service != null && service.isOffline()) {
                model.service = service;
            }
            model.order.setIssueCode(args.getString("new_order_cid"));
            model.title = args.getString("title");
            if (args.containsKey("favorites")) {
                model.favorite = args.getBoolean("favorites");
            }
            // Separators are stripped so that a value written as yyyy-MM-dd or yyyy/MM/dd parses
            // with the compact yyyyMMdd pattern; any parse failure is only logged and leaves the
            // order without a date.
            if (args.containsKey("new_order_date")) {
                try {
                    String str = args.getString("new_order_date");
                    if (!TextUtils.isEmpty(str)) {
                        str = str.replace("/", "");
                        str = str.replace("-", "");
                        IssueDateInfo date = new IssueDateInfo(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(str));
                        model.order.setIssueDate(date);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            model.pendingDownload = args.getBoolean("forceDownload", false);
        }

        return model;
    }

    /**
     * Creates the tooltip tour for the current view; it is rebuilt in every onCreateView because
     * fillContent measures views of that view.
     */
    private void setupTooltips() {
        Activity activity = this.getActivity();
        tooltipTour = new ToolTipDialog(activity, LayoutInflater.from(activity).inflate(LayoutRes.order_tooltips, null)) {
            @Override
            protected void collectItems(List<String> visibleItems) {
                // Lets the user provider add to visibleItems whichever of the offered tip keys it
                // treats as unseen; only the autodelivery key is offered here.
                AppContainer.peekInstance().getUserProvider().addUnseenTips(visibleItems, new String[]{"order_autodelivery_invisibility"});
            }

            @Override
            protected void fillContent(View tourView, List<String> visibleItems) {
                View root = IssueOrderFragment.this.getView();
                // The tour can run after the view is gone, and without a view there is no anchor
                // to measure.
                if (root == null) {
                    return;
                }

                // The top offset minus five density-independent pixels, in pixels: a 40 px offset
                // at density 2.0 gives a margin of 40 - 10 = 30.
                int nullMarginTop = (int) (IssueOrderFragment.this.getResources().getDimensionPixelOffset(DimenRes.tooltip_top_offset) - DisplayUtils.density * 5.0f);

                ToolTipView favoritesTooltip = tourView.findViewById(ViewRes.tooltip_favorites);
                favoritesTooltip.getTextView().setText(StringRes.tooltip_favorites_text);
                // The favorites tip appears only when its key is visible and the presenter reports
                // paid content; its bottom arrow is aligned to the right.
                boolean visible = visibleItems.contains("order_favorites_invisibility")
                        && presenter.isPaidContent();
                favoritesTooltip.setVisibility(visible ? View.VISIBLE : View.GONE);
                favoritesTooltip.setArrowVisibility(false, true, false, false);
                ((LinearLayout.LayoutParams) favoritesTooltip.bottomArrow.getLayoutParams()).gravity = Gravity.RIGHT;
                ((RelativeLayout.LayoutParams) favoritesTooltip.getLayoutParams()).topMargin = nullMarginTop;

                ToolTipView autodeliveryTooltip = tourView.findViewById(ViewRes.tooltip_autodelivery);
                autodeliveryTooltip.getTextView().setText(StringRes.tooltip_autodelivery_text);
                autodeliveryTooltip.setVisibility(visibleItems.contains("order_autodelivery_invisibility") ? View.VISIBLE : View.GONE);

                // Measures where the autodelivery anchor sits on screen; the tooltip is positioned
                // from these bounds.
                View anchor = root.findViewById(ViewRes.autodelivery_anchor);

                Rect visibleBounds = new Rect();
                Rect visibleRect = new Rect();
                ViewUtils.computeVisibleRect(anchor, visibleBounds, visibleRect);

                // On phones the tip text is limited to 90 percent of the anchor's visible width,
                // so 400 px gives 360 px, and to three lines.
                if (!DisplayUtils.isTablet()) {
                    autodeliveryTooltip.getTextView().setWidth((int) (visibleBounds.width() * 0.9f));
                    autodeliveryTooltip.getTextView().setMaxLines(3);
                }

                // Right is listed before BottomEnd as the placement order.
                autodeliveryTooltip.placeWithOrder(
                        new ArrayList<>(),
                        visibleBounds,
                        visibleRect,
                        new ToolTipView.Placement[]{
                                ToolTipView.Placement.Right, ToolTipView.Placement.BottomEnd});
            }
        };
    }

    /**
     * Finishes the screen with the chosen page index passed as the result code.
     */
    private void selectPage(int pageIndex) {
        setResultAndFinish(pageIndex, null);
    }

    private void openService(Service service) {
        ServiceDialogs.INSTANCE.showConfirmDialogFor(service, this);
    }

    /**
     * Dismisses any tour currently shown, then refreshes it with a value of 1000; this runs each
     * time the view is inflated.
     */
    private void showTipsDelayed() {
        tooltipTour.dismiss(false);
        tooltipTour.refresh(1000L);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Injection must run first, because the presenter built below takes catalogApi,
        // billingManager and subscriptionApi.
        PublicationsViewInjector.Companion.getComponent().injectDialogController(this);

        this.container = (ViewGroup) inflater.inflate(LayoutRes.issue_order, container, false);
        // The empty listener makes the root consume clicks so they do not reach whatever lies
        // beneath this screen.
        this.container.setOnClickListener(v -> {
            // do nothing
        });

        setupTooltips();

        // The layout resource variant marks itself with a tag: tablet layouts get a paged view,
        // all others an item holder.
        boolean isTablet = this.container.findViewById(ViewRes.layout_marker).getTag().equals("tablet");
        Activity activity = getActivity();
        IssueListView issueListView = isTablet ? new PublicationsPageView(this.container) : new IssueItemHolder(this.container);
        issueListView.setOnPositionListener(pageIndex -> selectPage(pageIndex));

        // On first creation this reads the arguments, starts the billing connection and subscribes
        // the presenter to events; later view recreations only attach the new view to the existing
        // presenter and its state.
        if (presenter == null) {
            SectionsModel model = readArguments();
            billingManager.startConnection();
            presenter = new IssuePresenter((BaseActivity) activity, issueListView, model, catalogApi, billingManager, subscriptionApi);
            presenter.subscribeEvents();
        } else {
            presenter.attachView(issueListView);
        }

        // Services emitted by the presenter are handled on the main thread, and the subscription
        // is tied to the controller's disposables.
        this.getDisposables().add(presenter
                .serviceSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(service -> {
                    openService(service);
                })
        );

        return this.container;
    }

    @Override
    protected void onDestroy() {
        // Releases the presenter and sets the billing manager idle; a later onCreateView would
        // then build a fresh presenter from the arguments.
        super.onDestroy();

        presenter.release();
        presenter = null;
        billingManager.monitorIdle();
        tooltipTour = null;
        container = null;
    }

    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);

        // Cancels pending tooltip work and stops the presenter, while keeping the presenter itself
        // for the next view.
        tooltipTour.cancelPending();
        presenter.stop();
        billingManager.monitorIdle();
    }

    @Override
    protected void onDetach(View view) {
        // The tour is dismissed and the presenter paused before super, while the view is still
        // attached.
        tooltipTour.dismiss(false);
        presenter.pause();
        super.onDetach(view);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Acts only when fine location was part of this request and is now granted, then asks the
        // network provider to complete its location handling with request code 22001.
        if (kotlin.collections.ArraysKt.contains(permissions, Manifest.permission.ACCESS_FINE_LOCATION) &&
                PermissionHelper.INSTANCE.isPermissionGranted(
                        AppContainer.peekInstance().getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            AppContainer.peekInstance()
                    .getNetworkProvider()
                    .ensureLocationPermission(getActivity(), 22001, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result with code 1024 reloads the issue list, whatever the request code.
        if (resultCode == 1024) {
            presenter.refreshIssues();
        }
    }

    @Override
    protected void onViewInflated(View view) {
        super.onViewInflated(view);
        // This resume pairs with the pause in onDetach, and the tips are scheduled after the
        // presenter resumes.
        presenter.resume();
        showTipsDelayed();
    }
}
