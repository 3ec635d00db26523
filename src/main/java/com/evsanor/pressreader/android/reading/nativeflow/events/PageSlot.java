/*
 * Contract for page slots: index assignment, a view per container, and lock and ready flags.
 */
package com.evsanor.pressreader.android.reading.nativeflow.events;

import android.view.View;
import android.view.ViewGroup;

public interface PageSlot {

    void setIndex(int index);

    View obtainView(ViewGroup container);

    boolean isLocked();

    boolean isReady();
}
