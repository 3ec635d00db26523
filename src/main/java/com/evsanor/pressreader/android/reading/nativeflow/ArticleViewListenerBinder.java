/*
 * Writes an AdViewFactory into an ArticleDetailsView's adViewFactory field so injection code can
 * supply it.
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory;

public final class ArticleViewListenerBinder {
    public static void injectAdViewFactory(ArticleDetailsView view, AdViewFactory adHelper) {
        view.adViewFactory = adHelper;
    }
}
