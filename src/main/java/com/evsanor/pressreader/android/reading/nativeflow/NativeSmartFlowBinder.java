package com.evsanor.pressreader.android.reading.nativeflow;

import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;

public final class NativeSmartFlowBinder {
    /**
     * Each setter writes one field directly; a later call replaces it.
     */
    public static void setViewConfig(NativeSmartFlow smartFlow, PageSizer pageSizer) {
        // Sets the pageSizer field, whatever the method name suggests.
        smartFlow.pageSizer = pageSizer;
    }

    public static void setAppConfig(NativeSmartFlow smartFlow, AppConfig appConfig) {
        smartFlow.appConfig = appConfig;
    }

    public static void setListenerField(NativeSmartFlow smartFlow, AdViewFactory adViewFactory) {
        // Sets adViewFactory, whatever the method name suggests.
        smartFlow.adViewFactory = adViewFactory;
    }
}
