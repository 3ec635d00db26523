/*
 * Pairs a document controller with an image block; it defines no equals or hashCode, so two keys
 * match only when they are the same instance.
 */
package com.evsanor.pressreader.android.core.glide.loadkey;

import com.evsanor.pressreader.android.core.article.ImageBlock;

import pdf.odyssey.PdfDocumentController;

public class LoadKey {

    public final int version = 2;

    public final PdfDocumentController account;
    public final ImageBlock source;

    public LoadKey(PdfDocumentController account, ImageBlock source) {
        this.account = account;
        this.source = source;
    }
}
