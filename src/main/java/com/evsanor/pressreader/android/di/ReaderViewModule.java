/*
 * Sizes PageSizer views to the display minus the status bar through one shared helper.
 */
package com.evsanor.pressreader.android.di;

import android.content.Context;
import android.graphics.Point;

import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;

public class ReaderViewModule {
    PageSizer provideReaderView(
        Context context) {
        return createReaderView(context);
    }

    PageSizer provideAltReaderView(
        Context context) {
        return createReaderView(context);
    }

    private PageSizer createReaderView(Context context) {
        // The display size comes from AppContainer's application context, not from the context
        // passed in.
        final Point size = DisplayUtils.getDisplaySize(AppContainer.peekInstance().getAppContext());
        // Only the height is reduced: a 1080x1920 display with a 63-pixel status bar gives
        // PageSizer(context, 1080, 1857).
        size.y -= DisplayUtils.getStatusBarHeight(context);
        return new PageSizer(context, size.x, size.y);
    }
}
