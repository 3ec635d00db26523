/*
 * Pairs an article with a page index and an optional region on that page. The region is null until
 * setRect is called.
 */
package com.evsanor.pressreader.android.core.article;

public class PageRef {

    private final Article issue;
    private final int pageIndex;
    private PageRegion rect;

    public PageRef(Article article, int pageIdx) {
        issue = article;
        pageIndex = pageIdx;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public PageRegion getRect() {
        return rect;
    }

    public void setRect(PageRegion region) {
        rect = region;
    }
}
