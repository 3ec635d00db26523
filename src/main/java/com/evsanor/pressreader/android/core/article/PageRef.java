package com.evsanor.pressreader.android.core.article;

public class PageRef {

    private final Article issue;
    private final int pageIndex;
    /**
     * Unset until setRect is called. Only the article and page index are fixed at construction.
     */
    private Region2 rect;

    public PageRef(Article article, int pageIdx) {
        issue = article;
        pageIndex = pageIdx;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public Region2 getRect() {
        return rect;
    }

    public void setRect(Region2 region) {
        rect = region;
    }
}
