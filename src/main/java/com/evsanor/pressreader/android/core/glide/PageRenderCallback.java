/*
 * Runs the inherited page thumbnail task, then posts a caller-supplied Runnable to the main thread
 * handler.
 */
package com.evsanor.pressreader.android.core.glide;

import android.widget.ImageView;

import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import pdf.odyssey.PdfDocument;

public class PageRenderCallback extends LoadPageThumbnailTask {

    private final Runnable afterRender;

    public PageRenderCallback(PdfDocument document, ImageView imageView, MyLibraryItem item, int pageNumber, int limit, Runnable afterRender) {
        super(document, imageView, item, pageNumber, limit);
        this.afterRender = afterRender;
    }

    @Override
    public void run() {
        // The post happens only after super.run() returns, so afterRender runs on the main thread
        // after the inherited work is done.
        super.run();
        MainThreadHandler.getMainHandler().post(afterRender);
    }
}
