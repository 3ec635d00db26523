/*
 * Extends Article with a client-side published flag, factory methods that stamp a new block with
 * its type string, and emptiness checks that decide whether a draft has anything to submit.
 * isEmpty finds content in the title text or in any paragraph that isBlockEmpty treats as filled.
 */
package com.evsanor.pressreader.android.article.model;

import android.text.TextUtils;

import java.util.List;

public class ArticleDraft extends Article {

    /**
     * Has no Gson annotations. ArticleRepositoryImpl sets it in onPublished, and saveArticle then
     * stops storing the draft.
     */
    private boolean published;

    public static ContentBlock createImageBlock() {
        ContentBlock block = new ContentBlock();
        block.setType("image");
        return block;
    }

    public static ContentBlock createTextBlock() {
        ContentBlock block = new ContentBlock();
        block.setType("text");
        return block;
    }

    /**
     * Only the title factory takes text and sets style 1; the other factories return blocks whose
     * content fields are all unset.
     */
    public static Heading createTitleBlock(String text) {
        Heading block = new Heading();
        block.setStyle(1);
        block.setType("title");
        block.setText(text);
        return block;
    }

    public static ContentBlock createVideoBlock() {
        ContentBlock block = new ContentBlock();
        block.setType("video");
        return block;
    }

    // a block counts as empty when the field matching its type is empty
    public static boolean isBlockEmpty(ContentBlock block) {
        if (block == null) {
            return true;
        }
        switch (block.getType()) {
            case "text":
            case "title":
                return TextUtils.isEmpty(block.getText());
            case "image":
                return TextUtils.isEmpty(block.getImageId());
            case "video":
                return TextUtils.isEmpty(block.getUrl());
        }
        // Reached for any type outside the four cases, so an unknown type counts as empty.
        return true;
    }

    /**
     * Example: with a null title and paragraphs [image block with no imageId, text block "Hi"],
     * the loop skips the image as empty and returns false at the text block.
     */
    public boolean isEmpty() {
        if (getContent() == null) {
            return true;
        }

        Heading title = getContent().getTitle();
        if (title != null && !TextUtils.isEmpty(title.getText())) {
            return false;
        }

        List<ContentBlock> paragraphs = getContent().getParagraphs();
        if (paragraphs != null) {
            for (ContentBlock paragraph : paragraphs) {
                if (paragraph != null && !isBlockEmpty(paragraph)) {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

}
