/*
 * Lays out one or more issue pages as tappable images. A single page goes into one card sized to
 * the screen width; several pages go into a horizontal RecyclerView of cards. createPageView is
 * the shared builder for both. It obtains the thumbnail base URL for the current service, sizes
 * the image from the page's width, sample size and scaled height under a 400dp height cap, and
 * starts a Glide load. It then adds the image, plus an optional title strip, to the given card.
 * layoutPages sets readingFlow, which is read when a page is tapped.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.UrlBuilder;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.transform.TopCropTransformation;
import com.evsanor.pressreader.android.core.glide.util.GlideRequestCleaner;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.ServiceContentClient;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks;
import com.evsanor.pressreader.android.reading.nativeflow.model.IssuePage;
import com.evsanor.pressreader.android.view.BaseViewHolder;
import com.evsanor.pressreader.android.view.RecyclerViewEx;
import com.evsanor.pressreader.android.view.SafeRecyclerAdapter;
import com.evsanor.pressreader.android.view.decoration.EdgeInsetDecoration;
import com.evsanor.pressreader.android.view.decoration.EdgeSpacingDecoration;

import java.util.List;

public class PageSetView extends FrameLayout {

    /**
     * Height cap in pixels, applied to every page image and to the list's height.
     */
    public static final int maxImageHeight = DisplayUtils.dp(400);

    private final UrlBuilder imageUrlBuilder = new UrlBuilder();

    private ImageView singleImage;

    private FlowCallbacks readingFlow;

    /**
     * Chooses the list's edge decoration and is read only inside layoutPages, so
     * setOuterPaddingNeeded must be called before setPages or layoutPages to take effect.
     */
    private boolean outerPaddingNeeded = true;

    public PageSetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null and adds nothing when there is no network connection, no current service or an
     * empty thumbnail URL; callers keep that null as their image reference.
     */
    private ImageView createPageView(IssuePage page, boolean skipImageSizeFix, boolean showTitle, PageSizer pageSizer, ViewGroup rootView) {
        ImageView imageView;
        final IssuePage issuePage = page;
        Service service = AppContainer.peekInstance().getAccount().getCurrentService();
        // blockingGet waits on the calling thread until the URL arrives.
        String pageSetThumbUrl = NetworkMonitor.isNetworkConnected() && service != null ?
                ServiceContentClient.fetchThumbnailUrl(service).blockingGet() : null;

        if (TextUtils.isEmpty(pageSetThumbUrl)) {
            return null;
        }
        imageView = new ImageView(getContext());
        int sampleSize = issuePage.getSampleSize();

        int defaultImageWidth;
        // A single page (skipImageSizeFix) fills the screen width minus the card's horizontal
        // padding and a further 30dp; list pages keep the page's own width.
        if (skipImageSizeFix) {
            defaultImageWidth = pageSizer.screenWidth -
                    rootView.getPaddingLeft() -
                    rootView.getPaddingRight() -
                    DisplayUtils.dp(30);
        } else {
            defaultImageWidth = page.getPageWidth();
        }

        int imageWidth = defaultImageWidth;
        // Height is the width divided by the sample size and multiplied by the scaled height; e.g.
        // width 300, sample size 100 and scaled height 150 give 450.
        int defaultImageHeight = (int) ((float) defaultImageWidth * 1.0f / (float) sampleSize * (float) issuePage.getScaledHeight());
        int imageHeight = defaultImageHeight;
        // Above the cap, height becomes the cap. List pages also shrink their width by the same
        // ratio, so with a 400 px cap the 300 by 450 page becomes 266 by 400. A single page keeps
        // its width and relies on top-cropping instead.
        if (defaultImageHeight > maxImageHeight) {
            imageHeight = maxImageHeight;

            if(!skipImageSizeFix)
            {
                imageWidth = (int) ((float) maxImageHeight * 1.0f / (float) defaultImageHeight * (float) defaultImageWidth);
            }
        }

        String pageSetPageUrl = imageUrlBuilder.buildUrl(pageSetThumbUrl, new UrlBuilder.Parameters(issuePage.getCid(), Integer.valueOf(issuePage.getPageNumber()), null, issuePage.getIssueDate(), Integer.valueOf(issuePage.getIssueVersion()), null, Integer.valueOf(sampleSize), null, issuePage.getTicket()));
        RequestBuilder<Drawable> builder = Glide.with(imageView.getContext()).load(pageSetPageUrl);
        // The single page is cropped from the top to fit its fixed-width box; list pages are
        // decoded at exactly the computed size.
        if (skipImageSizeFix) {
            builder.apply(RequestOptions.bitmapTransform(new TopCropTransformation()));
        } else {
            builder.apply(RequestOptions.overrideOf(imageWidth, imageHeight));
        }
        builder.into(imageView);
        rootView.addView(imageView, new LinearLayout.LayoutParams(imageWidth, imageHeight));
        // The title strip is 40dp high, as wide as the image and pinned to the bottom of the card,
        // overlaying the image.
        if (showTitle) {
            View titleView = LayoutInflater.from(imageView.getContext()).inflate(ResIdsMain.page_set_title, null);
            ((TextView)titleView.findViewById(ViewIds.page_set_publication)).setText(issuePage.getPublicationName());
            ((TextView)titleView.findViewById(ViewIds.page_set_date)).setText(issuePage.getDisplayDate());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageWidth, DisplayUtils.dp(40));
            params.gravity = Gravity.BOTTOM;
            rootView.addView(titleView, params);
        }

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure, including an unparsable issue date or a missing readingFlow, is
                // logged and the tap is otherwise ignored.
                try {
                    NewspaperInfo newspaperInfo = new NewspaperInfo();
                    newspaperInfo.cid = issuePage.getCid();
                    newspaperInfo.date = IssuePage.compactDateFormat.parse(issuePage.getIssueDate());
                    newspaperInfo.pageNumber = issuePage.getPageNumber();
                    readingFlow.onNewspaperSelected(newspaperInfo, true);
                } catch (Exception e) {
                    Logger.log("PageSetView", "can't open newspaper " + issuePage.getCid() + " from " + issuePage.getIssueDate() + " : " + e.getMessage());
                }
            }
        });
        return imageView;
    }

    public void setPages(List<IssuePage> pages, int initialHeight, boolean isRtl, FlowCallbacks readingFlow, PageSizer pageSizer) {
        layoutPages(pages, initialHeight, isRtl, true, readingFlow, pageSizer);
    }

    public void layoutPages(List<IssuePage> pages, int initialHeight, boolean isRtl, boolean showTitle, FlowCallbacks readingFlow, PageSizer pageSizer) {
        // Old children are removed first, so repeated calls replace the content instead of
        // stacking it; an empty list leaves the view blank.
        this.removeAllViews();
        this.readingFlow = readingFlow;
        if (pages.isEmpty()) {
            return;
        }

        if (pages.size() == 1) {
            CardView cardView = new CardView(getContext());
            androidx.core.view.ViewCompat.setElevation(cardView, DisplayUtils.dp(2));
            cardView.setUseCompatPadding(true);
            addView(cardView);
            // Only this single-page image is remembered, for clearImages; list images are cleared
            // by their holders when rebound.
            singleImage = createPageView(pages.get(0), true, showTitle, pageSizer, cardView);
            return;
        }

        RecyclerViewEx recyclerView = new RecyclerViewEx(getContext(), null);
        // Items get wrap-content layout params, so each card takes the size of the image it holds.
        // Orientation 0 is HORIZONTAL, and reverse layout places the first page at the right edge
        // for right-to-left issues.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), 0, false) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        };
        layoutManager.setReverseLayout(isRtl);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new PageSetAdapter(pages, pageSizer));
        recyclerView.addItemDecoration(outerPaddingNeeded ? new EdgeSpacingDecoration(isRtl, DisplayUtils.dp(20), pages) : new EdgeInsetDecoration(isRtl, DisplayUtils.dp(20), pages));
        // Height is the initial height capped at maxImageHeight, plus 20dp; e.g. any initial
        // height above the cap gives the cap plus 20dp.
        addView(recyclerView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (initialHeight > maxImageHeight ? maxImageHeight : initialHeight) + DisplayUtils.dp(20)));
    }

    public void clearImages() {
        // Only affects the single-page image; images inside the list are handled by
        // PageSetViewHolder.bind.
        GlideRequestCleaner.clearView(getContext(), singleImage);
    }

    public void setOuterPaddingNeeded(boolean outerPaddingNeeded) {
        this.outerPaddingNeeded = outerPaddingNeeded;
    }

    private class PageSetViewHolder extends BaseViewHolder {

        ImageView image;

        CardView cardView;

        public PageSetViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView;
            androidx.core.view.ViewCompat.setElevation(cardView, DisplayUtils.dp(4));
        }

        @Override
        public void bind() {
            if (image != null) {
                GlideRequestCleaner.clearView(getContext(), image);
            }
        }
    }

    private class PageSetAdapter extends SafeRecyclerAdapter<PageSetViewHolder> {

        private List<IssuePage> pages;

        private PageSizer pageSizer;

        public PageSetAdapter(List<IssuePage> pages, PageSizer pageSizer) {
            this.pages = pages;
            this.pageSizer = pageSizer;
        }

        @Override
        public void onBindViewHolder(PageSetViewHolder holder, int position) {
            // Clearing the old request, removing the old image and title, then building anew keeps
            // each recycled card to one page; only position 0 gets the title strip.
            holder.bind();
            holder.cardView.removeAllViews();
            // image stays null when createPageView found no thumbnail URL.
            holder.image = createPageView(pages.get(position), false, position == 0, pageSizer, holder.cardView);
        }

        @Override
        public PageSetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PageSetViewHolder(new CardView(getContext()));
        }

        @Override
        public int getItemCount() {
            return pages != null ? pages.size() : 0;
        }
    }
}
