/*
 * Binds BannerItem entries to RecyclerView cells of fixed 48dp height that show a title and,
 * depending on item type, a badge or a country flag. onBindViewHolder measures the upper-cased
 * title with a StaticLayout against the cell's usable width to choose between a centered title and
 * a tightly sized left-aligned one. That choice also decides whether a type 2 item may show a
 * flag. Cell width comes from the LocalStoreLayout sizer and differs on tablets, and taps go to an
 * optional IssueClickListener.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.NewspaperFiltersKt;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.FlagUrlProvider;
import com.evsanor.pressreader.android.core.images.rxload.RxUrlLoadModel;
import com.evsanor.pressreader.android.resources.DrawableIds;
import com.evsanor.pressreader.android.resources.LayoutRes;
import com.evsanor.pressreader.android.resources.ViewIds;
import com.evsanor.pressreader.android.view.BaseViewHolder;
import com.evsanor.pressreader.android.view.SafeRecyclerAdapter;

import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

public class IssueListAdapter extends SafeRecyclerAdapter<IssueListAdapter.IssueViewHolder> {

    /**
     * Receives the tapped item and view; when no listener is set, taps are silently ignored.
     */
    public interface IssueClickListener {
        void onClick(BannerItem issue, View btn);
    }

    public class IssueViewHolder extends BaseViewHolder {
        public TextView titleView;
        public TextView dateView;
        public ImageView coverView;
        /**
         * Per-holder subscriptions, cleared on bind and at the start of every onBindViewHolder so
         * a recycled cell drops work meant for its previous item.
         */
        private CompositeDisposable disposables = new CompositeDisposable();

        public IssueViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.issueTitle);
            dateView = itemView.findViewById(ViewIds.issueDate);
            coverView = itemView.findViewById(ViewIds.issueCover);
            dateView.setTextSize(10);

            // -2 is WRAP_CONTENT width; only the height is fixed.
            itemView.setLayoutParams(new LinearLayout.LayoutParams(-2, getItemHeight()));

            // Bottom padding is 3dp on tablets and 1dp on phones.
            dateView.setPadding(0, 0, DisplayUtils.dp(5), DisplayUtils.dp(DisplayUtils.isTablet() ? 3 : 1));
        }

        @Override
        public void bind() {
            coverView.setTag(null);
            disposables.clear();
        }
    }

    private final Context context;
    private final LocalStoreLayout sizer;
    private final NewspaperFilter filter;
    private IssueClickListener clickListener;

    private List<BannerItem> issues;

    /**
     * Shared by all instances and set to 2dp per side in the static block; onBindViewHolder
     * subtracts its left and right from the usable title width.
     */
    public static final Rect padding = new Rect();

    public IssueListAdapter(Context context, List<BannerItem> issues, LocalStoreLayout sizer) {
        this.context = context;
        this.sizer = sizer;

        compact = false;
        showTitle = true;
        showDate = false;
        filter = NewspaperFiltersKt.createAllFilter();


        this.issues = issues;
    }

    final private boolean compact;
    final private boolean showTitle;
    final private boolean showDate;

    private final CompositeDisposable disposables = new CompositeDisposable();

    public static int getItemHeight() {
        return DisplayUtils.dp(48);
    }

    private void onIssueClicked(BannerItem issue, View view) {
        if (clickListener != null) {
            clickListener.onClick(issue, view);
        }
    }

    static {
        padding.set(DisplayUtils.dp(2), DisplayUtils.dp(2), DisplayUtils.dp(2), DisplayUtils.dp(2));
    }

    /**
     * Tablets use the sizer's cell width. Phones start at screen width / 2.25, and when that many
     * cells would not fill the screen, the width minus margins is split evenly. For example, with
     * screen 900, density 2 and sizer padding 40, two items give itemWidth 400; 800 < 900, so w =
     * 900 - (40 - 16) * 2 = 852, columns = 2, and the width is 852 / 2 = 426.
     */
    protected int computeItemWidth(IssueViewHolder holder, int position) {
        if (DisplayUtils.isTablet()) {
            return sizer.getCellWidth();
        }

        float screenWidth = sizer.getScreenWidth();
        float itemWidth = screenWidth / 2.25f;

        if ((itemWidth * getItemCount()) < screenWidth) {
            float padding = 8 * DisplayUtils.density;
            float w = screenWidth - ((sizer.getPadding() - padding) * 2);
            int columns = (int)(w / (itemWidth));
            itemWidth = w / Math.min(getItemCount(), columns);
        }

        return (int) itemWidth;
    }

    @Override
    public void onBindViewHolder(IssueViewHolder holder, int position) {
        holder.disposables.clear();

        View itemView = holder.itemView;

        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        // Reset to wrap content because a previous bind of this holder may have set an explicit
        // width.
        lp.width = -2;

        BannerItem issue = issues.get(position);

        // Usable title width. For example, on a tablet with cell 300 and density 2: 300 - 80 =
        // 220, minus 4 + 4 padding = 212, minus 72 = 140.
        int padding = DisplayUtils.isTablet() ? 20 : 10;
        float width = computeItemWidth(holder, position) - padding * 2 * DisplayUtils.density;
        width -= IssueListAdapter.padding.left;
        width -= IssueListAdapter.padding.right;

        width = (int) width;

        width -= 36 * DisplayUtils.density;

        // Clamped at zero so StaticLayout never receives a negative width.
        int maxWidth = Math.max(0, (int) width);

        boolean isTitleCentered;

        TextView textView = holder.titleView;
        // The word count is compared with the measured line count: more lines than words means
        // some word itself had to break.
        String[] split = issue.title.split(" ");

        StaticLayout sl = new StaticLayout(issue.title.toUpperCase(), textView.getPaint(), maxWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
        // Anything other than type 2, or a title that breaks inside a word, is centered with no
        // line limit. Otherwise the view is sized to the widest measured line plus one pixel.
        if (issue.type != 2 || sl.getLineCount() > split.length) {
            isTitleCentered = true;
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            textView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            textView.setMaxLines(Integer.MAX_VALUE);
        } else {
            isTitleCentered = false;
            textView.setGravity(Gravity.NO_GRAVITY);
            float w = 0;
            for (int i = 0; i < sl.getLineCount(); i++) {
                w = Math.max(w, sl.getLineWidth(i));
            }

            textView.getLayoutParams().width = (int) (w + 1);
            // Multi-word titles on phones are allowed at least two lines even if the measurement
            // needed one.
            if (DisplayUtils.isTablet() || split.length <= 1) {
                textView.setMaxLines(sl.getLineCount());
            } else {
                textView.setMaxLines(Math.max(2, sl.getLineCount()));
            }

            // On phones with more than two items, the cell width is set to the title width plus
            // 37dp and 32dp, overriding wrap content.
            if (!DisplayUtils.isTablet() && issues.size() > 2) {
                itemView.getLayoutParams().width = textView.getLayoutParams().width + DisplayUtils.dp(37) + DisplayUtils.dp(32);
            }
        }

        // Needed because the width was changed directly on the existing layout params.
        textView.requestLayout();
        textView.setText(issue.title);

        TextView dateTextView = holder.dateView;
        dateTextView.setVisibility(View.GONE);

        ImageView coverView = holder.coverView;
        // Cancels any pending image load and hides the cover before choosing a badge, so a
        // recycled cell cannot keep an earlier flag or badge.
        Glide.with(coverView).clear(coverView);
        coverView.setTag(null);
        coverView.setVisibility(View.GONE);

        // Types 6 and 7 get the special badge and type 1 gets a free, magazine or newspaper badge,
        // all tinted white. Type 2 gets a flag only when its title is left-aligned and non-empty
        // and the filter has a country.
        if (issue.type == 6
                || issue.type == 7) {
            coverView.setVisibility(View.VISIBLE);
            coverView.setImageResource(DrawableIds.specialBadge);
            coverView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        else if (issue.type == 1) {
            coverView.setVisibility(View.VISIBLE);
            if (issue.filter.getMode() == NewspaperFilter.Mode.Free) {
                coverView.setImageResource(DrawableIds.freeBadge);
            } else {
                coverView.setImageResource(issue.filter.getType() == Publication.PublicationType.Magazine ? DrawableIds.magazineBadge : DrawableIds.newspaperBadge);
            }
            coverView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        else if (issue.type == 2 && !isTitleCentered && !TextUtils.isEmpty(issue.title)) {
            if (issue.filter.getCountry() != null) {
                // Clears the white tint a previous badge may have left, so the flag keeps its own
                // colours.
                coverView.setColorFilter(null);
                coverView.setVisibility(View.VISIBLE);

                int size = DisplayUtils.dp(30);
                // The flag is loaded as a 30dp square, with the country's ISO code passed
                // alongside the flag URLs.
                Glide.with(coverView).load(new RxUrlLoadModel(new FlagUrlProvider().loadFlagUrls(issue.filter.getCountry()), issue.filter.getCountry().getIsoCode())).apply(RequestOptions.overrideOf(size, size)).into(coverView);
            }
        }

        itemView.setOnClickListener(v -> onIssueClicked(issue, v));
    }

    @Override
    public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the layout params come only from the holder constructor.
        View itemView = LayoutInflater.from(context).inflate(LayoutRes.issueItem, null);

        return new IssueViewHolder(itemView);
    }

    public void setClickListener(IssueClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return issues.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Drops adapter-level subscriptions once no RecyclerView holds this adapter.
        disposables.clear();

        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
