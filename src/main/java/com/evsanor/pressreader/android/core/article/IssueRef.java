/*
 * Points to a region inside an article's layout: getIssue looks up the article by GUID through the
 * stored article's layout on each call, and returns null when no article was given.
 */
package com.evsanor.pressreader.android.core.article;

import java.util.UUID;

public class IssueRef {

    private final Article issue;
    private final UUID issueGuid;
    private PageRegion rect;

    public IssueRef(Article article, UUID issueId) {
        issue = article;
        issueGuid = issueId;
    }

    public Article getIssue() {
        return (issue == null) ? null : issue.getLayout().getArticleById(issueGuid);
    }

    public PageRegion getRect() {
        return rect;
    }

    public void setRect(PageRegion region) {
        rect = region;
    }
}
