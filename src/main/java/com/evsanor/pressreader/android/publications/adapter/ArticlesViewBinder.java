/*
 * Static helper that hands an ad view factory to an ArticlesView through its setter, so the
 * dependency is supplied from outside the view.
 */
package com.evsanor.pressreader.android.publications.adapter;

import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesView;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory;

public final class ArticlesViewBinder {

    public static void setAdViewFactory(ArticlesView view, AdViewFactory adViewFactory) {
        view.setAdViewFactory(adViewFactory);
    }
}
