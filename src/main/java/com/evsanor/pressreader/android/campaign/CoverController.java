/*
 * Shows a gift campaign cover. When the view is created, it loads a promo block using the "id"
 * argument. bindIssue then styles the screen from the loaded CampaignGift, hands the cover to a
 * PageRenderer chosen by the video ad provider, and loads the logo and background once a
 * ServiceConfig arrives. Claiming goes through startPurchase, which allocates the gift through
 * GiftApi and then opens the issue reader with finishCancelled as its callback. Every dialog
 * button except the network-settings one cancels the dialog and calls finishCancelled.
 * onDestroyView releases the subscriptions and the renderer.
 */
package com.evsanor.pressreader.android.campaign;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.article.BaseController;
import com.evsanor.pressreader.android.rendering.PageRenderer;
import com.evsanor.pressreader.android.rendering.PageRendererRegistry;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.glide.transform.TopCropTransformation;
import com.evsanor.pressreader.android.core.net.GiftApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.mylibrary.IssueOpenRequest;
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.reading.nativeflow.model.CampaignGift;
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig;
import com.evsanor.pressreader.android.view.dialog.ProgressDialogObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Acts as the render callback, so the renderer can call back into showNoNetwork.
 */
public class CoverController extends BaseController implements PageRenderer.RenderCallback {

