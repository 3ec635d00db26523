/*
 * Media-item subclass built from a PageMediaItem, which VideoBlock extends.
 */
package com.evsanor.pressreader.android.core.article;

public class MediaBlock extends PageMediaItem {
    public MediaBlock(PageMediaItem pmi) {
    }
}
