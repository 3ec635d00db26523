/*
 * Carries a PageFinishedClient onto the web view's message queue and then taps the client's group
 * through its VideoWebView.
 */
package com.evsanor.pressreader.android.view;

class SimulateTapRunnable implements Runnable {
    final PageFinishedClient client;

    SimulateTapRunnable(PageFinishedClient pageFinishedClient) {
        this.client = pageFinishedClient;
    }

    @Override
    public void run() {
        client.videoWebView.simulateTap(client.group);
    }
}
