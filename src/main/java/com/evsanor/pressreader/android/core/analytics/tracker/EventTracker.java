/*
 * Turns a tracker profile into concrete analytics calls: each track method looks up its event's
 * pattern, fills a shared placeholder map with issue, article or page values, and hands the
 * substituted string to the sender chosen from the profile type. A call does nothing when the
 * profile has no pattern for its event or the type selects no sender.
 */
package com.evsanor.pressreader.android.core.analytics.tracker;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.Issue;
import com.evsanor.pressreader.android.util.StringTemplate;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

public final class EventTracker {

    private final TrackerConfig config;
    /**
     * Lives as long as the tracker and is never cleared, so a key set by one call, such as {page}
     * or {articleId}, stays in the map for later calls.
     */
    private final HashMap<String, String> params = new HashMap<>();
    private final EventSender sender;

    public EventTracker(TrackerConfig config) {
        this.config = config;

        // type 1 reports through Google Analytics, type 2 through a plain HTTP request
        switch (config.type) {
            case 1:
                sender = new GoogleAnalyticsTracker(config);
                break;
            case 2:
                sender = new HttpTracker(config);
                break;
            // Any other type leaves sender null, which makes every track method return early.
            default:
                sender = null;
        }
        params.put("{trackerId}", config.trackerID);
    }

    /**
     * A null issue leaves any {cid} and {date} values from an earlier call in place.
     */
    private void putIssueParams(Issue issue) {
        if (issue != null) {
            params.put("{cid}", issue.getNewspaperId());
            // Locale.US keeps the digits ASCII whatever the device locale; the result is eight
            // digits, year then month then day, with no separators.
            params.put("{date}", new SimpleDateFormat("yyyyMMdd", Locale.US).format(issue.getDate()));
        }
    }

    public void trackArticleDetailed(Article article) {
        String pattern = config.getEventPattern("article.detailed");
        if (pattern == null || sender == null) return;

        putIssueParams(article.getSource());
        params.put("{articleId}", article.getDisplayName());

        sender.send(StringTemplate.substitute(pattern, params));
    }

    public void trackArticlePreview(Article article) {
        String pattern = config.getEventPattern("article.preview");
        if (pattern == null || sender == null) return;

        putIssueParams(article.getSource());
        params.put("{articleId}", article.getDisplayName());

        sender.send(StringTemplate.substitute(pattern, params));
    }

    public void trackIssueDownload(Issue issue) {
        String pattern = config.getEventPattern("issue.download");
        if (pattern == null || sender == null) return;

        putIssueParams(issue);

        sender.send(StringTemplate.substitute(pattern, params));
    }

    public void trackIssueOpen(Issue issue) {
        String pattern = config.getEventPattern("issue.open");
        if (pattern == null || sender == null) return;

        putIssueParams(issue);

        sender.send(StringTemplate.substitute(pattern, params));
    }

    public void trackPageView(int pageNumber, Issue issue) {
        String pattern = config.getEventPattern("pageview.preview");
        if (pattern == null || sender == null) return;

        putIssueParams(issue);

        // For example, pageNumber 12 is stored as "12" under {page}.
        params.put("{page}", String.valueOf(pageNumber));

        sender.send(StringTemplate.substitute(pattern, params));
    }

    /**
     * TrackerConfigCache compares this against a requested version to decide whether a cached
     * tracker can be reused.
     */
    public long getVersion() {
        return config.version;
    }
}
