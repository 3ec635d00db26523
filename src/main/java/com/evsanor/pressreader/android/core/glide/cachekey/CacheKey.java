/*
 * Identity key for a rendered page. It combines the document controller, the page and the
 * thumbnail and fit flags, so equal requests share one cache entry.
 */
package com.evsanor.pressreader.android.core.glide.cachekey;

import com.evsanor.pressreader.android.core.article.Page;

import java.util.Objects;

import pdf.odyssey.PdfDocumentController;

public class CacheKey {

    public final Page options;
    public final boolean thumbnail;
    public final boolean fit;
    /**
     * The same constant for every key; it feeds hashCode, but equals does not compare it.
     */
    public final int version = 2;
    public final PdfDocumentController account;

    public CacheKey(PdfDocumentController account, Page options) {
        this(account, options, false, false);
    }

    public CacheKey(PdfDocumentController account, Page options, boolean thumbnail, boolean fit) {
        this.account = account;
        this.options = options;
        this.thumbnail = thumbnail;
        // A thumbnail never carries fit: new CacheKey(a, p, true, true) stores fit as false.
        this.fit = fit && !thumbnail;
    }

    @Override
    public boolean equals(Object other) {
        // Pages are compared through isSamePage rather than by reference, and accounts through
        // Objects.equals.
        return other instanceof CacheKey &&
                options.isSamePage(((CacheKey) other).options) &&
                thumbnail == ((CacheKey) other).thumbnail &&
                fit == ((CacheKey) other).fit &&
                Objects.equals(account, ((CacheKey) other).account);
    }

    @Override
    public int hashCode() {
        // Standard 17/31 accumulation over the page number, version, both flags and account, so
        // keys that equals matches hash alike. account must be non-null.
        int result = 17;
        result = 31 * result + options.getNumber();
        result = 31 * result + version;
        result = 31 * result + (thumbnail ? 1 : 0);
        result = 31 * result + (fit ? 1 : 0);
        result = 31 * result + account.hashCode();
        return result;
    }
}
