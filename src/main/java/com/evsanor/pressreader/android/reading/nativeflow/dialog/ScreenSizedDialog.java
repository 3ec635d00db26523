/*
 * Keeps a dialog's window sized to the screen: after setContentView, each layout change of the
 * content view resizes the window when the activity orientation or the view's width or height has
 * changed. Tablets get 70% of each screen dimension with a 600 dp floor; other devices get 90%.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;

import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

public class ScreenSizedDialog extends Dialog {

    private static final int minSizePx = DisplayUtils.dpToPx(600);
    /**
     * -1 is not a valid orientation value, so the first layout change always resizes.
     */
    private int lastOrientation = -1;

    public ScreenSizedDialog(Context context) {
        super(context);
    }

    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int orientation;
        Activity activity = ScreenNavigator.findActivity(getContext());
        if (activity != null) {
            orientation = activity.getResources().getConfiguration().orientation;
        } else {
            orientation = Configuration.ORIENTATION_UNDEFINED;
        }
        // top - bottom and left - right are the negated height and width, so a move without a size
        // change does not resize.
        if (lastOrientation != orientation
                || (top - bottom) != (oldTop - oldBottom)
                || (left - right) != (oldLeft - oldRight)) {
            updateWindowSize();
            lastOrientation = orientation;
        }
    }

    protected void updateWindowSize() {
        Point screenSize = DisplayUtils.getScreenSize(getContext());

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());

        int height = (int) (screenSize.y * 0.7);
        if (height < minSizePx) {
            height = minSizePx;
        }

        int width = (int) (screenSize.x * 0.7);
        if (width < minSizePx) {
            width = minSizePx;
        }

        // Example on a tablet with a 1200 x 1920 px screen where 600 dp is 1200 px: width 840
        // rises to 1200, height 1344 stays; a non-tablet 1080 px wide gets 972.
        params.width = DisplayUtils.isTablet() ? width : (int) (screenSize.x * 0.9);
        params.height = DisplayUtils.isTablet() ? height : (int) (screenSize.y * 0.9);
        getWindow().setAttributes(params);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        });
    }
}
