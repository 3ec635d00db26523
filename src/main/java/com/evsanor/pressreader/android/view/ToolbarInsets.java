package com.evsanor.pressreader.android.view;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.di.AppContainer;

/**
 * What the reader's bars cover of a page outside full-screen mode: the toolbar at the top and the
 * compact page slider at the bottom, in pixels.
 */
public final class ToolbarInsets {

    private ToolbarInsets() {
    }

    public static int getTop() {
        return AppContainer.peekInstance().getAppContext().getResources().getDimensionPixelSize(R.dimen.toolbar_height);
    }

    public static int getBottom() {
        return AppContainer.peekInstance().getAppContext().getResources().getDimensionPixelSize(R.dimen.compactPageImageHeight);
    }
}
