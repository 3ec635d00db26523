package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;

public final class HomeFeedViewInjector {
    /**
     * Gives HomeFeedProvider the PageSizer it uses to pick images for articles that lack one.
     */
    public static void injectPageSizer(HomeFeedProvider mTarget, PageSizer pageSizer) {
        mTarget.pageSizer = pageSizer;
    }
}
