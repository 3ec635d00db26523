package com.evsanor.pressreader.android;

/**
 * Where a media item on a page was played from, handed in this order to the media analytics
 * events. NewspaperView passes the issue date, the publication slug and the page number.
 */
public class MediaInfo {
    private final String sourceId;
    private final String issueId;
    private final String articleId;

    public MediaInfo(String sourceId, String issueId, String articleId) {
        this.sourceId = sourceId;
        this.issueId = issueId;
        this.articleId = articleId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getIssueId() {
        return issueId;
    }

    public String getArticleId() {
        return articleId;
    }
}
