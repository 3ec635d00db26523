package com.evsanor.pressreader.android;

/**
 * Posted to the UI thread by DocumentLoadListener.onReady. The tooltip appears 2000 ms later, and
 * only while the activity is alive and has content.
 */
class UiRefreshTask implements Runnable {

    final DocumentLoadListener listener;

    UiRefreshTask(DocumentLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (!listener.view.isFinishing() && (listener.view.loadingView != null)) {
            listener.view.tooltipController.refresh(2000L);
        }
    }
}
