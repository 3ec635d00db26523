/*
 * Static view helpers for geometry, padding, header sizes, screen size, dividers, grayscale
 * filtering and disposal of Rx subscriptions. Header height and offset depend on the user's
 * full-screen setting read through AppContainer, and several helpers convert dp through
 * DisplayUtils, so both must be ready before these are called.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.DimenIds;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.disposables.Disposable;

public class ViewUtils {

    public static Rect getRectRelativeTo(View view, ViewGroup root) {
        // Walks up from the view, adding each level's left and top until root is reached; root's
        // own offset is not added. A view at (10, 20) inside a parent at (5, 5) under root starts
        // at (15, 25). It uses layout positions, so translations and scrolling are ignored, and
        // the size comes from the last measure pass.
        Rect r = new Rect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        View currentLogicalChild = view;
        while (currentLogicalChild != root && currentLogicalChild != null) {
            r.offset(currentLogicalChild.getLeft(), currentLogicalChild.getTop());
            currentLogicalChild = (ViewGroup) currentLogicalChild.getParent();
        }
        return r;
    }

    /**
     * Null is ignored and any exception from dispose is swallowed, so teardown code can call this
     * without checks.
     */
    public static void closeQuietly(Disposable disposable) {
        try {
            if (disposable == null)
                return;

            disposable.dispose();
        } catch (Exception e) {
        }
    }

    /**
     * Returns a 1dp-high, full-width bar with 16dp side margins; its LinearLayout parameters suit
     * a LinearLayout parent.
     */
    public static FrameLayout createDivider(Context context) {
        FrameLayout divider = new FrameLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(1));
        params.setMargins(DisplayUtils.dpToPx(16), 0, DisplayUtils.dpToPx(16), 0);
        divider.setLayoutParams(params);
        divider.setBackgroundResource(ColorIds.divider);
        return divider;
    }

    /**
     * Raises the drawable's left, right and top padding to at least 8dp and leaves the bottom as
     * reported. At density 2 the floor is 16px, so padding of 10, 4 and 20 on left, right and top
     * becomes 16, 16 and 20.
     */
    public static Rect getScaledPadding(Drawable bg) {
        Rect pad = new Rect();
        bg.getPadding(pad);

        int basePad = (int) (DisplayUtils.density * 8);
        pad.left = Math.max(basePad, pad.left);
        pad.right = Math.max(basePad, pad.right);
        pad.top = Math.max(basePad, pad.top);
        return pad;
    }

    /**
     * Returns 0 in full-screen mode. On phones it adds the header dimension, 8dp and 2px; on
     * tablets 44dp plus 2px, so 90px if dpToPx(44) gives 88.
     */
    public static int getHeaderHeight() {
        if (!AppContainer.peekInstance().getUserProvider().isFullScreenMode()) {
            if (!DisplayUtils.isTablet())
                return 2 + AppContainer.peekInstance().getAppContext().getResources().getDimensionPixelSize(DimenIds.headerHeight)
                        + DisplayUtils.dpToPx(8);
            else
                return 2 + DisplayUtils.dpToPx(44);
        }
        return 0;
    }

    /**
     * Same full-screen rule as the header height: 0 in full screen, otherwise the offset dimension
     * plus 2px.
     */
    public static int getHeaderOffset() {
        if (!AppContainer.peekInstance().getUserProvider().isFullScreenMode()) {
            return 2 + AppContainer.peekInstance().getAppContext().getResources().getDimensionPixelOffset(DimenIds.headerOffset);
        }
        return 0;
    }

    @TargetApi(13)
    public static Pair<Integer, Integer> getScreenSize() {
        WindowManager wm = (WindowManager) AppContainer.peekInstance().getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        try {

            display.getSize(size);

        } catch (NoSuchMethodError e) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        return new Pair<>(size.x, size.y);
    }

    /**
     * Gives the root view's bounds relative to the window's visible display frame.
     */
    public static Rect getVisibleFrame(View rootView, Activity activity) {
        Rect outRect = new Rect();
        computeVisibleRect(rootView, outRect, new Rect(
                0,
                0,
                activity.getWindow().getDecorView().getWidth(),
                activity.getWindow().getDecorView().getHeight()
        ));

        return outRect;
    }

    /**
     * outAbsoluteRect is filled with the window's visible display frame, and outRect with the root
     * view offset from that frame's origin. A root view at screen y 80 under a frame whose top is
     * 24 gets top 56 and keeps its own width and height.
     */
    public static void computeVisibleRect(View rootView, Rect outRect, Rect outAbsoluteRect) {
        int[] rootViewLocation = new int[2];
        rootView.getLocationOnScreen(rootViewLocation);
        rootView.getWindowVisibleDisplayFrame(outAbsoluteRect);

        outRect.left = rootViewLocation[0] - outAbsoluteRect.left;
        outRect.top = rootViewLocation[1] - outAbsoluteRect.top;
        outRect.right = outRect.left + rootView.getWidth();
        outRect.bottom = outRect.top + rootView.getHeight();
    }

    /**
     * setSaturation(0) makes the matrix map every pixel to its luminance in all three colour
     * channels, giving grayscale while alpha is kept.
     */
    public static ColorFilter getGrayscaleFilter() {
        ColorMatrix matrix = new ColorMatrix(new float[]{
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 0, 1, 0
        });

        matrix.setSaturation(0);
        return new ColorMatrixColorFilter(matrix);
    }

    /**
     * Does nothing for a null view or one whose layout params hold no margins; otherwise it
     * requests layout so the new margins take effect.
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
            return;

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.setMargins(left, top, right, bottom);
        view.requestLayout();
    }
}
