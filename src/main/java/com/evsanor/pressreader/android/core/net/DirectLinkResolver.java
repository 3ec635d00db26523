/*
 * Resolves a shareable URL for an article, an existing page set, or chosen pages of a library
 * issue. Each source is a directlink endpoint whose JSON object carries a url field. When the
 * library item's layout yields no page set for the pages, a page set is created on the server
 * first, and the URL then passes through LibrarySyncFunction. When none of the three inputs is
 * usable, the Single emits an empty string.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.util.Set;

public class DirectLinkResolver {

    /**
     * Checks article first, then pageSetIssue, then the issue's library item. The article path
     * uses the article's root id as its id segment.
     */
    public static Single<String> resolveDirectLink(Service service, Article article, Issue issue, com.evsanor.pressreader.android.reading.nativeflow.model.Issue pageSetIssue, Set<Integer> pages) {
        if (article != null) {
            return new ApiRequest(service, String.format("v1/articles/%s/directlink/", article.getRootArticleId()))
                    .get()
                    .map(urlExtractor());
        } else if (pageSetIssue != null) {
            return PageSetService.getDirectLink(pageSetIssue.getId(), service).map(urlExtractor());
        } else if (issue != null && issue.getLibraryItem() != null) {
            MyLibraryItem item = issue.getLibraryItem();
            com.evsanor.pressreader.android.reading.nativeflow.model.Issue createdPageSet = null;
            // A layout may already hold a page set for these pages, and that set's link is used
            // directly. A null layout or a null result leads to creating a new page set.
            if(item.getLayout() != null) {
                createdPageSet = item.getLayout().getIssueForPages(pages);
            }
            if (createdPageSet == null) {
                return PageSetService.getDirectLinkForIssue(service, issue.getIssueId(), pages)
                        .map(urlExtractor())
                        .map(new LibrarySyncFunction(item));
            } else {
                return PageSetService.getDirectLink(createdPageSet.getId(), service).map(urlExtractor());
            }
        }
        // Reached when article and pageSetIssue are null and the issue or its library item is
        // missing.
        return Single.just("");
    }

    /**
     * Refreshes the item's page sets once a page set was created for it.
     */
    static void updateLibraryItem(MyLibraryItem item, String url) {
        // Does nothing when the item has no layout.
        if(item.getLayout() != null){
            item.getLayout().subscribe();
        }
    }

    /**
     * The response must be an object with a url field. A missing field makes get return null, and
     * the map step then fails the Single with a NullPointerException.
     */
    private static Function<JsonElement, String> urlExtractor() {
        return jsonElement -> jsonElement.getAsJsonObject().get("url").getAsString();
    }
}