    /**
     * Starts disabled and half transparent; in this class only showNoNetwork enables it.
     */
    private Button readButton;
    /**
     * Shared by loadIssue and startPurchase, so onDestroyView disposes whichever of the two
     * assigned it last.
     */
    private Disposable loadSubscription;
    /**
     * Holds the connection-change subscription made in onCreateView.
     */
    private Disposable buySubscription;
    private View rootView;
    private View gradientView;
    private View progressView;
    private ImageView coverImage;
    private ImageView backgroundImage;
    private TextView titleView;
    private TextView subtitleView;
    private TextView dateView;
    /**
     * Blocks a second allocation in startPurchase; it is reset only when the allocation fails.
     */
    private volatile boolean purchasing = false;
    /**
     * Null until the promo block loads; onAuthChanged uses this to decide whether to load again.
     */
    private CampaignGift issue;
    private PageRenderer coverRenderer;
    /**
     * Holds the ServiceConfig subscriptions made in bindIssue.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public CoverController(Bundle args) {
        super(args);
    }

    private void loadIssue() {
        // Hidden again only by showError or showNoNetwork.
        progressView.setVisibility(View.VISIBLE);
        // Results are moved to the main thread because both handlers change views.
        loadSubscription = GiftApi.getPromoBlock(getArgs().getString("id"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onIssueLoaded, this::onLoadFailed);
    }

    private void bindIssue(CampaignGift issue) {
        this.issue = issue;

        // A null renderer means no renderer handles this provider, which falls through to
        // showNoNetwork.
        coverRenderer = PageRendererRegistry.create(issue.videoAd.getProvider());

        if (coverRenderer != null) {
            // Posted instead of called directly, so rendering runs after bindIssue has finished
            // setting up the views below.
            rootView.post(this::renderCover);
        } else {
            showNoNetwork();
        }

        // Each ServiceConfig emission reloads the logo using that config's download URL.
        disposables.add(ServiceConfig.getInstance()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(c -> loadCoverImage(c)));

        // the configured background color is always drawn fully opaque
        int color = (issue.backgroundColor == null || TextUtils.isEmpty(issue.backgroundColor)
                ? Color.BLACK : ((int) 0xFF000000 | Color.parseColor(issue.backgroundColor)));

        rootView.setBackgroundColor(color);
        // For "#336699", color is 0xFF336699 and color & 0xFFFFFF is 0x00336699: the same RGB
        // fully transparent, so the gradient fades from clear at the top into the solid background
        // at the bottom. A null or empty color gives black.
        gradientView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{color & 0xFFFFFF, color}));

        // The background image is used only when a cover file id is set; otherwise it is GONE and
        // the solid color shows.
        if (!TextUtils.isEmpty(issue.coverFileId)) {
            backgroundImage.setVisibility(View.VISIBLE);

            disposables.add(ServiceConfig.getInstance()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(c -> loadBackground(issue, c)));
        } else {
            backgroundImage.setVisibility(View.GONE);
        }

        titleView.setTextColor(issue.textColor);
        subtitleView.setTextColor(issue.textColor);
        dateView.setTextColor(issue.textColor);

        titleView.setText(issue.offerText);

        // An empty motto hides the subtitle instead of showing blank text.
        if (!TextUtils.isEmpty(issue.motto))
            subtitleView.setText(issue.motto);
        else
            subtitleView.setVisibility(View.GONE);

        // The read button appears only when status is 40.
        readButton.setVisibility(issue.status != 40 ? View.GONE : View.VISIBLE);
        // buttons holds a color string; when it is empty, the default button color resource is
        // used.
        readButton.setBackgroundColor(TextUtils.isEmpty(issue.buttons) ?
                getResources().getColor(ColorIds.defaultButton) : Color.parseColor(issue.buttons));

        // The unavailable dialog shows when there is an activity and either status is not 40 or no
        // claims remain. For example, status 40 with remainingClaims 0 shows it, and status 40
        // with 3 returns here.
        if (getActivity() == null || issue.status == 40 && issue.remainingClaims != 0) {
            return;
        }

        Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(StringIds.giftUnavailableTitle)
                .setMessage(StringIds.giftUnavailableMessage)
                .setPositiveButton(StringIds.ok, this::onCancelDialog);


        // The unlock button, which opens purchase options, is added only when the in-app purchase
        // flag allows it.
        if (AppContainer.peekInstance().getCoreServices().getFeatureFlags().isIapAllowed()) {
            builder.setNegativeButton(StringIds.giftUnavailableAction, this::onUnlockConfirm);
        }

        builder.show();
    }

    private void showError() {
        progressView.setVisibility(View.GONE);

        // Without an attached activity, the only visible effect is the hidden progress view.
        if (getActivity() != null && isAttached()) {
            // With no connection, the dialog offers wireless settings. Otherwise the load-error
            // dialog's extra button opens sign-in.
            if (!NetworkMonitor.isNetworkConnected()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(StringIds.noConnectionTitle)
                        .setMessage(StringIds.noConnectionMessage)
                        .setPositiveButton(StringIds.ok, this::onDismissNoNetwork)
                        .setNegativeButton(StringIds.networkSettings, this::openWirelessSettings)
                        .show();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(StringIds.loadErrorTitle)
                        .setMessage(StringIds.loadErrorMessage)
                        .setPositiveButton(StringIds.ok, this::onRetryDismiss)
                        .setNegativeButton(StringIds.loadErrorAction, this::onUnlockAction)
                        .show();
            }
        }
    }

    private void onIssueLoaded(CampaignGift issue) {
        bindIssue(issue);
    }

    private void onLoadFailed(Throwable throwable) {
        showError();
    }

    private void openIssueReader() {
        // Opens the gift issue fullscreen and cached. finishCancelled is handed over as the
        // callback, and the activity comes from ScreenNavigator.findActivity cast to BaseActivity.
        OpenNewspaperHelper.openOrOrderWithCallback((BaseActivity) ScreenNavigator.findActivity(getActivity()), new IssueOpenRequest.Builder(issue.giftIssue)
                .setFullscreen(true)
                .setCached(true), this::finishCancelled);
    }

    private void onPurchaseFailed(Throwable throwable) {
        // Clearing the guard lets a later tap try the allocation again.
        purchasing = false;
        Toast.makeText(getActivity(), StringIds.genericError, Toast.LENGTH_SHORT).show();
    }

    private void onReadClicked(View view) {
        startPurchase();
    }

    private void onAuthChanged(Boolean connected) {
        // Reloads when connected while no issue is bound yet, so a failed first load is retried
        // once the network returns.
        if (connected && issue == null) {
            loadIssue();
        }
    }

    private void renderCover() {
        // The renderer gets the container, the issue and this controller as its callback.
        coverRenderer.render(rootView.findViewById(ViewIds.rendererContainer), issue, this);
    }

    private void loadCoverImage(ServiceConfig serviceConfig) {
        // Rewrites logoImageId in place, so "logo.png" becomes getDownloadUrl() + "logo.png".
        // Values already starting with "http" are used as they are, which stops a later emission
        // from adding the prefix twice.
        if (!issue.logoImageId.startsWith("http")) {
            issue.logoImageId = serviceConfig.getDownloadUrl() + issue.logoImageId;
        }

        Glide.with(coverImage)
                .load(issue.logoImageId)
                .into(coverImage);
    }

    private void loadBackground(CampaignGift issue, ServiceConfig serviceConfig) {
        // Uses the same prefix rule for coverFileId.
        if (!issue.coverFileId.startsWith("http")) {
            issue.coverFileId = serviceConfig.getDownloadUrl() + issue.coverFileId;
        }

        // Glide is bound to the application context here, not to the view, and the image is
        // top-cropped.
        Glide.with(AppContainer.peekInstance().getAppContext())
                .load(issue.coverFileId)
                .apply(RequestOptions.bitmapTransform(new TopCropTransformation()))
                .into(backgroundImage);
    }

    private void onCancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
        finishCancelled();
    }

    /**
     * Opens purchase options on this controller's router, then closes the dialog and the screen.
     */
    private void onUnlockConfirm(DialogInterface dialog, int which) {
        AppContainer.peekInstance()
                .getThemeHolder()
                .showPurchaseOptions(getRouter(), null);
        dialog.cancel();
        finishCancelled();
    }

