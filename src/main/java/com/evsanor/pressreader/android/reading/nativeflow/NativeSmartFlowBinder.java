package com.evsanor.pressreader.android.reading.nativeflow;

import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;

/**
 * Three static setters write a PageSizer, an AppConfig and an AdViewFactory into a
 * NativeSmartFlow's viewConfig, appConfig and articlesCallback fields. Each is an independent
 * plain assignment with no null check, so they can run in any order.
 */
public final class NativeSmartFlowBinder {
    public static void injectPageSizer(NativeSmartFlow smartFlow, PageSizer pageSizer) {
        smartFlow.viewConfig = pageSizer;
    }

    public static void injectAppConfig(NativeSmartFlow smartFlow, AppConfig appConfig) {
        smartFlow.appConfig = appConfig;
    }

    public static void injectAdViewFactory(NativeSmartFlow smartFlow, AdViewFactory adViewFactory) {
        smartFlow.articlesCallback = adViewFactory;
    }
}
