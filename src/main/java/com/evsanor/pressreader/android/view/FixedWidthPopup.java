/*
 * Modal list popup whose content width is capped at the smaller of 320dp and the display width,
 * and which is shifted up by a themed offset. create() wraps the caller's context in the
 * popup-menu style before construction. show and dismiss log and swallow any throwable instead of
 * propagating it.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import androidx.appcompat.widget.ListPopupWindow;

import com.evsanor.pressreader.android.DimenIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.di.AppContainer;

public class FixedWidthPopup extends ListPopupWindow {

    public FixedWidthPopup(Context context) {
        super(context);
        setupPopup();
    }

    public static FixedWidthPopup create(Context context){
        final ContextThemeWrapper themeWrapper =
                new ContextThemeWrapper(context, StyleIds.popupMenu);
        return new FixedWidthPopup(themeWrapper);
    }

    private void setupPopup() {
        setModal(true);
        // For example, a 1080px-wide display at density 3 gives a 960px cap, so the content width
        // is 960px.
        setContentWidth(
                Math.min(
                        ((WindowManager) AppContainer.peekInstance().getAppContext().getSystemService(Context.WINDOW_SERVICE))
                                .getDefaultDisplay().getWidth(),
                        DisplayUtils.dpToPx(320))
        );

        // The dimension is negated, so the popup moves up by its pixel size.
        setVerticalOffset(
                -AppContainer.peekInstance().getAppContext().getResources().getDimensionPixelSize(
                        DimenIds.popupVerticalOffset)
        );
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
