/*
 * Renders one campaign gift entry of a reading flow as a card and runs its claim and share
 * actions. bindModel copies the campaign model into the views, choosing between a logo layout and
 * a content layout, applying the campaign colours and showing an issue thumbnail for gifts of type
 * 1. The card and action button claim the gift through GiftApi or open the gift issue once
 * claimed. The join and open buttons fetch a direct link and share it. Each async result lands on
 * the main thread through a shared CompositeDisposable. bind clears that disposable and the rest
 * of the per-item state, so every click handler depends on a bindModel call having set campaign
 * and service first.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.Optional;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.glide.ThumbnailRequest;
import com.evsanor.pressreader.android.core.glide.util.GlideRequestCleaner;
import com.evsanor.pressreader.android.core.glide.transform.TopCropTransformation;
import com.evsanor.pressreader.android.core.net.GiftApi;
import com.evsanor.pressreader.android.core.share.ArticleActions;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.TokenedItem;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks;
import com.evsanor.pressreader.android.reading.nativeflow.model.CampaignGift;
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.thumbnail.NewspaperThumbnailView;
import com.evsanor.pressreader.android.view.AvatarView;
import pdf.odyssey.PdfDocumentController;

/**
 * The holder is reused across campaigns, so the mutable fields below hold only the current
 * binding's state and are reset by bind and overwritten by bindModel.
 */
public class CampaignViewHolder extends FlowItemHolder<TokenedItem> {

    /**
     * Set by bindModel and nulled by bind; openNewspaper checks it for null before use.
     */
    public FlowCallbacks flowListener;

    private final View colorBar;
    private final View contentContainer;
    private final View logoContainer;
    private final ImageView logoImage;
    private final Button actionButton;

    private final NewspaperThumbnailView thumbnail;
    private final TextView descriptionText;
    private final AvatarView avatarOne;
    private final AvatarView avatarTwo;
    private final TextView firstTitleText;
    private final TextView firstSubtitleText;
    private final TextView secondTitleText;
    private final TextView secondSubtitleText;
    private final View gradientView;
    private final View joinedContainer;
    private final Button joinButton;
    private final TextView footerText;
    private final Button openButton;

    private final TextView titleText;

    /**
     * Holds every in-flight request of the current binding. clear() disposes them but leaves the
     * container usable for the next binding.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * URL of the logo last requested for logoImage, compared in bindModel to skip reloading the
     * same image; null means nothing is loaded.
     */
    private String imageUrl;
    private CampaignGift campaign;
    private Service service;
    /**
     * At most one progress dialog is tracked here; null whenever none is showing or it was
     * cancelled.
     */
    protected volatile Dialog progressDialog;

    public CampaignViewHolder(View itemView) {
        super(itemView);
        colorBar = itemView.findViewById(ViewIds.color_bar);
        contentContainer = itemView.findViewById(ViewIds.content_container);
        logoContainer = itemView.findViewById(ViewIds.logo_container);
        logoImage = itemView.findViewById(ViewIds.logo_image);
        actionButton = itemView.findViewById(ViewIds.action_button);
        thumbnail = itemView.findViewById(ViewIds.thumbnail);
        descriptionText = itemView.findViewById(ViewIds.description_text);
        avatarOne = itemView.findViewById(ViewIds.avatar_one);
        avatarTwo = itemView.findViewById(ViewIds.avatar_two);
        firstTitleText = itemView.findViewById(ViewIds.first_title);
        firstSubtitleText = itemView.findViewById(ViewIds.first_subtitle);
        secondTitleText = itemView.findViewById(ViewIds.second_title);
        secondSubtitleText = itemView.findViewById(ViewIds.second_subtitle);
        gradientView = itemView.findViewById(ViewIds.gradient);
        joinedContainer = itemView.findViewById(ViewIds.joined_container);
        joinButton = itemView.findViewById(ViewIds.join_button);
        footerText = itemView.findViewById(ViewIds.footer_text);
        openButton = itemView.findViewById(ViewIds.open_button);

        titleText = itemView.findViewById(ViewIds.title_text);

        // The thumbnail and the action button share the claim-or-open handler, while the join and
        // open buttons both lead to joinCampaign.
        View.OnClickListener clickHandler = this::onCardClick;
        thumbnail.setOnClickListener(clickHandler);
        actionButton.setOnClickListener(clickHandler);
        joinButton.setOnClickListener(this::onJoinClick);
        openButton.setOnClickListener(this::onOpenClick);
    }

