/*
 * A compact page slider that hides one view and sizes its strip from the compact image height plus
 * 40dp. Its item decoration overlaps neighbouring pages by 8dp and lays pages out using the
 * compact page view's width rule. When a page is clicked, the controller moves to it, the page
 * recycler becomes the active scroller and the slider scrolls there. A delayed page-selected
 * dispatch is then queued even if those steps throw.
 */
package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.newspaperview.DimenIds;
import com.evsanor.pressreader.android.newspaperview.LayoutIds;
import com.evsanor.pressreader.android.newspaperview.ViewIds;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

public class PageSliderCompact extends PageSliderView {
    public PageSliderCompact(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This runs after the superclass constructor. findViewById returns null if the inflated
        // layout lacks this view, and then this line throws.
        findViewById(ViewIds.compactHiddenView).setVisibility(GONE);
    }

    @Override
    public int getLayout() {
        return LayoutIds.pageSliderCompact;
    }

    @Override
    protected int getPagesHeight() {
        // With page images hidden the strip reserves no height; otherwise the height is the image
        // height plus 40dp in pixels, e.g. a 120px image with 40dp = 80px gives 200px.
        if (showPageImages) {
            final Resources resources = getResources();
            int res = DimenIds.compactPageImageHeight;
            return resources.getDimensionPixelOffset(res) + DisplayUtils.dpToPx(40);
        } else {
            return 0;
        }
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // A view that is being removed can report RecyclerView.NO_POSITION (-1), which
                // matches neither end and so gets the interior offsets.
                final int pos = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
                // Interior items get negative 8dp margins on both sides so that adjacent pages
                // overlap. The first item instead gets a positive 8dp left inset and the last item
                // a positive 8dp right inset.
                int left = -DisplayUtils.dpToPx(8);
                int right = -DisplayUtils.dpToPx(8);
                // The first check wins, so with a single item, position 0 gets the positive left
                // inset but keeps the negative right offset.
                if (pos == 0) {
                    left = DisplayUtils.dpToPx(8);
                } else if (pos == parent.getAdapter().getItemCount() - 1) {
                    right = DisplayUtils.dpToPx(8);
                }
                outRect.set(left, 0, right, 0);
            }
        };
    }

    /**
     * This overrides the base hook with no action, so this variant performs no scroll reset.
     */
    @Override
    protected void resetScroll() {

    }

    @Override
    protected boolean isTablet() {
        // Always reports tablet mode, whatever the device.
        return true;
    }

    @Override
    protected PageSliderAdapter createPageAdapter() {
        return new PageSliderAdapter(ScreenNavigator.findActivity(getContext()), controller) {
            @Override
            protected int measurePage(Page page) {
                // The adapter measures with the same static rule that the compact page view uses
                // in computeWidth, so the measured width and the bound width agree.
                return PageSliderCompactPageView.computePageWidth(page);
            }

            @Override
            protected PageSliderViewHolder newViewHolder() {
                // With a null parent, LayoutInflater ignores the layout parameters of the item's
                // root element.
                return new PageTitleHolder(LayoutInflater.from(PageSliderCompact.this.getContext())
                        .inflate(LayoutIds.pageSliderCompactItem, null));
            }

            @Override
            protected void onPageClicked(PageSliderPageView pageView) {
                // The finally block ensures the delayed page-selected dispatch runs even if
                // setting the page or scrolling throws; the exception still propagates afterwards.
                try {
                    PageSliderCompact.this.controller.setCurrentPage(pageView.page);

                    // This is set before scrollToCurrentPage so that the call sees the page
                    // recycler as the active scroller.
                    PageSliderCompact.this.activeScroller = PageSliderCompact.this.pageRecycler;
                    PageSliderCompact.this.scrollToCurrentPage(false, false);
                } finally {
                    PageSliderCompact.this.dispatchPageSelectedDelayed(pageView.page.getNumber());
                }
            }
        };
    }
}
