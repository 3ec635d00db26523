/*
 * Gson-mapped model of an article. Article pairs an id with an ArticleSection, which holds one
 * Heading title and a list of ContentBlock paragraphs. ContentBlock is one flat class shared by
 * text, image and video blocks, and its type string decides which of its fields
 * ArticleDraft.isBlockEmpty reads: text, imageId or url. Each @SerializedName fixes the JSON key,
 * and @Expose matters only if the Gson instance is built with
 * excludeFieldsWithoutExposeAnnotation. ArticleDraft extends Article, and ArticleRepositoryImpl
 * builds and edits these objects through the setters.
 */
package com.evsanor.pressreader.android.article.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Article {

    /**
     * There is no setter, so only reflection such as Gson's fills it; a new ArticleDraft built by
     * ArticleRepositoryImpl.fillDraft leaves it null.
     */
    @SerializedName("articleId")
    @Expose
    private String articleId;

    @SerializedName("content")
    @Expose
    private ArticleSection content;

    public String getArticleId() {
        return articleId;
    }

    public ArticleSection getContent() {
        return content;
    }

    public void setContent(ArticleSection content) {
        this.content = content;
    }

    public static class ArticleSection {
        @SerializedName("title")
        @Expose
        private Heading title;

        @SerializedName("paragraphs")
        @Expose
        private List<ContentBlock> paragraphs = null;

        public List<ContentBlock> getParagraphs() {
            return paragraphs;
        }

        public Heading getTitle() {
            return title;
        }

        public void setParagraphs(List<ContentBlock> paragraphs) {
            this.paragraphs = paragraphs;
        }

        public void setTitle(Heading title) {
            this.title = title;
        }
    }

    public static class Heading {
        @SerializedName("text")
        @Expose
        private String text;

        @SerializedName("type")
        @Expose
        private String type;

        /**
         * A primitive, so a missing JSON key leaves 0 rather than null;
         * ArticleDraft.createTitleBlock sets 1.
         */
        @SerializedName("style")
        @Expose
        private int style;

        public String getText() {
            return text;
        }

        public void setStyle(int style) {
            this.style = style;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * One shape covers every block kind, so the fields that don't belong to a block's type stay
     * null or 0.
     */
    public static class ContentBlock {
        @SerializedName("text")
        @Expose
        private String text;

        @SerializedName("imageId")
        @Expose
        private String imageId;

        @SerializedName("thumbnail")
        @Expose
        private String thumbnail;

        /**
         * This class has setters but no getters for width and height, so the shown code only
         * writes them, as loadArticleFromCache does from VideoInfo; Gson still serializes them.
         */
        @SerializedName("width")
        @Expose
        private int width;

        @SerializedName("height")
        @Expose
        private int height;

        @SerializedName("style")
        @Expose
        private int style;

        @SerializedName("caption")
        @Expose
        private String caption;

        @SerializedName("url")
        @Expose
        private String url;

        @SerializedName("type")
        @Expose
        private String type;

        public String getCaption() {
            return caption;
        }

        public String getImageId() {
            return imageId;
        }

        public int getStyle() {
            return style;
        }

        public String getText() {
            return text;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setImageId(String imageId) {
            this.imageId = imageId;
        }

        public void setStyle(int style) {
            this.style = style;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }

}
