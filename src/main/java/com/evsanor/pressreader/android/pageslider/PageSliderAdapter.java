/*
 * Feeds a RecyclerView with one row per page slot that the controller holds, where each slot has a
 * left page, an optional right page and their widths. The constructor measures every slot once,
 * adds edge padding and sums the widths into a total content width. Binding hands the controller,
 * the slot and the current page to the view holder. Clicks on either page view go to the abstract
 * onPageClicked.
 */
package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.newspaperview.LayoutIds;
import com.evsanor.pressreader.android.view.SafeRecyclerAdapter;

import java.util.List;

abstract class PageSliderAdapter extends SafeRecyclerAdapter<PageSliderViewHolder> {
    private final Context context;
    private final PageSliderController controller;
    private int contentWidth;
    /**
     * One listener instance is shared by the left and right page views of every holder. It casts
     * the clicked view, so it may only be attached to PageSliderPageView instances.
     */
    private final View.OnClickListener pageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPageClicked((PageSliderPageView) v);
        }
    };

    public PageSliderAdapter(Context context, PageSliderController controller) {
        super();

        this.context = context;
        this.controller = controller;

        for (int i = 0; i < this.controller.getPageSlots().size(); i++) {
            PageSliderItem sliderItem = this.controller.getPageSlots().get(i);
            // A missing page measures as zero width.
            sliderItem.leftWidth = sliderItem.leftPage != null ? measurePage(sliderItem.leftPage) : 0;
            sliderItem.rightWidth = sliderItem.rightPage != null ? measurePage(sliderItem.rightPage) : 0;
            // Only the first and last slot get padding: half the gutter, truncated, so a gutter of
            // 9 gives 4. With a single slot, that slot gets it.
            sliderItem.padding = i == 0 || i == this.controller.getPageSlots().size() - 1 ? (int) (PageSliderItem.gutter / 2.0F) : 0;
        }

        // getWidth reads the widths and padding set above, so this sum must come after the first
        // loop.
        for (PageSliderItem item : this.controller.getPageSlots())
            contentWidth += item.getWidth();

        // Ids are just the adapter positions (see getItemId).
        setHasStableIds(true);
    }

    protected abstract void onPageClicked(PageSliderPageView page);

    protected int measurePage(Page page) {
        return PageSliderPageView.computePageWidth(page);
    }

    protected PageSliderViewHolder newViewHolder() {
        View rootView = LayoutInflater.from(context).inflate(LayoutIds.pageSliderItem, null);
        return new PageSliderViewHolder(rootView);
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public PageSliderItem getSlot(int position) {
        return ((PageSliderItem) controller.getPageSlots().get(position));
    }

    /**
     * Scans the slots in order and returns the index of the first one whose left or right page
     * equals the page. Returns -1 for null or for a page in no slot.
     */
    public int indexOfPage(Page page) {
        if (page == null) {
            return -1;
        }

        for (int i = 0;i < controller.getPageSlots().size();i++) {
            PageSliderItem item = controller.getPageSlots().get(i);

            if (page.equals(item.leftPage) || page.equals(item.rightPage)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only pages that have a slot and a currently laid-out holder are touched, and only the
     * matching side whose view is active gets updateState. notifyDataSetChanged then rebinds every
     * row regardless.
     */
    public void refreshVisiblePages(RecyclerView recyclerView, List<Page> pages) {
        for (Page page : pages) {
            int index = indexOfPage(page);
            if (index != -1) {
                PageSliderViewHolder holder = (PageSliderViewHolder) recyclerView.findViewHolderForAdapterPosition(index);
                if (holder != null) {
                    if (page.equals(holder.item.leftPage) && holder.leftPage.isActive()) {
                        holder.leftPage.updateState(true, true);
                    }
                    if (page.equals(holder.item.rightPage) && holder.rightPage.isActive()) {
                        holder.rightPage.updateState(true, true);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(PageSliderViewHolder holder, int position) {
        holder.bind(controller, controller.getPageSlots().get(position), controller.getCurrentPage());
    }

    @Override
    public PageSliderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final PageSliderViewHolder viewHolder = newViewHolder();
        viewHolder.leftPage.setOnClickListener(pageClickListener);
        viewHolder.rightPage.setOnClickListener(pageClickListener);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return controller.getPageSlots().size();
    }
}