    private void onDismissNoNetwork(DialogInterface dialog, int which) {
        dialog.cancel();
        finishCancelled();
    }

    private void openWirelessSettings(DialogInterface dialog, int which) {
        // Does not finish the screen, so the user can return to it after changing settings.
        getActivity().startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    private void onRetryDismiss(DialogInterface dialog, int which) {
        dialog.cancel();
        finishCancelled();
    }

    private void onUnlockAction(DialogInterface dialog, int which) {
        // Opens sign-in on this controller's router, then closes the dialog and the screen.
        AppContainer.peekInstance()
                .getThemeHolder()
                .showSignIn(getRouter());
        dialog.cancel();
        finishCancelled();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater,
                                ViewGroup container,
                                Bundle savedViewState) {
        // Not attached to the container, because the controller returns the view itself.
        rootView = inflater.inflate(ResIdsMain.campaignCover, container, false);
        // swallow clicks so they don't reach the views underneath
        rootView.setOnClickListener(v -> { });

        progressView = rootView.findViewById(ViewIds.progress);
        coverImage = rootView.findViewById(ViewIds.coverImage);
        readButton = rootView.findViewById(ViewIds.readButton);
        readButton.setOnClickListener(this::onReadClicked);
        readButton.setEnabled(false);
        readButton.setAlpha(.5f);
        gradientView = rootView.findViewById(ViewIds.gradient);
        backgroundImage = rootView.findViewById(ViewIds.backgroundImage);
        titleView = rootView.findViewById(ViewIds.title);
        subtitleView = rootView.findViewById(ViewIds.subtitle);
        dateView = rootView.findViewById(ViewIds.date);


        // Subscribed before the first load, so a reconnect after a failed load triggers
        // onAuthChanged.
        buySubscription = NetworkMonitor.subscribeToConnectionChanges(this::onAuthChanged);

        loadIssue();

        return rootView;
    }

    public void startPurchase() {
        // Taps are ignored while an allocation is running and after a successful one.
        if (purchasing) {
            return;
        }

        purchasing = true;

        // Allocates by campaign id, profile id and the gift issue's cid. The stream completes
        // without a value, so openIssueReader takes no arguments.
        loadSubscription = GiftApi.allocateGiftWithMessage(issue.campaignId, issue.profileId,
                issue.giftIssue.cid)
                .compose(new ProgressDialogObserver<>(getActivity()))
                .subscribe(this::openIssueReader, this::onPurchaseFailed);

    }

    @Override
    protected void onDestroyView(View view) {
        if (loadSubscription != null) {
            loadSubscription.dispose();
        }

        if (buySubscription != null) {
            buySubscription.dispose();
        }

        // clear, unlike dispose, keeps the container usable if the view is created again.
        disposables.clear();

        if (coverRenderer != null) {
            coverRenderer.release();
        }

        // Calls super last, after this controller's resources are released.
        super.onDestroyView(view);
    }

    /**
     * Called by the renderer and when no renderer exists. It hides progress, enables the read
     * button, shows a generic error and then still starts the claim.
     */
    @Override
    public void showNoNetwork() {
        progressView.setVisibility(View.GONE);
        readButton.setEnabled(true);
        readButton.setAlpha(1f);
        Toast.makeText(getActivity(), StringIds.genericError, Toast.LENGTH_SHORT).show();
        startPurchase();
    }
}
