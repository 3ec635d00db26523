/*
 * Abstract RecyclerView adapter that lists the controller's page spreads as
 * PageSliderItemViewHolder rows and passes clicks to subclasses through onItemClick. At
 * construction it measures every entry offscreen with one throwaway holder, stores each size on
 * its info and sums them into a total. Binding refreshes the text, the selection against the
 * controller's current page and, on phones, the position-based scaling. Item ids are positions, so
 * they stay stable only while the spread list keeps its order.
 */
package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.core.config.DisplayUtils;

abstract class PageSliderSectionAdapter extends RecyclerView.Adapter<PageSliderItemViewHolder> {

    private final Context context;
    private final PageSliderController model;
    private int totalWidth;

    public PageSliderSectionAdapter(Context context, PageSliderController model) {
        this.context = context;
        this.model = model;
        // Measurement runs before any binding. measureItems must be called again if the spread
        // list changes, or the stored sizes and the total go stale.
        measureItems();
        setHasStableIds(true);
    }

    public void measureItems() {
        totalWidth = 0;
        Point screenSize = DisplayUtils.getDisplaySize(context);
        // This holder has no parent, so updateScale must never be called on it; measuring only
        // calls bind.
        PageSliderItemViewHolder viewHolder = new PageSliderItemViewHolder(LayoutInflater.from(context).inflate(ResIdsMain.page_slider_item, null), null);
        viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (PageSliderPageInfo pageItem : model.getPageSpreads()) {
            viewHolder.bind(pageItem);
            if (DisplayUtils.isTablet()) {
                // A zero spec is UNSPECIFIED in both dimensions, which gives the content's natural
                // width.
                viewHolder.itemView.measure(0, 0);
                pageItem.measuredWidth = viewHolder.itemView.getMeasuredWidth();
            } else {
                // On phones the entries are sized by height, so the height, limited by the screen
                // width, is stored as the item's extent.
                viewHolder.itemView.measure(View.MeasureSpec.makeMeasureSpec(screenSize.x, View.MeasureSpec.AT_MOST), 0);
                pageItem.measuredWidth = viewHolder.itemView.getMeasuredHeight();
            }
            totalWidth += pageItem.measuredWidth;
        }
    }

    public int getTotalWidth() {
        return totalWidth;
    }

    public PageSliderPageInfo getItem(int position) {
        return model.getPageSpreads().get(position);
    }

    @Override
    public void onBindViewHolder(PageSliderItemViewHolder holder, int position) {
        holder.bind(model.getPageSpreads().get(position));
        holder.updateSelection(model.getCurrentPage());
        holder.updateScale();
    }

    @Override
    public PageSliderItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PageSliderItemViewHolder holder = new PageSliderItemViewHolder(LayoutInflater.from(context).inflate(ResIdsMain.page_slider_item, null), parent);
        holder.itemView.setOnClickListener(clickListener);
        return holder;
    }

    @Override
    public int getItemCount() {
        return model.getPageSpreads().size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The holder comes from the tag that bind sets on the item view.
            onItemClick((PageSliderItemViewHolder) v.getTag());
        }
    };

    protected abstract void onItemClick(PageSliderItemViewHolder v);

}
