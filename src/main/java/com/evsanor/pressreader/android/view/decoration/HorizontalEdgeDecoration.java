/*
 * Adds an 8 dp inset on one horizontal side of every item at an even layout position (0, 2, 4 …).
 * The constructor flag picks the left or the right side, and items at odd positions keep zero
 * insets.
 */
package com.evsanor.pressreader.android.view.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.core.config.DisplayUtils;

public class HorizontalEdgeDecoration extends RecyclerView.ItemDecoration {
    private final static int edgeSpacing = DisplayUtils.dpToPx(8);

    private boolean leftEdge;

    public HorizontalEdgeDecoration(boolean leftEdge) {
        this.leftEdge = leftEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        // The other side of an even item, and both sides of an odd item, are left as RecyclerView
        // passed them in.
        if (position % 2 == 0) {
            if (leftEdge) {
                outRect.left = edgeSpacing;
            } else {
                outRect.right = edgeSpacing;
            }
        }
    }
}
