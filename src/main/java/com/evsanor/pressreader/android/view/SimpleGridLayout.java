/*
 * Lays child views out in a grid of equal square cells, filling down each column when the
 * orientation is vertical and across each row otherwise. The constructor picks one of two modes: a
 * fixed cell size, from which onMeasure works out how many rows or columns fit, or a fixed cell
 * count, from which onMeasure works out the cell size. onMeasure stores cellSize, rowCount and
 * columnCount in fields that onLayout then reads, so a layout pass relies on the measure pass
 * before it.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.StyleAttrs;

/**
 * Specialized layout which arranges child
 * views in grid.
 * Children should not have margins
 */
public class SimpleGridLayout extends ViewGroup {
    
    /**
     * Set from the cell-count attribute or setColumnCount only for horizontal grids; in every
     * other case onMeasure recomputes it from the child count.
     */
    private int columnCount;
    private int rowCount;
    private int orientation;
    private int cellSize;
    private boolean fixedCellSize;
    
    public SimpleGridLayout(Context context) {
        super(context);
    }

    public int getCellSize() {
        return cellSize;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getRowCount() {
        return rowCount;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        // Children are placed from the grid origin in child order, each in exactly one cellSize
        // square.
        for (int i = 0; i < count; ++i) {
                View c = getChildAt(i);
            if (orientation == LinearLayout.VERTICAL) {
                // Vertical grids fill a column before moving right: with rowCount 3, child 4 lands
                // in column 1, row 1.
                int col = i / rowCount;
                int row = i % rowCount;
                int left = col * cellSize;
                int top = row * cellSize;
                int right = left + cellSize;
                int bottom = top + cellSize;
                c.layout(left, top, right, bottom);
            } else {
                // Horizontal grids fill a row before moving down: with columnCount 4, child 5
                // lands in column 1, row 1, so left = cellSize.
                int col = i % columnCount;
                int row = i / columnCount;
                int left = col * cellSize;
                int top = row * cellSize;
                int right = left + cellSize;
                int bottom = top + cellSize;
                c.layout(left, top, right, bottom);
            }
            
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measure supplies the available width or height that the cell maths below
        // divides up.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        if (fixedCellSize) {
            if (orientation == LinearLayout.VERTICAL) {
                // Fixed size, e.g. height 350 and cellSize 100, gives 3 rows; 7 children then need
                // ceil(7/3) = 3 columns. Math.max keeps at least one row when the height is
                // smaller than a cell.
                rowCount = Math.max(1, getMeasuredHeight() / cellSize);
                columnCount = (int)Math.ceil((float)count / (float)rowCount);
            } else {
                columnCount = Math.max(1, getMeasuredWidth() / cellSize);
                rowCount = (int)Math.ceil((float)count / (float)columnCount);
            }
        } else {
            if (orientation == LinearLayout.VERTICAL) {
                // Fixed count, e.g. width 300 and 4 columns, gives cellSize 75 (integer division
                // drops any remainder); 10 children then need ceil(10/4) = 3 rows.
                cellSize = getMeasuredHeight() / rowCount;
                columnCount = (int)Math.ceil((float)count / (float)rowCount);
            } else {
                cellSize = getMeasuredWidth() / columnCount;
                rowCount = (int)Math.ceil((float)count / (float)columnCount);
            }
        }
       
        // The measured size is replaced by the exact grid extent, so it can be smaller or larger
        // than the space the parent offered.
        setMeasuredDimension(columnCount * cellSize, rowCount * cellSize);        
        
        // Each child is forced to exactly one cell in both directions, which is why child margins
        // are not supported.
        int widthSpec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; ++i) {
            View c = getChildAt(i);
            c.measure(widthSpec, heightSpec);
        }
    }

    /**
     * Only stores the value; no new layout is requested here, and it has effect only for
     * horizontal grids without a fixed cell size.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }
   
    public SimpleGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public SimpleGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.SimpleGridLayout, defStyle, 0);
        orientation = a.getInt(StyleAttrs.SimpleGridLayout_orientation, LinearLayout.HORIZONTAL);
        // A cell size takes precedence over a cell count when both attributes are set.
        if (a.hasValue(StyleAttrs.SimpleGridLayout_cellSize)) {
            // Converted to whole pixels, truncating any fractional dimension.
            cellSize = a.getDimensionPixelOffset(StyleAttrs.SimpleGridLayout_cellSize, 0);
            fixedCellSize = true;
        } else {
            // the count means rows for vertical grids and columns otherwise
            if (a.hasValue(StyleAttrs.SimpleGridLayout_cellCount)) {
                if (orientation == LinearLayout.VERTICAL) {
                    rowCount = a.getInt(StyleAttrs.SimpleGridLayout_cellCount, 1);
                } else {
                    columnCount = a.getInt(StyleAttrs.SimpleGridLayout_cellCount, 1);
                }
                fixedCellSize = false;
            }
        }
        // The TypedArray is released once both attributes have been read.
        a.recycle();
    }

}
