/*
 * Lets code outside the provider set its package-visible layoutManager field.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;

public final class FeedViewHelper {

    public static void injectPageSizer(IssueFlowProvider feed, PageSizer layoutManager) {
        feed.layoutManager = layoutManager;
    }
}
