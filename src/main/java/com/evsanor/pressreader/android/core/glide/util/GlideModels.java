/*
 * Chooses the model Glide loads for article images. It returns a LoadKey or CacheKey when a
 * document controller and the article's library item are present, and otherwise a URL string from
 * ArticleImageUtils.buildImageUrl. The return types are Object because either kind can come back.
 */
package com.evsanor.pressreader.android.core.glide.util;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.glide.cachekey.CacheKey;
import com.evsanor.pressreader.android.core.glide.loadkey.LoadKey;
import com.evsanor.pressreader.android.core.utils.ArticleImageUtils;

import pdf.odyssey.PdfDocumentController;

public class GlideModels {

    public static Object keyFor(PdfDocumentController account, ImageBlock article) {
        Article issue = article.getIssue();
        // A null account, issue, source or library item sends the request down the URL path.
        if (account == null || issue == null || issue.getSource() == null || issue.getSource().getLibraryItem() == null) {
            return fallback(article);
        }
        return newLoadKey(account, article);
    }

    /**
     * Makes the same choice as keyFor, but builds the URL fallback for the given rectangle index
     * with the flag set to true.
     */
    public static Object keyForIndex(PdfDocumentController account, ImageBlock article, int pressRectanglesIndex) {
        Article issue = article.getIssue();
        if (account == null || issue == null || issue.getSource() == null || issue.getSource().getLibraryItem() == null) {
            return fallbackWithSize(article, pressRectanglesIndex);
        }
        return newLoadKeyAt(account, article, pressRectanglesIndex);
    }

    public static Object loadKey(PdfDocumentController account, Article article, String fallbackArticleUrl) {
        if (account == null || article == null || article.getSource() == null || article.getSource().getLibraryItem() == null) {
            return fallbackArticleUrl;
        }
        // The key is built from the page getAltLayout returns, which CacheKey then compares
        // through isSamePage.
        return new CacheKey(account, article.getAltLayout());
    }

    public static Object fallbackWithSize(ImageBlock article, int pressRectanglesIndex) {
        return ArticleImageUtils.buildImageUrl(article, pressRectanglesIndex, true);
    }

    public static Object newLoadKeyAt(PdfDocumentController account, ImageBlock article, int pressRectanglesIndex) {
        return new LoadKey(account, article);
    }

    public static Object newLoadKey(PdfDocumentController account, ImageBlock article) {
        return new LoadKey(account, article);
    }

    /**
     * Builds the URL for rectangle index 0 with the flag set to false.
     */
    public static String fallback(ImageBlock article) {
        return ArticleImageUtils.buildImageUrl(article, 0, false);
    }

}
