package com.evsanor.pressreader.android.articleview;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

/**
 * Class used to represent source of article: url or MyLibrary article.
 */
public class ArticleSource {
    /**
     * Each one-argument constructor sets exactly one of item and url. The no-argument constructor
     * leaves both null, and both fields stay public and mutable.
     */
    public MyLibraryItem item;
    public String url;

    public ArticleSource() {
    }

    public ArticleSource(MyLibraryItem item) {
        this.item = item;
    }

    public ArticleSource(String url) {
        this.url = url;
    }
}
