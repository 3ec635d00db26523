/*
 * Serves one View fixed at construction as a page slot. obtainView returns that view whatever the
 * container, the lock flag never changes, and the slot always reports ready.
 */
package com.evsanor.pressreader.android.reading.nativeflow.events;

import android.view.View;
import android.view.ViewGroup;

public class FixedPageSlot implements PageSlot {

    private View view;
    private boolean locked;

    public FixedPageSlot(View view, boolean locked) {
        this.view = view;
        this.locked = locked;
    }

    @Override
    public void setIndex(int index) {

    }

    @Override
    public View obtainView(ViewGroup container) {
        return view;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
