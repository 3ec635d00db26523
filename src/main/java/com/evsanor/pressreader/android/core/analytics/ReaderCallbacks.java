/*
 * Contract for a reader screen: open, close, paging and dismissal events, a page selection with a
 * success flag, boolean mode toggles, and resume, pause and destroy hooks.
 */
package com.evsanor.pressreader.android.core.analytics;

public interface ReaderCallbacks {
    void onOpen();
    void onPageSelected(int pageNumber, boolean success);
    void onClose();
    void onNext();
    void onPrevious();
    void onCancel();
    void onDismiss();
    void onRefresh();

    void setNightMode(boolean enabled);
    void setLocked(boolean enabled);
    void setZoomEnabled(boolean enabled);
    void setSoundEnabled(boolean enabled);

    void onResume();
    void onPause();
    void onDestroy();
}
