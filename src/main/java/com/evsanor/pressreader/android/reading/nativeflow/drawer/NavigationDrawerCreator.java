package com.evsanor.pressreader.android.reading.nativeflow.drawer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.newspaperview.NewspaperViewNavigationPanel;

/**
 * Puts the page navigation panel into the side drawer, on the right for right-to-left
 * issues.
 */
public class NavigationDrawerCreator implements DrawerCreator {
    private final NewspaperViewNavigationPanel panel;
    private final boolean rightToLeft;

    public NavigationDrawerCreator(NewspaperViewNavigationPanel panel, boolean rightToLeft) {
        this.panel = panel;
        this.rightToLeft = rightToLeft;
    }

    @Override
    public boolean isUnlocked() {
        return true;
    }

    @Override
    public boolean isRightToLeft() {
        return rightToLeft;
    }

    /**
     * The panel fills the drawer's height at its own maximum width.
     */
    @Override
    public View createView(ViewGroup parent) {
        panel.setLayoutParams(new FrameLayout.LayoutParams(panel.getMaxWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        return panel;
    }

    /**
     * The drawer slides the panel in by itself, so nothing more is needed here.
     */
    @Override
    public void onOpened(int source) {
    }
}
