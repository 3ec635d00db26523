package com.evsanor.pressreader.android.core.article;

public class MediaViewFactory extends ArticleResolver {
    @Override
    public MediaBlock resolve(PageMediaItem pageMediaItem) {
        return new VideoBlock(pageMediaItem);
    }
}
