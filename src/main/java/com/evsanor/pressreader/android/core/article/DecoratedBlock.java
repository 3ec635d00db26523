/*
 * Image block that keeps the ArticleImage it was built from and copies its rectangle, url, issue,
 * region, caption and byline from the block ImageBlockParser.fromItem makes for that image.
 */
package com.evsanor.pressreader.android.core.article;

public class DecoratedBlock extends ImageBlock {

    private ArticleImage source;

    public DecoratedBlock(ArticleImage image) {
        source = image;
        ImageBlock a = ImageBlock.ImageBlockParser.fromItem(image);
        this.rect = a.rect;
        this.url = a.url;
        this.issue = a.issue;
        this.regionGuid = a.regionGuid;
        this.caption = a.caption;
        this.byline = a.byline;
    }

    public ArticleImage getSource() {
        return source;
    }
}
