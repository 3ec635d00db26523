/*
 * Reports analytics events: each track method resolves the matching EventTracker instances through
 * TrackerConfigCache and subscribes, so the event is reported on every tracker emitted.
 * Subscriptions are fire-and-forget, and errors from fetching profiles are only printed.
 */
package com.evsanor.pressreader.android.core.analytics.tracker;

import android.content.Context;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.Issue;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

public final class TrackerRepository {

    private TrackerConfigCache cache;

    public TrackerRepository(Context context) {
        cache = new TrackerConfigCache(context);
    }

    /**
     * Article attachments take priority and are used directly as profile configs. Otherwise the
     * article's source issue supplies them, but only when it has a library item. With neither,
     * nothing is tracked.
     */
    private Observable<EventTracker> resolveTrackers(Article article) {
        if (article.getAttachments() != null) {
            return cache.createTrackers(article.getAttachments());
        } else if (article.getSource() != null && article.getSource().getLibraryItem() != null) {
            return getTrackers(article.getSource());
        } else {
            return Observable.empty();
        }
    }

    public void trackArticleDetailed(Article article) {
        // Returns without waiting; each tracker reports the event as it is emitted.
        resolveTrackers(article)
                .subscribe(tracker -> tracker.trackArticleDetailed(article), Throwable::printStackTrace);
    }

    public void trackArticlePreview(Article article) {
        resolveTrackers(article)
                .subscribe(tracker -> tracker.trackArticlePreview(article), Throwable::printStackTrace);
    }

    public void trackIssueDownload(Issue issue) {
        getTrackers(issue)
                .subscribe(tracker -> tracker.trackIssueDownload(issue), Throwable::printStackTrace);
    }

    public Single<List<TrackerConfig>> getConfigs() {
        // Default profile list, not tied to any issue.
        return cache.getDefaultConfigs();
    }

    public Single<List<TrackerConfig>> getConfigsForIssue(Issue issue) {
        return cache.getConfigsForIssue(issue);
    }

    public Observable<EventTracker> getTrackers(Issue issue) {
        return cache.getTrackers(issue);
    }

    public void trackIssueOpen(Issue issue) {
        getTrackers(issue)
                .subscribe(tracker -> tracker.trackIssueOpen(issue), Throwable::printStackTrace);
    }

    public void trackPageView(int pageNumber, Issue issue) {
        getTrackers(issue)
                .subscribe(tracker -> tracker.trackPageView(pageNumber, issue), Throwable::printStackTrace);
    }
}
