package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.evsanor.pressreader.android.core.Service;

/**
 * Base feed class for paged feed representations
 */

public abstract class BaseFeed extends DataProvider {

    protected String pageToken = "0";
    protected boolean exhausted;

    /**
     * Constructs data provider
     *
     * @param service user selected service
     */
    public BaseFeed(Service service) {
        super(service);
    }

    public abstract String getDisplayTitle();

    @Override
    public boolean isExhausted() {
        return exhausted;
    }

    @Override
    public void refresh() {
        // Only the page token goes back to "0"; exhausted is not cleared here.
        pageToken = "0";
    }
}
