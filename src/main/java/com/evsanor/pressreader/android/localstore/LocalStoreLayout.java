/*
 * Works out grid geometry for the local store from screen size and density: the column count, cell
 * width and height, and the gutter and slot widths. The constructor reads the display metrics and
 * drawable paddings, then runs one layout pass. Callers can call layout again with new dimensions,
 * for example after rotation. An offset of 0 sizes cells from screen height; any other offset
 * sizes them from screen width.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evsanor.pressreader.android.DimenIds;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.view.ViewUtils;

public class LocalStoreLayout {
    private final Rect contentPadding;
    private final Rect shadowPadding;
    private final int padding;
    private int offset;
    private int columns;
    private int maxColumns;
    private int cellWidth;
    private int cellHeight;
    private int gutter;
    private int slotWidth;
    private boolean landscape;
    private int screenWidth;
    private int screenHeight;
    private boolean hub;
    private boolean laidOut;

    public LocalStoreLayout(Context context, final boolean hub) {
        // The default offset is 0 on tablets and 1 elsewhere, so tablets take the height-based
        // branch of layout.
        this(context, hub, getDefaultOffset());
    }

    /**
     * The offset argument only picks the layout branch; the stored offset field is set from
     * getTopOffset instead.
     */
    public LocalStoreLayout(Context context, final boolean hub, int offset) {
        this.hub = hub;

        // Side padding is 16 density units on tablets and 14 elsewhere, truncated to whole pixels.
        if (DisplayUtils.isTablet()) {
            padding = (int) (DisplayUtils.density * 16);
        } else {
            padding = (int) (DisplayUtils.density * 14);
        }

        Display currentDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        currentDisplay.getMetrics(metrics);
        landscape = metrics.widthPixels >= metrics.heightPixels;
        this.offset = getTopOffset(context);

        this.contentPadding = ViewUtils.getScaledPadding(context.getResources().getDrawable(DrawableIds.content_background));
        this.shadowPadding = ViewUtils.getScaledPadding(context.getResources().getDrawable(DrawableIds.shadow_background));

        layout(metrics.widthPixels, metrics.heightPixels, offset);

        // The constructor's own layout pass leaves laidOut false, so only a later explicit layout
        // call marks it true.
        laidOut = false;
    }

    private int getMinCellWidth() {
        return DisplayUtils.dpToPx(190);
    }

    private static int getDefaultOffset() {
        return DisplayUtils.isTablet() ? 0 : 1;
    }

    /**
     * On a tablet held in portrait, 44 density units are taken off the dimension resource.
     */
    public static int getTopOffset(Context context) {
        int topOffset = context.getResources().getDimensionPixelOffset(DimenIds.local_store_top_offset);
        if (DisplayUtils.isTablet()) {
            Display currentDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            currentDisplay.getMetrics(metrics);
            if (metrics.heightPixels >= metrics.widthPixels) {
                return (int) (topOffset - (44 * DisplayUtils.density));
            }
        }
        return topOffset;
    }

    /**
     * Adds one column only for a hub in portrait, at density 1.5 or below, on a large screen whose
     * long-to-short side ratio is under 1.4. For example, 768x1024 gives a ratio of about 1.33 and
     * gets an extra column; 800x1280 gives 1.6 and does not.
     */
    private int adjustColumns(int screenWidth, int screenHeight, int columns) {
        if (hub) {
            if (!landscape) {
                if (DisplayUtils.density <= 1.5f && DisplayUtils.isLargeScreen()) {
                    float ratio = ((float) Math.max(screenWidth, screenHeight)) / ((float) Math.min(screenWidth, screenHeight));
                    if (ratio < 1.4f) {
                        return columns + 1;
                    }
                }
            }
        }

        return columns;
    }

    /**
     * Cells are 1.36 times taller than wide on phones, and square on tablets.
     */
    private float getScale() {
        return DisplayUtils.isTablet() ? 1f : 1.36f;
    }

    public void layout(int screenWidth, int screenHeight, int offset) {
        laidOut = true;
        landscape = screenWidth >= screenHeight;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;

        float v = (float) screenHeight;
        // A band of 44 density units is reserved before the height is split into cells.
        float contentHeight = v - (44f * DisplayUtils.density);

        // offset 0 sizes the cells by screen height, any other offset by screen width
        if (offset == 0) {
            // For example, with density 1, a height of 800, zero paddings and a minimum cell width
            // of 190: contentHeight is 756, columns 3, cellWidth 252, maxColumns 4 and cellHeight
            // 189.
            columns = (int) (contentHeight / (getMinCellWidth() * getScale()));
            columns = Math.max(2, adjustColumns(screenWidth, screenHeight, columns));
            cellWidth = (int) ((1f / getScale()) * ((contentHeight + contentPadding.top + contentPadding.bottom) / columns - contentPadding.top - contentPadding.bottom));
            maxColumns = columns + 1;
            cellHeight = (int) ((contentHeight + shadowPadding.top + shadowPadding.bottom) / maxColumns - shadowPadding.top - shadowPadding.bottom);
            // At least two slots are used; continuing the example, 756 / 124 gives 6, so slotWidth
            // is 126 and gutter is 112.
            slotWidth = (int) (1f * contentHeight / Math.max(2, (int) (contentHeight / DisplayUtils.dpToPx(124))));
            gutter = slotWidth - DisplayUtils.dpToPx(14);
        } else {
            // The usable width subtracts the side padding on both edges and the content drawable's
            // horizontal padding.
            float screenWidthLocal = ((float) screenWidth) - 2 * padding - (contentPadding.left + contentPadding.right);
            // For example, with width 1080, padding 28, zero content padding and a minimum cell
            // width of 380: the usable width is 1024, giving 2 columns of 512.
            columns = (int) (screenWidthLocal / getMinCellWidth());
            columns = Math.max(2, adjustColumns(screenWidth, screenHeight, columns));
            cellWidth = (int) (screenWidthLocal / columns * 1f);
            gutter = DisplayUtils.dpToPx(75);
            slotWidth = gutter + DisplayUtils.dpToPx(14);
        }
    }

    public int getPadding() {
        return padding;
    }

    public int getCellHeight() {
        // Height is taken from the cell width and scale, not from the cellHeight field, so on a
        // phone a 512 wide cell is 696 tall.
        return (int) (cellWidth * getScale());
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public String toString() {
        return "Height=" + getCellHeight() + " Width=" + getCellWidth() + " Hub=" + hub;
    }
}
