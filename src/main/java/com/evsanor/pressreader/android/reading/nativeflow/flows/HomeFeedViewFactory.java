/*
 * Builds a `HomeFeedView` from the smart flow, callbacks, PDF controller and page sizer that the
 * caller provides.
 */
package com.evsanor.pressreader.android.reading.nativeflow.flows;

import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;

import pdf.odyssey.PdfDocumentController;

public class HomeFeedViewFactory {

    /**
     * Creates a new view on every call and hands the four arguments to the constructor unchanged.
     */
    public HomeFeedView createHomeFeedView(NativeSmartFlow smartFlow, FlowCallbacks callbacks, PdfDocumentController pdfDocumentController, PageSizer pageSizer) {
        return new HomeFeedView(smartFlow, callbacks, pdfDocumentController, pageSizer);
    }
}
