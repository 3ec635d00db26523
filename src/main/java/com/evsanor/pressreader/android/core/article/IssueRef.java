package com.evsanor.pressreader.android.core.article;

import java.util.UUID;

public class IssueRef {

    private final Article issue;
    private final UUID issueGuid;
    private Region2 rect;

    public IssueRef(Article article, UUID issueId) {
        issue = article;
        issueGuid = issueId;
    }

    public Article getIssue() {
        // Resolved on every call by looking the stored guid up in the held article's layout.
        // Returns null when built without an article.
        return (issue == null) ? null : issue.getLayout().getArticleById(issueGuid);
    }

    public Region2 getRect() {
        return rect;
    }

    public void setRect(Region2 region) {
        rect = region;
    }
}
