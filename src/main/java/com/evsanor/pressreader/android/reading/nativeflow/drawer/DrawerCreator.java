package com.evsanor.pressreader.android.reading.nativeflow.drawer;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the content of a side drawer and its settings: whether it may be swiped open and on
 * which side it sits.
 */
public interface DrawerCreator {
    boolean isUnlocked();

    boolean isRightToLeft();

    View createView(ViewGroup parent);

    /**
     * Called once each time the user starts dragging the drawer open.
     */
    void onOpened(int source);
}
