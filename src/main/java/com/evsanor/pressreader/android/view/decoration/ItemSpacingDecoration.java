/*
 * Puts bottomSpacing under every item whose exact class is not excluded, and may also add top
 * spacing to the first row. In a grid the first row spans as many positions as there are spans; in
 * any other layout it is position 0 alone.
 */
package com.evsanor.pressreader.android.view.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private int bottomSpacing;
    private int topSpacing;
    private boolean firstItemTop;

    /**
     * Matched by exact runtime class through equals, so subclasses of an excluded class still get
     * the bottom spacing.
     */
    private List<Class> excludedClasses = new ArrayList<>();

    public ItemSpacingDecoration(int bottomSpacing) {
        this.bottomSpacing = bottomSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!excludedClasses.contains(view.getClass())) {
            outRect.bottom = bottomSpacing;
        }

        int position = parent.getChildLayoutPosition(view);
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        // This branch uses bottomSpacing as the top inset, and it never applies inside a
        // GridLayoutManager.
        if (firstItemTop && position == 0 && (!(layoutManager instanceof GridLayoutManager))) {
            outRect.top = bottomSpacing;
        } else if (topSpacing != 0) {
            // Outside a grid, only position 0 counts as the first row. In a grid, positions below
            // the span count count.
            int firstRowFalseCount = 1;
            if (layoutManager instanceof GridLayoutManager) {
                // Example: with three spans, positions 0, 1 and 2 get topSpacing and position 3
                // does not.
                firstRowFalseCount = ((GridLayoutManager) layoutManager).getSpanCount();
            }

            boolean isFirstRow = position < firstRowFalseCount;
            if (isFirstRow) {
                outRect.top = topSpacing;
            }
        }
    }

    public void setExcludedClasses(List<Class> excludedClasses) {
        // The list is stored as given, not copied, so later changes by the caller affect layout.
        this.excludedClasses = excludedClasses;
    }
}
