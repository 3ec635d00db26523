/*
 * Gives RecyclerView items horizontal spacing so that gutters between columns match the outer
 * edges. getItemOffsets first handles views tagged as full width, which get no side insets, and
 * views tagged with a left-column flag, which get padding instead. For lists with two or three
 * spans it then computes left and right insets from each item's column. Items before
 * firstItemOffset are skipped.
 */
package com.evsanor.pressreader.android.view.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.DimenIds;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.config.DisplayUtils;

public class ColumnSpacingDecoration extends RecyclerView.ItemDecoration {
    /**
     * Fixed 16 dp value, used only for the tag-driven padding; the column insets read their
     * spacing from the dimension resource instead.
     */
    private final static int spacing = DisplayUtils.dpToPx(16);
    private int spanCount = 0;
    private int firstItemOffset = 0;
    private boolean hasEdges = false;

    /**
     * Leaves spanCount at 0, so getItemOffsets never computes column insets for this instance.
     */
    public ColumnSpacingDecoration() {
        hasEdges = true;
    }

    public ColumnSpacingDecoration(int spanCount, int firstItemOffset) {
        this.spanCount = spanCount;
        this.firstItemOffset = firstItemOffset;
    }

    private void applyColumnInsets(Rect outRect, View view, int position) {
        Context context = view.getContext();
        int spacing = context.getResources().getDimensionPixelOffset(DimenIds.column_spacing);
        // Column test with offset 0 and three spans: position 0 gives 1%3 == 1 (left), 1 gives 2
        // (middle), 2 gives 0 (right).
        boolean isLeft = (position + firstItemOffset + 1) % spanCount == 1;
        boolean isRight = (position + firstItemOffset + 1) % spanCount == 0;
        // Skips positions below firstItemOffset; a NO_POSITION of -1 with offset 0 is skipped too,
        // since -1 > -1 is false.
        if (position > (firstItemOffset - 1)) {
            if (spanCount == 2) {
                if (isRight) {
                    outRect.left = spacing / 2;
                    outRect.right = spacing;
                } else if (isLeft) {
                    outRect.left = spacing;
                    outRect.right = spacing / 2;
                }
            } else if (spanCount == 3) {
                // With spacing 48, the left item gets 48/16, the middle 32/32 and the right 16/48,
                // so each item loses 64 px and the columns stay equal width.
                if (isRight) {
                    outRect.left = spacing / 3;
                    outRect.right = spacing;
                } else if (isLeft) {
                    outRect.left = spacing;
                    outRect.right = spacing / 3;
                } else {
                    outRect.left = spacing * 2 / 3;
                    outRect.right = spacing * 2 / 3;
                }
            } else {
                // Any span count other than 2 or 3 gets zero side insets.
                outRect.left = 0;
                outRect.right = 0;
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (view.getTag(StringIds.tag_full_width) != null) {
            outRect.left = 0;
            outRect.right = 0;
            return;
        }

        if (view.getTag(StringIds.tag_left_column) != null) {
            // The tag must hold a Boolean. True gives a full-spacing left edge and a half-spacing
            // right edge, and false the reverse.
            boolean isLeft = (Boolean) view.getTag(StringIds.tag_left_column);
            int leftPadding = (isLeft) ? spacing : spacing / 2;
            int rightPadding = (isLeft) ? spacing / 2 : spacing;
            view.setPadding(leftPadding, spacing, rightPadding, spacing);
        }

        int position = parent.getChildAdapterPosition(view);
        // The check also keeps the modulo in applyColumnInsets away from a span count of zero.
        if (spanCount > 1) {
            applyColumnInsets(outRect, view, position);
        }
    }
}