    public static CampaignViewHolder create(ViewGroup parent) {
        // Inflating with attachToRoot false uses the parent only for layout params; the caller's
        // container attaches the view.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(ResIdsMain.campaign_item, parent, false);
        return new CampaignViewHolder(view);
    }

    private void dismissProgress() {
        // Nulling the field even when the dialog is already hidden lets showProgress build a fresh
        // dialog next time.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    private void showProgress() {
        // Returning early keeps a second action from stacking another dialog over a visible one.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }

        progressDialog = AppContainer.peekInstance().getCacheProvider().createProgressDialog(itemView.getContext(),
                "", AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.progress_message),
                true, true, null);
        progressDialog.setCanceledOnTouchOutside(true);
        // Cancelling by back press or an outside touch only drops the reference; the request keeps
        // running and its callback still calls dismissProgress.
        progressDialog.setOnCancelListener(this::onProgressCancel);
    }

    private void loadLogo(ServiceConfig serviceConfig) {
        // Relative cover ids are resolved against the service download URL
        if (!campaign.coverFileId.startsWith("http")) {
            campaign.coverFileId = ((ServiceConfig) ServiceConfig.getInstance().getValue()).getDownloadUrl() + campaign.coverFileId;
        }
        // Remembering the resolved absolute URL makes the equality check in bindModel match on the
        // next bind of the same model, because coverFileId was rewritten above.
        imageUrl = campaign.coverFileId;

        Glide.with(AppContainer.peekInstance().getAppContext()).load(campaign.coverFileId)
                .apply(RequestOptions.bitmapTransform(new TopCropTransformation()))
                .into(logoImage);
    }

    @Override
    public void bind() {
        // Resets the holder for reuse: nulling imageUrl forces the next bindModel to reload the
        // logo, and clearing disposables keeps late results from touching another campaign's
        // views.
        flowListener = null;
        imageUrl = null;
        avatarOne.clear();
        avatarTwo.clear();
        dismissProgress();
        disposables.clear();
        GlideRequestCleaner.clearView(itemView.getContext(), logoImage);
        thumbnail.recycle();
    }

    private void onProgressCancel(DialogInterface dialogInterface) {
        progressDialog = null;
    }

    private void onCardClick(View v) {
        performPrimaryAction();
    }

    private void onJoinClick(View v) {
        joinCampaign();
    }

    private void onOpenClick(View v) {
        joinCampaign();
    }

    private void onTitleLoaded(Optional optional) {
        // A lookup that finds no publication leaves the title unchanged. A found one is stored on
        // the model too, so bindModel's titleText.setText(campaign.offerText) shows it after a
        // rebind.
        Publication publication = (Publication) optional.getValue();
        if (publication != null) {
            String s = AppContainer.peekInstance().getAppContext().getString(StringIds.offer_text_format, publication.getTitle());
            campaign.offerText = s;
            titleText.setText(s);
        }
    }

    /**
     * The claim is recorded on the model so a later rebind shows the claimed state. The offer
     * title is filled in later, when the publication lookup returns (only a gift with an issue has
     * one).
     */
    private void onJoined() {
        campaign.claimed = true;
        if (campaign.giftIssue != null) {
            // Errors from the title lookup are swallowed; the claim itself has already succeeded.
            disposables.add(AppContainer.peekInstance().getCatalogMetaProvider().observeFirstByCid(campaign.giftIssue.cid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onTitleLoaded, throwable -> { }));
        }
        // Hiding the action button and dropping the remaining-claims text mirrors what bindModel
        // shows for a claimed campaign. The progress dialog is closed before navigating away.
        actionButton.setVisibility(View.GONE);
        descriptionText.setText(StringIds.campaign_description);
        dismissProgress();
        openNewspaper();
    }

    private void onJoinError(Throwable throwable) {
        dismissProgress();
        // The server error text itself becomes the dialog body under a generic error title.
        AppContainer.peekInstance().getCacheProvider().createMessageDialog(ScreenNavigator.findActivity(itemView.getContext()), AppContainer.peekInstance().getAppContext().getString(StringIds.error_title), throwable.getMessage()).show();
    }

    private void onSubscribeSuccess(String s) {
        dismissProgress();
        // The fetched direct link is shared as plain text with an empty subject, then recorded as
        // a campaign content share under this campaignId.
        ArticleActions.shareTextWithSubject(ScreenNavigator.findActivity(itemView.getContext()), "", s);
        AppContainer.peekInstance().getPermissionsAdapter().trackContentShare(AnalyticsTracker.ContentType.Campaign, campaign.campaignId);
    }

    private void onSubscribeError(Throwable e) {
        dismissProgress();
        Toast.makeText(ScreenNavigator.findActivity(itemView.getContext()), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    private void performPrimaryAction() {
        dismissProgress();
        // An unclaimed gift is claimed first, except on a device account, where the flow is asked
        // to go back instead. A claimed gift goes straight to its issue. The gift issue cid is
        // sent only when the campaign has one.
        if (!campaign.claimed) {
            if (service.isDeviceAccount()) {
                flowListener.onBackPressed();
            } else {
                showProgress();
                disposables.add(GiftApi.allocateGiftWithMessage(campaign.campaignId, campaign.profileId, campaign.giftIssue != null ? campaign.giftIssue.cid : null)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onJoined, this::onJoinError));
            }
        } else {
            openNewspaper();
        }
    }

    private void joinCampaign() {
        showProgress();
        // Runs for both the join and the open button, whatever the claimed state; the result is
        // handled by onSubscribeSuccess or onSubscribeError.
        disposables.add(GiftApi.getDirectLink(campaign.campaignId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSubscribeSuccess, this::onSubscribeError));
    }

    private void openNewspaper() {
        // Campaigns without a gift issue, and holders already reset by bind, do nothing here.
        if (flowListener != null && campaign.giftIssue != null) {
            flowListener.onNewspaperSelected(campaign.giftIssue, true);
        }
    }

    @Override
    public void bindModel(Service service, TokenedItem model, FlowCallbacks flowListener, PdfDocumentController pdfDocumentController, PageSizer pageSizer, ArticleHtmlController.ViewMode viewMode) {
        this.service = service;
        this.campaign = model.getModel();
        // Requests and dialogs from any earlier binding are dropped before the new campaign's
        // state is applied.
        disposables.clear();
        dismissProgress();

        this.flowListener = flowListener;

        // A non-empty coverFileId switches the card to the logo layout, which uses avatarTwo;
        // otherwise the content layout with avatarOne is used. The unused avatar is cleared.
        boolean showLogo = !TextUtils.isEmpty(campaign.coverFileId);
        contentContainer.setVisibility(showLogo ? View.GONE : View.VISIBLE);
        logoContainer.setVisibility(showLogo ? View.VISIBLE : View.GONE);
        AvatarView activeAvatar = showLogo ? avatarTwo : avatarOne;
        if (showLogo) {
            avatarOne.clear();
        } else {
            avatarTwo.clear();
        }

        // The configured background colour is always made fully opaque
        int color = TextUtils.isEmpty(campaign.backgroundColor) ?
                Color.WHITE : (0xff000000 | Color.parseColor(campaign.backgroundColor));
        // backgroundColor must be a string that Color.parseColor accepts, or it throws
        // IllegalArgumentException. For example, "#803366CC" parses to 0x803366cc, and the OR
        // makes it 0xff3366cc.
        colorBar.setBackgroundColor(color);
        // The gradient runs from the same RGB with zero alpha at the top to the opaque colour at
        // the bottom, e.g. 0x003366cc to 0xff3366cc.
        gradientView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{(0xffffff & color), color}));


        if (TextUtils.isEmpty(campaign.coverFileId)) {
            GlideRequestCleaner.clearView(itemView.getContext(), logoImage);
            logoImage.setVisibility(View.GONE);
            imageUrl = null;
        } else {
            logoImage.setVisibility(View.VISIBLE);
            // The logo is loaded only when its URL changed since the last load. The ServiceConfig
            // subscription supplies the download URL that loadLogo needs for relative ids.
            if (!campaign.coverFileId.equals(imageUrl)) {
                disposables.add(ServiceConfig.getInstance()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::loadLogo));
            }
        }


        for (TextView tv : new TextView[]{titleText, firstTitleText, firstSubtitleText,
                secondTitleText, secondSubtitleText, footerText}) {
            tv.setTextColor(campaign.textColor);
        }

        titleText.setText(campaign.offerText);

        for (TextView tv : new TextView[]{firstSubtitleText, secondSubtitleText}) {
            tv.setText(campaign.motto);
            tv.setVisibility(TextUtils.isEmpty(campaign.motto) ? View.GONE : View.VISIBLE);
        }

        // joinedContainer and openButton are mutually exclusive: with canShare, a claimed campaign
        // shows the joined block and an unclaimed one shows the open button.
        joinedContainer.setVisibility(campaign.canShare && campaign.claimed ? View.VISIBLE : View.GONE);
        openButton.setVisibility(campaign.canShare && !campaign.claimed ? View.VISIBLE : View.GONE);
        // The action button appears only for status 40 on an unclaimed campaign the user cannot
        // manage, matching the cases performPrimaryAction claims.
        actionButton.setVisibility(campaign.status == 40
                && !campaign.canManage && !campaign.claimed
                ? View.VISIBLE : View.GONE);
        for (Button b : new Button[]{joinButton, actionButton}) {
            // The buttons string, like backgroundColor, must be parseable by Color.parseColor when
            // it is not empty.
            b.setBackgroundColor(TextUtils.isEmpty(campaign.buttons)
                    ? itemView.getContext().getResources().getColor(ColorIds.default_button_background) :
                    Color.parseColor(campaign.buttons));
        }

        if (campaign.remainingClaims > 0 && campaign.status == 40 && !campaign.claimed) {
            // The count is wrapped in bold tags and rendered through Html.fromHtml. For example, 3
            // remaining claims inserts "<b>3</b>" into the format string.
            String f = AppContainer.peekInstance().getAppContext().getString(StringIds.remaining_claims_format, "<b>" + campaign.remainingClaims + "</b>");
            descriptionText.setText(Html.fromHtml(f));
        } else {
            descriptionText.setText(StringIds.campaign_description);
        }

        firstTitleText.setText(campaign.nickname);
        secondTitleText.setText(campaign.nickname);
        activeAvatar.setAvatar(campaign.nickname, campaign.photoUrl);
        boolean showImage = false;
        // Only gift type 1 with an issue gets a thumbnail; every other case recycles it below so a
        // reused holder shows no stale page.
        if (campaign.giftType == 1 && campaign.giftIssue != null) {
            showImage = true;
            ThumbnailRequest request = new ThumbnailRequest(campaign.giftIssue) {
                @Override
                public com.bumptech.glide.RequestBuilder load(View v) {
                    // Scaling is always based on the holder's itemView rather than the view passed
                    // in.
                    return loadScaled(CampaignViewHolder.this.itemView, 80);
                }
            };
            request.width = pageSizer.screenWidth;
            int height = pageSizer.maxHeight / 2;
            if (campaign.firstPageHeight > 0 && campaign.firstPageWidth > 0) {
                // The height is half the max height, lowered to the page's aspect ratio at screen
                // width. For example, width 1080 and a 1000x1500 page give 1620, so a 2000 max
                // height yields min(1000, 1620) = 1000. The 1f keeps the math in floating point.
                height = Math.min(height, (int) (campaign.firstPageHeight * 1f * pageSizer.screenWidth / campaign.firstPageWidth));
            }
            thumbnail.bind(request.width, height, request);
            thumbnail.requestLayout();
        }

        if (!showImage) {
            // Releases any image left from a previous binding of this holder.
            thumbnail.recycle();
        }
    }
}
