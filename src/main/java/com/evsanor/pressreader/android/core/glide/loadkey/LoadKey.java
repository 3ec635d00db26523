package com.evsanor.pressreader.android.core.glide.loadkey;

import com.evsanor.pressreader.android.core.article.Article2;

import pdf.odyssey.PdfDocumentController;

/**
 * Carries the account and article for one load. There is no equals or hashCode here, so keys match
 * only by identity.
 */
public class LoadKey {

    public final int version = 2;

    public final PdfDocumentController account;
    public final Article2 source;

    public LoadKey(PdfDocumentController account, Article2 source) {
        this.account = account;
        this.source = source;
    }
}
