/*
 * Gives every item a fixed left margin, except that outside a grid the item at adapter position 0
 * gets none.
 */
package com.evsanor.pressreader.android.view.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LeftMarginDecoration extends RecyclerView.ItemDecoration {
    private int leftMargin;

    public LeftMarginDecoration(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getLayoutManager() instanceof GridLayoutManager || parent.getChildAdapterPosition(view) != 0) {
            outRect.left = leftMargin;
        } else {
            // Explicitly zeroed so the first item of a linear list sits flush against the left
            // edge.
            outRect.left = 0;
        }
    }
}
