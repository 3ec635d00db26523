package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import g.b.f0.Function;
import g.b.x;

import java.util.Set;

public class DirectLinkResolver {

    /**
     * Checks article first, then pageSetIssue, then the issue's library item. The article path
     * uses the article's title as its id segment.
     */
    public static x<String> resolveDirectLink(Service service, Article article, Issue issue, com.evsanor.pressreader.android.reading.nativeflow.model.Issue pageSetIssue, Set<Integer> pages) {
        if (article != null) {
            return new ApiRequest(service, String.format("v1/articles/%s/directlink/", article.getTitle()))
                    .get()
                    .C(urlExtractor());
        } else if (pageSetIssue != null) {
            return PageSetService.getDirectLink(pageSetIssue.getId(), service).C(urlExtractor());
        } else if (issue != null && issue.getLibraryItem() != null) {
            MyLibraryItem item = issue.getLibraryItem();
            com.evsanor.pressreader.android.reading.nativeflow.model.Issue createdPageSet = null;
            // Reuses a page set already covering pages when the item has contents. Otherwise it
            // creates one and then refreshes the item's page sets so a later call can find it.
            if(item.getContents() != null) {
                createdPageSet = item.getContents().findPageSet(pages);
            }
            if (createdPageSet == null) {
                return PageSetService.getDirectLinkForIssue(service, issue.getIssueId(), pages)
                        .C(urlExtractor())
                        .C(urlStr -> {
                            if(item.getContents() != null){
                                item.getContents().refreshPageSets();
                            }

                            return urlStr;
                        });
            } else {
                return PageSetService.getDirectLink(createdPageSet.getId(), service).C(urlExtractor());
            }
        }
        // Returned when no source applies, including an issue with no library item.
        return x.B("");
    }

    /**
     * The response must hold a string "url", otherwise the mapping throws.
     */
    private static Function<JsonElement, String> urlExtractor() {
        return jsonElement -> jsonElement.getAsJsonObject().get("url").getAsString();
    }
}
